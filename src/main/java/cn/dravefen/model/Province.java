package cn.dravefen.model;

import java.util.ArrayList;

/**
 * A province with its cities (sign-up's location list).
 */
public class Province {
	private String id;
	private String name;
	private ArrayList<City> citys;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<City> getCitys() {
		return citys;
	}
}
