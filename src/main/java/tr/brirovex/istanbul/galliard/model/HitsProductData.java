/*
 * Stores one product entry as eight strings (ids, name, price, image paths, sort order and group),
 * all fixed at construction and read through getters.
 */
package tr.brirovex.istanbul.galliard.model;

public class HitsProductData {

	private String request_assistan_id;
	private String request_assistan_product_id;
	private String request_product_name;
	/**
	 * Price is raw text, with no numeric parsing or currency handling.
	 */
	private String request_assistan_product_price;
	private String request_image_path;
	/**
	 * Sort order stays a string; ordering entries by it directly compares text, where "10" sorts
	 * before "9", so callers needing numeric order must parse it.
	 */
	private String request_assistan_sort_order;
	private String request_assistan_group_id;
	private String request_image_path1;
	
	
	
	/**
	 * Argument order equals field order: request_image_path is fifth and request_image_path1 last,
	 * with sort order and group between them.
	 */
	public HitsProductData(String request_assistan_id,
			String request_assistan_product_id, String request_product_name,
			String request_assistan_product_price, String request_image_path,
			String request_assistan_sort_order,
			String request_assistan_group_id, String request_image_path1) {
		super();
		this.request_assistan_id = request_assistan_id;
		this.request_assistan_product_id = request_assistan_product_id;
		this.request_product_name = request_product_name;
		this.request_assistan_product_price = request_assistan_product_price;
		this.request_image_path = request_image_path;
		this.request_assistan_sort_order = request_assistan_sort_order;
		this.request_assistan_group_id = request_assistan_group_id;
		this.request_image_path1 = request_image_path1;
	}
	public String getRequest_assistan_id() {
		return request_assistan_id;
	}
	public String getRequest_assistan_product_id() {
		return request_assistan_product_id;
	}
	public String getRequest_product_name() {
		return request_product_name;
	}
	public String getRequest_assistan_product_price() {
		return request_assistan_product_price;
	}
	public String getRequest_image_path() {
		return request_image_path;
	}
	public String getRequest_assistan_sort_order() {
		return request_assistan_sort_order;
	}
	public String getRequest_assistan_group_id() {
		return request_assistan_group_id;
	}
	public String getRequest_image_path1() {
		return request_image_path1;
	}
	
	
	
}
