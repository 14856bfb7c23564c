package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The provinces and their cities a user can live in.
 */
public class Area {
	private ArrayList<Province> provinces;

	public ArrayList<Province> getProvinces() {
		return provinces;
	}

	public static Area getTObject(EnumRequestAct era, String... params)
			throws JSONException, Exception {
		return new JsonDataGetApi().getTObjectAeraFixed(era, params);
	}
}
