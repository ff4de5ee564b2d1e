/*
 * Holds one profile row of seven strings fixed at construction; it is Serializable, so a row can
 * be written out whole.
 */
package tr.brirovex.istanbul.galliard.model;

import java.io.Serializable;

public class ProfileItem implements Serializable {
	private String title;
	private String image;
	private String badge;
	private String type;
	private String value;
	private String toggle;
	private String prep;
	
	



	/**
	 * Parameter order differs from field order: type is third and badge fourth, though the fields
	 * list badge before type.
	 */
	public ProfileItem(String title, String image, String type, String badge, String value, String toggle, String prep) {
		this.title = title;
		this.image = image;
		this.badge = badge;
		this.type = type;
		this.value = value;
		this.toggle = toggle;
		this.prep = prep;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getType() {
		return type;
	}

	public String getBadge() {
		return badge;
	}

	public String getValue() {
		return value;
	}

	public String getToggle() {
		return toggle;
	}

	public String getPrep() {
		return prep;
	}

}
