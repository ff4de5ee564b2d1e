package tr.brirovex.istanbul.galliard.model;

/**
 * The signed-in user, kept in APP.main_user and stored in prefs "USER" as Gson JSON, so the field
 * names are the JSON keys. gender is "1" or "2".
 */
public class User {
	public String id;
	public String name;
	public String surname;
	public String email;
	public String image;
	public String phone;
	private String city;
	private String gender;
	private String pass;

	public User(String id, String name, String surname, String email, String image,
			String phone, String city, String gender, String pass) {
		this.id = id;
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.image = image;
		this.phone = phone;
		this.city = city;
		this.gender = gender;
		this.pass = pass;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getEmail() {
		return email;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPhone() {
		return phone;
	}

	public String getCity() {
		return city;
	}

	public String getGender() {
		return gender;
	}

	public String getPass() {
		return pass;
	}
}
