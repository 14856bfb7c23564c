/*
 * Shows the photos of one album in a grid and opens an image viewer when a cell is tapped.
 * onCreate sets up the title bar, the grid click handler and a "refreshing" header, then starts
 * AlbumContentInitAsyncTask. The task reads the "id" and "userId" extras in the background and
 * fetches the album's Photo list. Then, on the UI thread, it maps each photo's small save path to
 * a URL, binds the grid and hides the header. albumPhotoList stays null until a fetch succeeds,
 * and the grid gets an adapter only then.
 */
package cn.dravefen.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.adapter.AlbumContentSimpleAdapter;
import cn.dravefen.model.Photo;
import cn.dravefen.web.AsyncImageLoader;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class AlbumContentActivity extends Activity {
	GridView photoGridview;

	/**
	 * Null until the background fetch returns a value; it stays null when the fetch throws, which
	 * onPostExecute checks for.
	 */
	ArrayList<Photo> albumPhotoList;
	ArrayList<HashMap<String, Object>> albumPhotoDataList;

	/**
	 * Prefix joined to each photo's small save path in getList; the full save paths sent to
	 * ImageActivity are passed without it.
	 */
	private static String preUri = "http://www.lumora.example";
	AlbumContentSimpleAdapter albumContentSimpleAdapter;
	
	ListView systemNoticeListView;
	View headerView;
	

	AsyncImageLoader asyncImageLoader;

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
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_album_content);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		TextView txttile = (TextView) this.getWindow().findViewById(
				R.id.textView_title_name);
		txttile.setText(R.string.title_album);
		ImageButton commitImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_commit);

		ImageView backImageView = (ImageView) getWindow().findViewById(
				R.id.imageView_tilte_icon);
		ImageButton logoutImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_logout);
		ImageButton noticeImageButton = (ImageButton) getWindow()
				.findViewById(R.id.imageButton_tilte_notice);
		ImageButton newsfeedButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_newsfeed);
		systemNoticeListView = (ListView) findViewById(R.id.listView_system_notice);
		backImageView.setImageResource(R.drawable.title_back);
		commitImageButton.setVisibility(View.GONE);
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);
		newsfeedButton.setVisibility(View.GONE);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("profile", "finish()");
				AlbumContentActivity.this.finish();
			}
		});
		asyncImageLoader = new AsyncImageLoader();
		photoGridview = (GridView) findViewById(R.id.gridView_albumContent);
		// Grid cells exist only after onPostExecute has set the adapter, and that happens only
		// when albumPhotoList is non-null, so the list is non-null inside this handler.
		photoGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long id) {
				System.out.println("click image id:" + postion);
				// 跳转到图片浏览显示界面，进行大图展示
				Intent imageIntent = new Intent();
				
				// Sends the full save path of every photo plus the tapped one. imageIndex is
				// one-based: tapping the third cell (position 2) sends 3, while imageUrl still
				// reads index 2.
				ArrayList<String> imgpaths = new ArrayList<String>();
				for (int i = 0; i < albumPhotoList.size(); i++) {
					imgpaths.add(albumPhotoList.get(i).getSavepath());
				}
				imageIntent.putStringArrayListExtra("imageUrls", imgpaths);
				imageIntent.putExtra("imageCount", albumPhotoList.size());
				imageIntent.putExtra("imageIndex", postion + 1);
				imageIntent.putExtra("imageUrl", albumPhotoList.get(postion).getSavepath());
				imageIntent.setClass(AlbumContentActivity.this,
						ImageActivity.class);
				AlbumContentActivity.this.startActivity(imageIntent);
			}
		});
		LayoutInflater inflater = (LayoutInflater) AlbumContentActivity.this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		headerView = (View) inflater.inflate(R.layout.pull_to_refresh_header,
				null);
		ProgressBar progressBar = (ProgressBar) headerView
				.findViewById(R.id.pull_to_refresh_progress);
		progressBar.setVisibility(View.VISIBLE);
		TextView textView_pull_to_refresh_text = (TextView) headerView
				.findViewById(R.id.pull_to_refresh_text);
		textView_pull_to_refresh_text
				.setText(R.string.pull_to_refresh_refreshing_label);
		this.addContentView(headerView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Started last, so the click handler and header already exist when the result arrives.
		new AlbumContentInitAsyncTask().execute((Object[]) null);
	}

	private AlbumContentSimpleAdapter getAdapter() {
		// getList puts only "photo_url" into each map. Keys pair with view ids by position, so
		// "photo_url" goes to R.id.textView_photoUrl.
		AlbumContentSimpleAdapter adapter = new AlbumContentSimpleAdapter(this,
				this.albumPhotoDataList, R.layout.item_album_content,
				new String[] { "photo_image","photo_url" }, new int[] {R.id.imageView_albumContent,R.id.textView_photoUrl });
		return adapter;
	}

	/**
	 * Returns null rather than an empty list when albumPhotoList is null; onPostExecute calls it
	 * only after that check. Example: a small path "/x_s.jpg" gives preUri followed by "/x_s.jpg".
	 */
	private ArrayList<HashMap<String, Object>> getList() {
		ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		if (albumPhotoList == null) {
			mylist = null;
		} else {

			for (int i = 0; i < this.albumPhotoList.size(); i++) {
				Photo photo = this.albumPhotoList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("photo_url",preUri+photo.getSavepath_small());
				mylist.add(map);
			}
		}
		return mylist;
	}

	class AlbumContentInitAsyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// 获取相册ID
				String id = getIntent().getStringExtra("id");
				// 获取相册用户ID
				String userId = getIntent().getStringExtra("userId");
				albumPhotoList = Photo.getTObject(
						EnumRequestAct.statuses__photo_content, userId, id);				

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The header is hidden on both branches, so a failed fetch does not leave the
			// refreshing indicator on screen; on failure the grid simply stays empty.
			if (albumPhotoList != null) {
				albumPhotoDataList= getList();
				albumContentSimpleAdapter = getAdapter();
				
				photoGridview.setAdapter(albumContentSimpleAdapter);
				headerView.setVisibility(View.GONE);
			} else {
				headerView.setVisibility(View.GONE);
			}

		}
	}
}
