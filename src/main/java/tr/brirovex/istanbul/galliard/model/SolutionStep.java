package tr.brirovex.istanbul.galliard.model;

/**
 * One feedback step, filled through the setters; myRate is "0" until rated.
 */
public class SolutionStep {
	private String id;
	private String name;
	private String myRate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMyRate() {
		return myRate;
	}

	public void setMyRate(String myRate) {
		this.myRate = myRate;
	}
}
