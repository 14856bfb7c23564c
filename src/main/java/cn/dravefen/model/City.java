package cn.dravefen.model;

/**
 * A city of a province (sign-up's city list).
 */
public class City {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
