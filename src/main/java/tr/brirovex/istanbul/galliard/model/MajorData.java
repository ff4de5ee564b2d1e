/*
 * Holds one record of number, name, city, image, id, a friend value and four title/count pairs,
 * all strings set by the constructor and returned by getters.
 */
package tr.brirovex.istanbul.galliard.model;

import java.io.Serializable;

/**
 * Serializable without an explicit serialVersionUID, so changing the field set changes the derived
 * id and breaks earlier serialized copies.
 */
public class MajorData implements Serializable{

	private String number;
	private String name;
	private String city;
	private String image;
	/**
	 * Each titleN pairs with countN; counts stay text, so "12" is a string until a caller parses
	 * it.
	 */
	private String title1;
	private String count1;
	private String title2;
	private String count2;
	private String title3;
	private String count3;
	private String id;
	private String friend;
	private String title4;
	private String count4;
	
	
	/**
	 * title4 and count4 come last, after id and friend, not beside the other pairs; only position
	 * links arguments to fields.
	 */
	public MajorData(String number, String name, String city, String image,
			String title1, String count1, String title2, String count2,
			String title3, String count3, String id, String friend, String title4, String count4) {
		super();
		this.number = number;
		this.name = name;
		this.city = city;
		this.image = image;
		this.title1 = title1;
		this.count1 = count1;
		this.title2 = title2;
		this.count2 = count2;
		this.title3 = title3;
		this.count3 = count3;
		this.id = id;
		this.friend = friend;
		this.title4 = title4;
		this.count4 = count4;

	}


	public String getNumber() {
		return number;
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
	public String getTitle1() {
		return title1;
	}
	public String getCount1() {
		return count1;
	}
	public String getTitle2() {
		return title2;
	}
	public String getCount2() {
		return count2;
	}
	public String getTitle3() {
		return title3;
	}
	public String getCount3() {
		return count3;
	}
	public String getId() {
		return id;
	}
	public String getFriend() {
		return friend;
	}
	public String getTitle4() {
		return title4;
	}
	public String getCount4() {
		return count4;
	}

}
