package tr.brirovex.istanbul.galliard.model;

/**
 * One feedback step and its rating, "0" until rated.
 */
public class SendData {
	private String id;
	private String data;

	public SendData(String id, String data) {
		this.id = id;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
