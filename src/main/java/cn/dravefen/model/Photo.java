/*
 * Holds one photo's album, owner and two save paths, and fetches a list of photos for a request
 * act.
 */
package cn.dravefen.model;

import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A photo of a user's album: full-size URL, small path, album and owner.
 */
public class Photo {
	private String albumId;
	private String userId;
	private String savepath;
	private String savepath_small;

	public String getAlbumId() {
		return albumId;
	}

	public String getUserId() {
		return userId;
	}

	public String getSavepath() {
		return savepath;
	}

	public String getSavepath_small() {
		return savepath_small;
	}

	/**
	 * Although it is named getTObject, it returns a list, built like the other models' list
	 * lookups with a TypeToken for ArrayList<Photo>.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Photo> getTObject(EnumRequestAct era,
			String... params) throws JSONException, Exception {
		return (ArrayList) new JsonDataGetApi().getTArray(era,
				new TypeToken<ArrayList<Photo>>() {
				}.getType(), params);
	}
}
