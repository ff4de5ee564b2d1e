/*
 * Represents one product as sixteen strings: ids, name, description, price, image path, group, two
 * video URLs, an is-new flag, open and close hours, a day incrementer and two list fields. Values
 * are stored exactly as passed and returned by getters, with no parsing, so numbers, hours and
 * flags are all text.
 */
package tr.brirovex.istanbul.galliard.model;

public class ProductData {

	 /**
	  * First of the three ids passed to the constructor; like the category and sub-category ids,
	  * it is stored unchecked.
	  */
	 private String request_branch_to_product_id;
	 private String  request_category_id ;
	 private String  request_sub_category_id;
	 private String  request_product_name;
	 private String  request_product_desc;
	 /**
	  * Price as text, with no numeric or currency handling.
	  */
	 private String  request_product_price;
	 private String  request_image_path;
	 private String  request_group_id;
	 /**
	  * Two video URLs are kept apart, this one and request_ads_video_url; neither is checked for
	  * form.
	  */
	 private String  request_video_url;
	 private String  request_is_new_product;
	 private String  request_ads_video_url;
	 /**
	  * Hours and the day incrementer are raw strings; any open-window logic happens outside this
	  * class.
	  */
	 private String  request_open_hour;
	 private String  request_close_hour;
	 private String  request_day_incrementer; 
	 /**
	  * Holds a whole list as one unsplit string, as does the rosette field below; callers split
	  * them themselves.
	  */
	 private String  request_sugested_product_list;
	 private String  request_rosette_data_list;
	 
	 
	/**
	 * Sixteen positional String arguments in field order; open hour, close hour and day
	 * incrementer follow the ads video URL, and the two list strings come last, so misordered
	 * values compile without complaint.
	 */
	public ProductData(String request_branch_to_product_id,
					   String request_category_id, String request_sub_category_id,
					   String request_product_name, String request_product_desc,
					   String request_product_price, String request_image_path,
					   String request_group_id, String request_video_url,
					   String request_is_new_product, String request_ads_video_url,
					   String request_open_hour, String request_close_hour,
					   String request_day_incrementer,
					   String request_sugested_product_list,
					   String request_rosette_data_list) {
		super();
		this.request_branch_to_product_id = request_branch_to_product_id;
		this.request_category_id = request_category_id;
		this.request_sub_category_id = request_sub_category_id;
		this.request_product_name = request_product_name;
		this.request_product_desc = request_product_desc;
		this.request_product_price = request_product_price;
		this.request_image_path = request_image_path;
		this.request_group_id = request_group_id;
		this.request_video_url = request_video_url;
		this.request_is_new_product = request_is_new_product;
		this.request_ads_video_url = request_ads_video_url;
		this.request_open_hour = request_open_hour;
		this.request_close_hour = request_close_hour;
		this.request_day_incrementer = request_day_incrementer;
		this.request_sugested_product_list = request_sugested_product_list;
		this.request_rosette_data_list = request_rosette_data_list;
	} 

	 
	 public String getRequest_branch_to_product_id() {
		return request_branch_to_product_id;
	}

	public String getRequest_category_id() {
		return request_category_id;
	}

	public String getRequest_sub_category_id() {
		return request_sub_category_id;
	}

	public String getRequest_product_name() {
		return request_product_name;
	}

	public String getRequest_product_desc() {
		return request_product_desc;
	}

	public String getRequest_product_price() {
		return request_product_price;
	}

	public String getRequest_image_path() {
		return request_image_path;
	}

	public String getRequest_group_id() {
		return request_group_id;
	}

	public String getRequest_video_url() {
		return request_video_url;
	}

	public String getRequest_is_new_product() {
		return request_is_new_product;
	}

	public String getRequest_ads_video_url() {
		return request_ads_video_url;
	}

	public String getRequest_open_hour() {
		return request_open_hour;
	}

	public String getRequest_close_hour() {
		return request_close_hour;
	}

	public String getRequest_day_incrementer() {
		return request_day_incrementer;
	}

	public String getRequest_sugested_product_list() {
		return request_sugested_product_list;
	}

	public String getRequest_rosette_data_list() {
		return request_rosette_data_list;
	}

}
