/*
 * One person row of id, name, city and image strings, stored unchanged by the constructor; there
 * are no setters, so the values never change afterwards.
 */
package tr.brirovex.istanbul.galliard.model;

public class FindFriendsItem {
	private String id;
	private String name;
	private String city;
	private String image;

	public FindFriendsItem(String id, String name, String city, String image) {
		this.id = id;
		this.name = name;
		this.city = city;
		this.image = image;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getImage() {
		return image;
	}
}
