package tr.brirovex.istanbul.galliard.model;

/**
 * One person of the block list; value "1" = blocked. The fifth field is kept but not read.
 */
public class BlockedFriendsItem {
	private String id;
	private String name;
	private String image;
	private String value;
	private String extra;

	public BlockedFriendsItem(String id, String name, String image, String value, String extra) {
		this.id = id;
		this.name = name;
		this.image = image;
		this.value = value;
		this.extra = extra;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getValue() {
		return value;
	}
}
