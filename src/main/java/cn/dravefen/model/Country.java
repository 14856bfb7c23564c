/*
 * Holds one country's English name and fetches the list of countries for a request act and its
 * parameters.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A country a user can come from.
 */
public class Country {
	private String country_en;

	public String getCountry_en() {
		return country_en;
	}

	/**
	 * The TypeToken passes ArrayList<Country> to getTArray as a runtime type.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Country> getTObjectArray(EnumRequestAct era,
			String... params) throws JSONException, Exception {
		return (ArrayList) new JsonDataGetApi().getTArray(era,
				new TypeToken<ArrayList<Country>>() {
				}.getType(), params);
	}
}
