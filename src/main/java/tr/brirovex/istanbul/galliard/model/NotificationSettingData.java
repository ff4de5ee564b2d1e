/*
 * An id, title and value triple with no setters, so showing a changed option needs a new instance.
 */
package tr.brirovex.istanbul.galliard.model;

/**
 * One notification option; value is "1" (on) or "0" (off).
 */
public class NotificationSettingData {
	private String id;
	private String title;
	private String value;

	public NotificationSettingData(String id, String title, String value) {
		this.id = id;
		this.title = title;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
}
