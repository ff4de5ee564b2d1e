package tr.brirovex.istanbul.galliard.model;

/**
 * One friend request: request id, the other person's name, message and image, and user = the other person's user id.
 */
public class FriendRequestsItem {
	private String id;
	private String name;
	private String message;
	private String image;
	private String user;

	public FriendRequestsItem(String id, String name, String message, String image, String user) {
		this.id = id;
		this.name = name;
		this.message = message;
		this.image = image;
		this.user = user;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public String getImage() {
		return image;
	}

	public String getUser() {
		return user;
	}
}
