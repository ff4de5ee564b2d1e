/*
 * A plain id and name pair, set once in the constructor and read through the two getters.
 */
package tr.brirovex.istanbul.galliard.model;

public class CityItem {
	private String id;
	private String name;

	public CityItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
