/*
 * Holds one category record as thirteen strings given to the constructor and read back through
 * getters. Nothing is parsed, checked or changed after construction, so ids, flags, hours and the
 * day incrementer all stay text that callers convert themselves.
 */
package tr.brirovex.istanbul.galliard.model;

public class CategoryData {

	private String request_category_id;
	private String request_category_name;
	private String request_image_path;
	/**
	 * Flags like this one and the popup, new-category and close-control values are kept verbatim;
	 * the class gives no meaning to any particular value.
	 */
	private String request_is_have_sub;
	private String request_is_popup;
	private String request_is_new_category;
	private String request_close_control;
	/**
	 * Open and close hours, and the hide start and end hours below, are unparsed strings; any time
	 * comparison happens outside this class.
	 */
	private String request_open_hour;
	private String request_close_hour;
	/**
	 * A second image path held apart from request_image_path; the two are never compared or merged
	 * here.
	 */
	private String request_image_path1;
	private String request_day_incrementer;
	private String request_hide_start_hour;
	private String request_hide_end_hour;


	/**
	 * Arguments map to fields strictly by position; since all thirteen are Strings, swapping two
	 * such as open and close hour still compiles.
	 */
	public CategoryData(String request_category_id,
			String request_category_name, String request_image_path,
			String request_is_have_sub, String request_is_popup,
			String request_is_new_category, String request_close_control,
			String request_open_hour, String request_close_hour,
			String request_image_path1, String request_day_incrementer,
			String request_hide_start_hour, String request_hide_end_hour) {
		super();
		this.request_category_id = request_category_id;
		this.request_category_name = request_category_name;
		this.request_image_path = request_image_path;
		this.request_is_have_sub = request_is_have_sub;
		this.request_is_popup = request_is_popup;
		this.request_is_new_category = request_is_new_category;
		this.request_close_control = request_close_control;
		this.request_open_hour = request_open_hour;
		this.request_close_hour = request_close_hour;
		this.request_image_path1 = request_image_path1;
		this.request_day_incrementer = request_day_incrementer;
		this.request_hide_start_hour = request_hide_start_hour;
		this.request_hide_end_hour = request_hide_end_hour;
	}

	public String getRequest_category_id() {
		return request_category_id;
	}

	public String getRequest_category_name() {
		return request_category_name;
	}

	public String getRequest_image_path() {
		return request_image_path;
	}

	public String getRequest_is_have_sub() {
		return request_is_have_sub;
	}

	public String getRequest_is_popup() {
		return request_is_popup;
	}

	public String getRequest_is_new_category() {
		return request_is_new_category;
	}

	public String getRequest_close_control() {
		return request_close_control;
	}

	public String getRequest_open_hour() {
		return request_open_hour;
	}

	public String getRequest_close_hour() {
		return request_close_hour;
	}

	public String getRequest_image_path1() {
		return request_image_path1;
	}

	public String getRequest_day_incrementer() {
		return request_day_incrementer;
	}

	public String getRequest_hide_start_hour() {
		return request_hide_start_hour;
	}

	public String getRequest_hide_end_hour() {
		return request_hide_end_hour;
	}

}
