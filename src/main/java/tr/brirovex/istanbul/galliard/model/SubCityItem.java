package tr.brirovex.istanbul.galliard.model;

public class SubCityItem {
	private String id;
	private String name;

	public SubCityItem(String id, String name) {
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
