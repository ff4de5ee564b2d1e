package tr.brirovex.istanbul.galliard.model;

/** A district of a city: the same id and name as a city. */
public class SubCityItem extends CityItem {

	public SubCityItem(String id, String name) {
		super(id, name);
	}
}
