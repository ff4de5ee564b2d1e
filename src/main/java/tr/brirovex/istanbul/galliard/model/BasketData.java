/*
 * One value set once in the constructor, with getters for name, quantity, total and image; nothing
 * can change it afterwards.
 */
package tr.brirovex.istanbul.galliard.model;

/**
 * One basket line; quantity and total are text shown as sent.
 */
public class BasketData {
	private String id;
	private String name;
	private String quantity;
	private String total;
	private String image;

	/**
	 * Each argument is stored as given, with no check for null or format.
	 */
	public BasketData(String id, String name, String quantity, String total, String image) {
		this.id = id;
		this.name = name;
		this.quantity = quantity;
		this.total = total;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getTotal() {
		return total;
	}

	public String getImage() {
		return image;
	}
}
