/*
 * Keeps one menu row of seven strings (id, title, segue target, account status, badge status,
 * image and badge), set once and read through getters. It is Serializable, so a row can be written
 * out whole.
 */
package tr.brirovex.istanbul.galliard.model;

import java.io.Serializable;

public class MenuData implements Serializable  {


	private String request_id;
	private String request_title;
	/**
	 * Stored as given; nothing here resolves it to a screen or checks it.
	 */
	private String request_prepare_segue;
	private String request_account_status;
	/**
	 * Badge status and badge are separate values; neither is derived from the other here.
	 */
	private String request_badge_status;
	private String request_image;
	private String request_badge;
	
	public MenuData(String request_id, String request_title,
					String request_prepare_segue, String request_account_status,
					String request_badge_status, String request_image,
					String request_badge) {
		super();
		this.request_id = request_id;
		this.request_title = request_title;
		this.request_prepare_segue = request_prepare_segue;
		this.request_account_status = request_account_status;
		this.request_badge_status = request_badge_status;
		this.request_image = request_image;
		this.request_badge = request_badge;
	}

	public String getRequest_id() {
		return request_id;
	}

	public String getRequest_title() {
		return request_title;
	}

	public String getRequest_prepare_segue() {
		return request_prepare_segue;
	}

	public String getRequest_account_status() {
		return request_account_status;
	}

	public String getRequest_badge_status() {
		return request_badge_status;
	}

	public String getRequest_image() {
		return request_image;
	}

	public String getRequest_badge() {
		return request_badge;
	}
	
	
	
	
}
