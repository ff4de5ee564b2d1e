package tr.brirovex.istanbul.galliard.model;

/**
 * One notification; the date is shown as sent and the fifth field is kept but not read.
 */
public class NotificationData {
	private String id;
	private String title;
	private String text;
	private String date;
	private String extra;

	public NotificationData(String id, String title, String text, String date, String extra) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.date = date;
		this.extra = extra;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getDate() {
		return date;
	}
}
