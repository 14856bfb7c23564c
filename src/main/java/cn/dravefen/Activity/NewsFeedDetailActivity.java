/*
 * Shows one news feed item taken from the application's shared data map, loads its comments in the
 * background and lets the user post a new comment. onCreate fills the header views, registers the
 * send listener and starts NewsFeedDetailInitAsyncTask, whose onPostExecute builds the list
 * adapter from commentList. A send runs SendCommentAsyncTask, and on the "00007" reply code it
 * starts the nested RefreshDataTask, which fetches the comments again and refills the list the
 * adapter already holds. commentList, commentDataList, commentSimpleAdapter and mylist are shared
 * by these tasks: background steps write commentList, and the onPostExecute methods on the UI
 * thread read it.
 */
package cn.dravefen.Activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.adapter.CommentSimpleAdapter;
import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.Comment;
import cn.dravefen.model.NewsFeed;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class NewsFeedDetailActivity extends BaseActivity {
	InputMethodManager imm;
	ListView commentListView;
	CommentSimpleAdapter commentSimpleAdapter; 
	/**
	 * Rows handed to the adapter. After the first getList call it is the same object as mylist, so
	 * refilling mylist changes what the adapter shows.
	 */
	ArrayList<HashMap<String, Object>> commentDataList; 
	/**
	 * Latest fetched comments, replaced by each fetch on a background thread. It stays null if the
	 * first fetch throws, and a later fetch that throws leaves the old value in place.
	 */
	ArrayList<Comment> commentList;
	NewsFeed currentNewsFeed;
	private BitmapManager bmpManager;
	EditText commentEditText;
	ImageButton okImageButton;
	/**
	 * Trimmed text of the comment being sent. It is set on the UI thread before
	 * SendCommentAsyncTask starts and is read by that task's background step.
	 */
	String sendCommentContent;
	private LayoutInflater mInflater;
	/**
	 * Pull-to-refresh header layout reused as a list footer. onCreate hides it along with its
	 * arrow and progress views.
	 */
	private RelativeLayout mRefreshView;	
	private ImageView mRefreshViewImage;
	private TextView mRefreshViewText;
	private TextView mRefreshViewLastUpdated;
	private ProgressBar mRefreshViewProgress;
	/**
	 * The one backing list that every getList call reuses. Clearing and refilling it in place is
	 * what lets RefreshDataTask update the existing adapter.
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
	public void onCreate(Bundle savedInstanceState) {
        MobileProbe.onCreate(this);
		super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView and its layout set after it,
        // because Android rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.page_newsfeed_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar); 
        TextView title_name=(TextView)getWindow().findViewById(R.id.textView_title_name);
        title_name.setText(R.string.title_comment);
        ImageButton commitImageButton =(ImageButton)getWindow().findViewById(R.id.imageButton_tilte_commit);
        ImageView backImageView=(ImageView)getWindow().findViewById(R.id.imageView_tilte_icon);
        ImageButton logoutImageButton =(ImageButton)getWindow().findViewById(R.id.imageButton_tilte_logout);  
        ImageButton noticeImageButton =(ImageButton)getWindow().findViewById(R.id.imageButton_tilte_notice);  
        ImageButton newsfeedButton =(ImageButton)getWindow().findViewById(R.id.imageButton_tilte_newsfeed);
        commentListView = (ListView) this.findViewById(R.id.listview_comment);
        backImageView.setImageResource(R.drawable.title_back);
        // The shared title bar carries buttons for other screens, so only the back icon and the
        // title stay visible here.
        commitImageButton.setVisibility(View.GONE);
        logoutImageButton.setVisibility(View.GONE);
        noticeImageButton.setVisibility(View.GONE);
        newsfeedButton.setVisibility(View.GONE);
        backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("profile","finish()");
				NewsFeedDetailActivity.this.finish();	
			}
		});
		ImageView userface = (ImageView) this.findViewById(R.id.imageView_userface);
		ImageView newsfeed_smallImage = (ImageView) this.findViewById(R.id.imageView_newsfeed_middleImage);
		final TextView newsfeed_content = (TextView) this.findViewById(R.id.textView_newsfeed_content);
		final TextView  newsfeed_uname = (TextView) this.findViewById(R.id.textView_newsfeed_uname);
		TextView  newsfeed_ctime = (TextView) this.findViewById(R.id.textView_newsfeed_ctime);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(this.getResources(), R.drawable.widget_dface_loading));
		DraveFenApplication draveFenApplication = (DraveFenApplication)getApplication();
		// The item must already be stored under "currentNewsFeed" before this activity starts,
		// because the next lines dereference it at once.
		currentNewsFeed = (NewsFeed)draveFenApplication.getData().get("currentNewsFeed"); 
		newsfeed_content.setText(currentNewsFeed.getContent());
		newsfeed_uname.setText(currentNewsFeed.getUname());
		newsfeed_ctime.setText(currentNewsFeed.getCtime());
		ImageView newsfeed_qiang = (ImageView) this.findViewById(R.id.imageView_qiang_icon); 
		TextView  newsfeed_uname_qiang = (TextView) this.findViewById(R.id.textView_newsfeed_uname_qiang);
		String comment_uname = currentNewsFeed.getComment_user_name();
		
		// The icon and name row appear only for a non-null, non-empty comment_user_name. For null
		// or "" both views are hidden.
		if((comment_uname!=null)&&!(comment_uname.equals("")))
		{
			newsfeed_uname_qiang.setText(comment_uname);
			newsfeed_qiang.setVisibility(View.VISIBLE);
			newsfeed_uname_qiang.setVisibility(View.VISIBLE);
		}else
		{
			newsfeed_qiang.setVisibility(View.GONE);
			newsfeed_uname_qiang.setVisibility(View.GONE);
		}
		okImageButton = (ImageButton) this.findViewById(R.id.imageButton_comment_ok);
		commentEditText = (EditText)getWindow().findViewById(R.id.editText_comment);
		imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// face_api takes precedence over face whenever it is non-null.
		if(currentNewsFeed.getFace_api()!=null){
			bmpManager.loadBitmap(currentNewsFeed.getFace_api(), userface, true);
		}
		else{
			bmpManager.loadBitmap(currentNewsFeed.getFace(), userface, true);
		}
		// A thumbnail is loaded only when type_data is present. Otherwise the image view keeps
		// whatever its layout gives it.
		if(currentNewsFeed.getType_data()!=null){
			bmpManager.loadBitmap(currentNewsFeed.getType_data().getThumburl(), newsfeed_smallImage, false);
		}
		setUpListeners();
		NewsFeedDetailInitAsyncTask newsFeedDetailInitAsyncTask = new NewsFeedDetailInitAsyncTask();
		newsFeedDetailInitAsyncTask.execute((Void[])null);
		mInflater = ( LayoutInflater ) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    
		mRefreshView = (RelativeLayout) mInflater.inflate(R.layout.pull_to_refresh_header, null, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		mRefreshViewText.setText("  ");
		mRefreshViewImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshView.setVisibility(View.GONE);
		// The footer is added before any adapter is set. The initial task's onPostExecute can only
		// run after onCreate returns, because both run on the main thread.
		commentListView.addFooterView(mRefreshView);
	}

	private void setUpListeners() {
		okImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed, so whitespace-only text such as "   " becomes "" and no send
				// task starts.
				sendCommentContent =commentEditText.getText().toString().trim();
				if (!sendCommentContent.isEmpty()){
				SendCommentAsyncTask sendCommentAsyncTask = new SendCommentAsyncTask();
				sendCommentAsyncTask.execute((Void[])null);
			}
		}});
	}
    /**
     * The background step stores its result in commentList instead of returning it. onPostExecute
     * builds the adapter only when the fetch left a non-null list.
     */
    class NewsFeedDetailInitAsyncTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object[] arg0) {
			
			try {
				commentList = Comment.getTObjectArray(EnumRequestAct.statuses__comments, currentNewsFeed.getWeibo_id());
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
			// If the fetch threw, no adapter is set and the list stays empty until a later
			// RefreshDataTask builds one.
			if(commentList!=null){
			commentDataList = getList();
			commentSimpleAdapter = getAdapter();
			commentListView.setAdapter(commentSimpleAdapter);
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
     * Binds row maps to item_comment by position: the n-th key fills the n-th view ID, so both
     * arrays must keep the same length and order.
     */
    private CommentSimpleAdapter getAdapter(){
        CommentSimpleAdapter adapter=new CommentSimpleAdapter(this,
        		commentDataList ,   
                R.layout.item_comment,                               
                new String[] {"comment_id","comment_uid", "comment_content", "comment_ctime","comment_uname","comment_face" },  
                new int[] {R.id.textView_comment_id,R.id.textView_comment_uid, R.id.textView_comment_content, R.id.textView_comment_ctime,R.id.textView_comment_uname,R.id.imageView_comment_face});
        return adapter;
    }
    /**
     * Converts commentList into one map per comment, in order, inside the reused mylist. For three
     * comments it clears mylist and leaves exactly three maps. It requires commentList to be
     * non-null.
     */
    private ArrayList<HashMap<String, Object>> getList(){

        mylist.clear();
        for(int i=0;i<commentList.size();i++)
        {
            Comment comment = commentList.get(i);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("comment_id",comment.getComment_id());
            map.put("comment_uid",comment.getUid());
            map.put("comment_content",comment.getContent());
            map.put("comment_ctime", comment.getCtime());
            map.put("comment_uname", comment.getUname());
            map.put("comment_face", comment.getFace());
            mylist.add(map);
      }
		return mylist;
    }
    
    /**
     * Posts sendCommentContent for the current item's weibo id. The reply goes into appMessage,
     * which stays null if the call throws.
     */
    class SendCommentAsyncTask extends AsyncTask {
	AppMessage appMessage;

	@Override
	protected Object doInBackground(Object[] params) {
		try {
			appMessage = AppMessage.getTObject(
					EnumRequestAct.statuses__comment, currentNewsFeed
							.getWeibo_id(), sendCommentContent);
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
		// Null means the request threw or returned nothing. The keyboard is still hidden, the
		// input is cleared and a failure popup shows for 1200 ms.
		if (appMessage == null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			commentEditText.getEditableText().clear();
			final PopupWindow popMsgWindow = makePopMsgWindow(NewsFeedDetailActivity.this.getWindow().getContext(), "Comment send failed");
			popMsgWindow.showAtLocation((View) findViewById(R.id.layout_newsfeed_detail), Gravity.CENTER, 0, 0);
			new Handler().postDelayed(new Runnable() {
			@Override  
			public void run() {  
			popMsgWindow.dismiss();  
			}}, 1200);
		} else {
			// Only the "00007" reply code takes the success path. Any other code leaves the typed
			// text in place and shows no popup.
			if ("00007".equals(appMessage.getCode())) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				commentEditText.getEditableText().clear();
				RefreshDataTask refreshDataTask = new RefreshDataTask();// 刷新数据
				refreshDataTask.execute((Void[]) null);
				// Hands RESULT_OK and the launching intent back to the caller, if it started this
				// activity for a result.
				NewsFeedDetailActivity.this.setResult(RESULT_OK, getIntent());
				final PopupWindow popMsgWindow = makePopMsgWindow(NewsFeedDetailActivity.this.getWindow().getContext(), "Comment send successed");
				popMsgWindow.showAtLocation((View) findViewById(R.id.layout_newsfeed_detail), Gravity.CENTER, 0, 0);
				new Handler().postDelayed(new Runnable() {
				@Override  
				public void run() {  
				popMsgWindow.dismiss();  
				}}, 1200);
			}	
		}
	}

	/**
	 * Nested in the send task, so it starts only after a successful send. It fetches the whole
	 * comment list again instead of appending the new comment.
	 */
	private class RefreshDataTask extends AsyncTask<Void, Void, String[]> {

		protected String[] doInBackground(Void... params) {

			try {
				// 联网刷新
				commentList = Comment.getTObjectArray(
						EnumRequestAct.statuses__comments,
						currentNewsFeed.getWeibo_id());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// If an adapter already exists, the shared list is refilled in place and the adapter
			// is notified. Otherwise the first adapter is built here, which covers an initial load
			// that failed or has not finished, unless this fetch failed too.
			if ((commentSimpleAdapter != null) && (commentDataList != null)) {
				// The return value is dropped because it is the same mylist object that
				// commentDataList and the adapter already hold.
				getList();
				commentSimpleAdapter.notifyDataSetChanged();
			} else if (commentList != null) {
				commentDataList = getList();
				commentSimpleAdapter = getAdapter();
				commentListView.setAdapter(commentSimpleAdapter);
			}

			super.onPostExecute(result);
		}
	}
}
    
    /**
     * Builds a small popup sized to its text but does not show it. Both callers show it centred
     * over layout_newsfeed_detail and dismiss it after 1200 ms.
     */
    private PopupWindow makePopMsgWindow(Context cx, String msg){
        PopupWindow popMsgWindow=  new PopupWindow(cx);
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popWindow = inflater.inflate(R.layout.pop_msg, null);
       TextView  msgTextView = (TextView)popWindow.findViewById(R.id.pop_msg);
       msgTextView.setText(msg);
        // Drawable alpha runs from 0 to 255, so 5 leaves the popup's default background almost
        // fully transparent behind the inflated pop_msg view.
        popMsgWindow.getBackground().setAlpha(5);
        popMsgWindow.setAnimationStyle(R.style.AnimationFade);
        popMsgWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popMsgWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popMsgWindow.setContentView(popWindow);
        popMsgWindow.setOutsideTouchable(true);
        return popMsgWindow;
    }

}
