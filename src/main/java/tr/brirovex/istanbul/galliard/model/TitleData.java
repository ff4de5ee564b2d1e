package tr.brirovex.istanbul.galliard.model;

/**
 * One hits group: id (sent back as the group to list), title and image URL.
 */
public class TitleData {
	private String groupId;
	private String title;
	private String image;

	public TitleData(String groupId, String title, String image) {
		this.groupId = groupId;
		this.title = title;
		this.image = image;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}
}
