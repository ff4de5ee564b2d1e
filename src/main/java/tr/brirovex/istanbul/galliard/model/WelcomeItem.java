package tr.brirovex.istanbul.galliard.model;

import java.io.Serializable;

/**
 * One welcome slide; icon and back are image URIs. Passed in an Intent, so every field stays serializable.
 */
public class WelcomeItem implements Serializable {
	private String title;
	private String desc;
	private String icon;
	private String back;

	public WelcomeItem(String title, String desc, String icon, String back) {
		this.title = title;
		this.desc = desc;
		this.icon = icon;
		this.back = back;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getIcon() {
		return icon;
	}

	public String getBack() {
		return back;
	}
}
