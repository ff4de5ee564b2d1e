/*
 * A fifteen-string record filled by a single constructor call whose argument order must follow the
 * server record's field order. Only the first four fields have getters, and the category id is
 * read through getRequst_category_id. Every value stays as the raw text it was given, and none is
 * parsed or checked.
 */
package tr.brirovex.istanbul.galliard.model;

/**
 * One subcategory row as raw strings: row id, its main category id, name and image URL. The
 * other eleven fields of the server's record are kept but not read.
 */
public class SubCategoryData {

	/**
	 * Field names keep the server's snake_case so each one lines up with its constructor argument.
	 */
	private String sub_category_row_id;
	private String request_category_id;
	private String request_sub_category_name;
	private String request_image_path;
	private String request_data4;
	private String request_data5;
	private String request_data6;
	private String request_data7;
	private String request_data8;
	private String request_data9;
	private String request_data10;
	private String request_data11;
	private String request_data12;
	private String request_data13;
	private String request_data14;


	/**
	 * Every argument is a String, so swapping two of the fifteen still compiles but stores the
	 * values in the wrong fields.
	 */
	public SubCategoryData(String sub_category_row_id, String request_category_id,
			String request_sub_category_name, String request_image_path,
			String request_data4, String request_data5,
			String request_data6, String request_data7,
			String request_data8, String request_data9,
			String request_data10, String request_data11,
			String request_data12, String request_data13,
			String request_data14) {
		this.sub_category_row_id = sub_category_row_id;
		this.request_category_id = request_category_id;
		this.request_sub_category_name = request_sub_category_name;
		this.request_image_path = request_image_path;
		this.request_data4 = request_data4;
		this.request_data5 = request_data5;
		this.request_data6 = request_data6;
		this.request_data7 = request_data7;
		this.request_data8 = request_data8;
		this.request_data9 = request_data9;
		this.request_data10 = request_data10;
		this.request_data11 = request_data11;
		this.request_data12 = request_data12;
		this.request_data13 = request_data13;
		this.request_data14 = request_data14;
	}

	public String getSub_category_row_id() {
		return sub_category_row_id;
	}

	/**
	 * Returns the id of the main category that the row belongs to.
	 */
	public String getRequst_category_id() {
		return request_category_id;
	}

	public String getRequest_sub_category_name() {
		return request_sub_category_name;
	}

	public String getRequest_image_path() {
		return request_image_path;
	}
}
