/*
 * Shows a list of albums fetched for EnumRequestAct.statuses__photo_friend and opens an album's
 * photos when a row is tapped. onCreate sets up the custom title bar, lays a "refreshing" header
 * over the content and starts AlbumInitAsyncTask. The task fetches the albums in the background.
 * Back on the UI thread it turns each Album into a map through getList, binds the maps through
 * getAdapter and hides the header. The row click listener reads albumDatalist at click time, so it
 * always uses the list that onPostExecute last stored, and it passes the album id and owner id on
 * to AlbumContentActivity.
 */
package cn.dravefen.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.adapter.AlbumSimpleAdapter;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.model.Album;
import cn.dravefen.web.AsyncImageLoader;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class AlbumActivity extends Activity {
	public static HashMap<String, Object> albumImageMap=new HashMap<String, Object>();
	AlbumSimpleAdapter albumSimpleAdapter;
	/**
	 * Prefix joined to each album's cover path in getList; it already ends with a slash, so the
	 * stored path is appended with no separator.
	 */
	private static String preUri = "http://www.lumora.example/thumb.php?w=80&h=80&url=http://www.lumora.example/data/uploads/";

	/**
	 * Replaced by AlbumInitAsyncTask on a background thread. If the fetch throws, the assignment
	 * never happens and the list stays empty, so the screen shows no rows.
	 */
	ArrayList<Album> friendAlbumList = new ArrayList<Album>();
	/**
	 * Row data bound to the list. Index i is row i of ablumListView, because the header view is
	 * not added to the ListView as a list header.
	 */
	ArrayList<HashMap<String, Object>> albumDatalist = new ArrayList<HashMap<String, Object>>();
	AsyncImageLoader asyncImageLoader;
	LayoutInflater inflater;
	ListView ablumListView;
	View headerView;
	private BitmapManager bmpManager;

	@Override
	public void onResume() {
		 MobileProbe.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		 MobileProbe.onPause(this);
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 MobileProbe.onCreate(this);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and the custom title layout can
		// only be set after both; Android throws if a feature is requested after content is added.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_album);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		TextView txttile = (TextView) this.getWindow().findViewById(
				R.id.textView_title_name);
		txttile.setText(R.string.title_album);
		ImageButton commitImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_commit);

		ImageView backImageButton = (ImageView) getWindow().findViewById(
				R.id.imageView_tilte_icon);
		ImageButton logoutImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_logout);
		ImageButton noticeImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_notice);
		ImageButton newsfeedButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_newsfeed);
		// The shared title bar layout carries buttons meant for other pages; here only the title
		// text and the back icon stay visible.
		commitImageButton.setVisibility(View.GONE);
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);
		newsfeedButton.setVisibility(View.GONE);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("profile", "finish()");
				AlbumActivity.this.finish();
			}
		});
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.widget_dface_loading));
		asyncImageLoader = new AsyncImageLoader();
		this.ablumListView = (ListView) findViewById(R.id.listview_album);

		LayoutInflater inflater = (LayoutInflater) AlbumActivity.this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		headerView = (View) inflater.inflate(R.layout.pull_to_refresh_header,
				null);
		ProgressBar progressBar = (ProgressBar) headerView
				.findViewById(R.id.pull_to_refresh_progress);
		TextView textView_pull_to_refresh_text = (TextView) headerView
				.findViewById(R.id.pull_to_refresh_text);
		textView_pull_to_refresh_text
				.setText(R.string.pull_to_refresh_refreshing_label);
		progressBar.setVisibility(View.VISIBLE);
		// The header sits on top of the content view rather than inside the ListView, so it does
		// not shift item positions; onPostExecute hides it once data is bound.
		this.addContentView(headerView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setUpListeners();
		// Casting null to Object[] passes a null params array instead of a one-element array
		// holding null; doInBackground does not read params.
		new AlbumInitAsyncTask().execute((Object[]) null);
	}

	private void initState() {

	}

	private void setUpViews() {
		inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

	}

	private void setUpListeners() {
		this.ablumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent();
				// pass the clicked album's id and owner to the content page
				HashMap<String, Object> albumData = albumDatalist.get(position);
				Object albumId = albumData.get("album_id");
				Object albumUserId = albumData.get("album_userId");
				// The ids keep whatever type Album returns, so they are turned into strings here.
				// A missing value becomes a null extra, which AlbumContentActivity reads back as
				// null.
				intent.putExtra("id", albumId == null ? null : albumId.toString());
				intent.putExtra("userId", albumUserId == null ? null : albumUserId.toString());
				intent.setClass(AlbumActivity.this, AlbumContentActivity.class);
				AlbumActivity.this.startActivity(intent);
			}
		});

	}

	private AlbumSimpleAdapter getAdapter() {
		// The key and view-id arrays pair up by position, for example "album_photoCount" fills
		// R.id.textView_album_photoCount, so both arrays must keep the same length and order.
		AlbumSimpleAdapter adapter = new AlbumSimpleAdapter(this,
				this.albumDatalist, R.layout.item_album, new String[] {
						"album_name","album_photoCount","album_coverImage", "album_id", "album_userId"}, new int[] {
						R.id.textView_album_name,R.id.textView_album_photoCount, R.id.imageView_album_coverImage,
						R.id.textView_album_id, R.id.textView_album_userId });
		return adapter;
	}

	/**
	 * Builds one map per Album in fetch order, so row order follows the fetched list. A photo
	 * count of 12 is shown as "(12)". A null cover path becomes an empty string; otherwise the
	 * value is preUri followed by the path.
	 */
	private ArrayList<HashMap<String, Object>> getList() {
		ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		
		for (int i = 0; i < this.friendAlbumList.size(); i++) {
			Album album = this.friendAlbumList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("album_name", album.getName());
			map.put("album_id", album.getId());
			map.put("album_userId",album.getUserId());
			map.put("album_photoCount", "("+album.getPhotoCount()+")");
			if (album.getCoverImagePath() == null) {
				map.put("album_coverImage", "");
			} else {
				String coverImageUri=preUri
						+ album.getCoverImagePath();
				map.put("album_coverImage", coverImageUri);
			}
			System.out.println("album.getCoverImagePath()=>"+album.getCoverImagePath());
			mylist.add(map);
		}
		return mylist;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	class AlbumInitAsyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				friendAlbumList = Album
						.getTObjectArray(EnumRequestAct.statuses__photo_friend);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Runs on the UI thread after doInBackground. albumDatalist is replaced before the
			// adapter is built, so the adapter and the click listener share one list.
			albumDatalist = getList();
			albumSimpleAdapter = getAdapter();
			ablumListView.setAdapter(albumSimpleAdapter);
			headerView.setVisibility(View.GONE);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

		}

	}

}
