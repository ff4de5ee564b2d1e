package tr.brirovex.istanbul.galliard.model;

/**
 * One chat row. type "1" = sent, "2" = received, "0" = day header whose text holds the timestamp.
 */
public class MessageItem {
	private String type;
	private String date;
	private String text;
	private String extra;

	public MessageItem(String type, String date, String text, String extra) {
		this.type = type;
		this.date = date;
		this.text = text;
		this.extra = extra;
	}

	public String getType() {
		return type;
	}

	public String getDate() {
		return date;
	}

	public String getText() {
		return text;
	}
}
