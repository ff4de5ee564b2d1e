package tr.brirovex.istanbul.galliard.model;

/**
 * One contract of an order: title and text; the third field is kept but not read.
 */
public class ContactData {
	private String title;
	private String text;
	private String extra;

	public ContactData(String title, String text, String extra) {
		this.title = title;
		this.text = text;
		this.extra = extra;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
