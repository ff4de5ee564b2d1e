package tr.brirovex.istanbul.galliard.model;

/**
 * One feedback group; visible is "1" while its steps are shown, "0" when collapsed.
 */
public class FeedBackNewData {
	private String id;
	private String name;
	private String visible;

	public FeedBackNewData(String id, String name, String visible) {
		this.id = id;
		this.name = name;
		this.visible = visible;
	}

	public String getName() {
		return name;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}
}
