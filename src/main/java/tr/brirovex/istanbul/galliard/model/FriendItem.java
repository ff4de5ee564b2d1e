/*
 * Carries one friend entry as thirteen strings fixed at construction and exposed by getters,
 * without parsing or checks.
 */
package tr.brirovex.istanbul.galliard.model;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so the JVM derives one from the class shape;
 * adding or removing a field makes earlier serialized copies fail to deserialize.
 */
public class FriendItem implements Serializable {
	private String id;
	private String name;
	private String detail;
	private String image;
	private String badge;
	/**
	 * block_me and blocked are separate raw values; nothing here keeps them consistent.
	 */
	private String block_me;
	private String blocked;
	private String profil;
	private String chat;
	private String gender;
	private String city;
	private String follow;
	private String check;
	
	
	
	/**
	 * Positional String arguments in field order, so a swapped pair still compiles.
	 */
	public FriendItem(String id, String name, String detail, String image,
			String badge, String block_me, String blocked, String profil,
			String chat, String gender, String city, String follow, String check) {
		this.id = id;
		this.name = name;
		this.detail = detail;
		this.image = image;
		this.badge = badge;
		this.block_me = block_me;
		this.blocked = blocked;
		this.profil = profil;
		this.chat = chat;
		this.gender = gender;
		this.city = city;
		this.follow = follow;
		this.check = check;
	}
	
	
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getDetail() {
		return detail;
	}
	public String getImage() {
		return image;
	}
	public String getBadge() {
		return badge;
	}
	public String getBlock_me() {
		return block_me;
	}
	public String getBlocked() {
		return blocked;
	}
	public String getProfil() {
		return profil;
	}
	public String getChat() {
		return chat;
	}
	public String getGender() {
		return gender;
	}
	public String getCity() {
		return city;
	}
	public String getFollow() {
		return follow;
	}
	public String getCheck() {
		return check;
	}
	
	

}
