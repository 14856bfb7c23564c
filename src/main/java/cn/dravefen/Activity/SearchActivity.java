/*
 * Searches users by the text in the search box and lists them in a pull-to-refresh list. Each tap
 * on the search icon starts a GetDataAsyncTask. Its result replaces searchList and yields a new
 * adapter over the reused mylist, while a failed request leaves the previous results on screen.
 * Tapping a row opens OtherProfileActivity for that user's uid. ShowMessageResultHandler is
 * published through a static field in onCreate, and each message it receives shows a fixed alert
 * dialog.
 */
package cn.dravefen.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.UI.PullToRefreshListView;
import cn.dravefen.adapter.SearchSimpleAdapter;
import cn.dravefen.model.SearchUser;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class SearchActivity extends Activity {
	/**
	 * Starts empty, and after the first successful search it becomes the same object as mylist.
	 */
	ArrayList<HashMap<String, Object>> searchDatalist = new ArrayList<HashMap<String, Object>>();
	/**
	 * Null until a search succeeds. The item click listener indexes into it.
	 */
	ArrayList<SearchUser> searchList;
	SearchSimpleAdapter searchSimpleAdapter;
	/**
	 * Each onCreate assigns a new handler here, replacing the one from any earlier instance.
	 */
	public static ShowMessageResultHandler showMessageResultHandler;
	PullToRefreshListView searchListView;
	EditText searchText;
	/**
	 * The backing list reused by every getList call, cleared and refilled in place.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>(); 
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
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.page_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        TextView title_name=(TextView)getWindow().findViewById(R.id.textView_title_name);
        title_name.setText(R.string.title_search);
        ImageView backImageView=(ImageView)getWindow().findViewById(R.id.imageView_tilte_icon);
        ImageButton logoutImageButton =(ImageButton)getWindow().findViewById(R.id.imageButton_tilte_logout);  
        ImageButton noticeImageButton =(ImageButton)getWindow().findViewById(R.id.imageButton_tilte_notice);  
        ImageButton newsfeedButton =(ImageButton)getWindow().findViewById(R.id.imageButton_tilte_newsfeed);
        ImageButton commitButton =(ImageButton)getWindow().findViewById(R.id.imageButton_tilte_commit);
        backImageView.setImageResource(R.drawable.title_back);
        logoutImageButton.setVisibility(View.GONE);
        noticeImageButton.setVisibility(View.GONE);
        newsfeedButton.setVisibility(View.GONE);
        commitButton.setVisibility(View.GONE);
        backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("profile","finish()");
				SearchActivity.this.finish();	
			}
		});
		searchListView=(PullToRefreshListView)this.findViewById(R.id.listview_search_userlist);
		ImageView searchButton = (ImageView) this.findViewById(R.id.imageButton_search_user);
		searchText = (EditText)this.findViewById(R.id.editText_search_user);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A new task is made on each tap because an AsyncTask instance can be executed
				// only once.
				GetDataAsyncTask getDataAsyncTask = new GetDataAsyncTask();
				getDataAsyncTask.execute((Void[]) null);
			}
		});
		SearchActivity.showMessageResultHandler=new ShowMessageResultHandler();
		setUpListeners();
	}

	class GetDataAsyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] arg0) {
			try {
				// The key is sent exactly as typed, untrimmed and possibly empty.
				String key = searchText.getText().toString();
				// The result is returned directly. Any exception falls through to return null,
				// which onPostExecute treats as no result.
				return SearchUser.getTObject(EnumRequestAct.statuses__searchuser,key);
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
			// no result when the request failed
			if (result != null) {
			// The unchecked cast assumes getTObject returns a list of SearchUser for this request.
			searchList = (ArrayList<SearchUser>) result;
			searchDatalist = getList();
			searchSimpleAdapter = getAdapter();
			searchListView.setAdapter(searchSimpleAdapter);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			super.onProgressUpdate(values);
		}
	}
	/**
	 * Rebuilds mylist with one map per user, in result order. uid is stored here, but getAdapter
	 * does not bind it, and clicks read from searchList instead.
	 */
	private ArrayList<HashMap<String, Object>> getList() {
		mylist.clear();

		for (int i = 0; i < searchList.size(); i++) {
			 SearchUser searchuser = searchList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("uid",searchuser.getUid());
			map.put("uname",searchuser.getUname());
			map.put("location",searchuser.getLocation_en());
			map.put("followers_count",searchuser.getFollowers_count());
			map.put("face", searchuser.getFace());
			map.put("sex", searchuser.getSex());
			map.put("is_followed", searchuser.getIs_followed());
			mylist.add(map);
		}
		return mylist;
	}

	/**
	 * The six keys map pairwise to the six view IDs of item_search, so the two arrays must keep
	 * the same length and order.
	 */
	private SearchSimpleAdapter getAdapter() {
		SearchSimpleAdapter adapter = new SearchSimpleAdapter(this,
				searchDatalist, R.layout.item_search, new String[] {"uname", "location",
				"followers_count", "face", "sex", "is_followed"}, new int[] { R.id.textView_search_name,
						R.id.textView_search_country, R.id.textView_search_others, R.id.imageView_search_from_face,
						R.id.imageView_search_sex, R.id.imageButton_search_aplly });
		return adapter;
	}
	 public class ShowMessageResultHandler extends Handler{
			   @Override
			   public void handleMessage(Message msg){
				     super.handleMessage(msg);
			   new AlertDialog.Builder(SearchActivity.this)
					.setTitle("Warning")
					.setMessage("Request has been sent")
					.show();	   
				
			   }
			  }
	private void setUpListeners() {
		searchListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {  
				// Position is reduced by one before indexing, so row position 1 maps to searchList
				// index 0.
				SearchUser searchUser = searchList.get(position-1);
				Intent otherProfileIntent = new Intent();
				otherProfileIntent.setClass(SearchActivity.this,OtherProfileActivity.class);
				// The profile screen receives the marker "other" under "user" and the uid under
				// "user_id".
				otherProfileIntent.putExtra("user","other");
				otherProfileIntent.putExtra("user_id",searchUser.getUid());
		        SearchActivity.this.startActivity(otherProfileIntent);	
			}
		});
	}
}
