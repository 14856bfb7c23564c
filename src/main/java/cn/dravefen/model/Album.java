/*
 * Holds one album record and fetches a list of albums for a request act and its parameters.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A friend's photo album: name, owner, photo count and the cover's upload path.
 */
public class Album {
	private String id;
	private String userId;
	private String name;
	private String photoCount;
	private String coverImagePath;

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getPhotoCount() {
		return photoCount;
	}

	public String getCoverImagePath() {
		return coverImagePath;
	}

	/**
	 * The anonymous TypeToken subclass keeps ArrayList<Album> as a runtime type for getTArray; the
	 * raw ArrayList cast is unchecked, so element types are not verified here.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Album> getTObjectArray(EnumRequestAct era,
			String... params) throws JSONException, Exception {
		return (ArrayList) new JsonDataGetApi().getTArray(era,
				new TypeToken<ArrayList<Album>>() {
				}.getType(), params);
	}
}
