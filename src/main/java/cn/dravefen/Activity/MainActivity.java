/*
 * Home screen of the app. It shows a custom title bar and a seven-cell menu grid whose cells open
 * other screens. While the screen is resumed, a background thread fetches the system-notice and
 * inbox counts every two minutes and paints red count badges on the title notice button and the
 * Message cell. Taking a photo runs in stages: a popup offers camera or gallery, the chosen image
 * goes to CropImageActivity, and the crop result is passed on to SendFeedActivity. The count
 * fields are written off the UI thread in MainInitAsyncTask and read back on it, and polling runs
 * only between onResume and onPause.
 */
package cn.dravefen.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.dravefen.R;
import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.fants.cropimage.CropImageActivity;
import cn.dravefen.model.MessageCount;
import cn.dravefen.model.SystemNotice;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class MainActivity extends BaseActivity{
	
	/**
	 * Menu grid; its child at index 4 is the Message cell that the badge code redraws.
	 */
	GridView gridview;
	
	ImageView photoImageView;
	
	/**
	 * Title-bar button whose image switches between the plain notice icon and a badged bitmap on
	 * each poll.
	 */
	ImageButton systemNoticeImageButton;
	
	/**
	 * Photo-source popup; makeLightWindow builds a new one on every tap of the Photograph cell,
	 * replacing the previous instance here.
	 */
	private PopupWindow popCameraWindow;
	
	
	
	/**
	 * Request codes that onActivityResult branches on. PIC_CROP is also used when launching
	 * CropImageActivity, so that screen's result comes back on the crop branch and is forwarded to
	 * SendFeedActivity.
	 */
	private static final int REQUEST_IMAGE = 100;
	private static final int SELECT_IMAGE = 101;
	private static final int PIC_CROP = 102;
	
	
	/**
	 * Current user, read in onCreate from the application's shared data under the key user.
	 */
	User user;
	
	/**
	 * Latest inbox and notice counts, written on the background thread in doInBackground and read
	 * on the UI thread in onPostExecute. A fetch that fails with anything other than a
	 * JSONException leaves the previous value, so the last badge is drawn again.
	 */
	MessageCount mescount;
	MessageCount sysmescount;
	
	public ArrayList<SystemNotice>  systemNoticeList;
	
	public void onPause()
	{
		MobileProbe.onPause(this);
		super.onPause();
		
		// The flag is cleared first so a loop that wakes before the interrupt does not start
		// another fetch; the interrupt then ends the sleep and the thread returns.
		bcontinue = false;
		pollThread.interrupt();
		
	}
	/**
	 * Polling thread; each onResume creates and starts a new one.
	 */
	Thread pollThread;
	/**
	 * Gate checked by the poll loop before each fetch; set in onResume and cleared in onPause.
	 */
	boolean bcontinue =true;
	protected void onResume()
	{
	   MobileProbe.onResume(this);
	   super.onResume();    
		
	   bcontinue = true;
	  
	   // Fetches once at once, then again after each 120-second sleep (1000*120 = 120000 ms) until
	   // the thread is interrupted.
	   pollThread = new Thread(new Runnable(){
		   public void run(){  
			   
			   while(true){
				
				   if(bcontinue)
				   {
					   // A fresh task is created on each tick, since an AsyncTask instance can be
					   // executed only once.
					   new MainInitAsyncTask().execute((Object[]) null);
				   }
				 
				   try {
						Thread.sleep(1000*120);
					} catch (InterruptedException e) {
						return; // paused: onResume starts a new one
					}  
			   }
			  
		   }
	   });
	   pollThread.start();
	  
	   
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// MobileProbe receives the activity's lifecycle events in onCreate, onResume and onPause.
		MobileProbe.onCreate(this);
		
		super.onCreate(savedInstanceState);
		
		// The custom title must be requested before setContentView and its layout set after it
		// with setFeatureInt; requesting the feature after the content is set throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		setContentView(R.layout.activity_main);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		// These views belong to the title bar, not the content layout, so they are found through
		// the window.
		ImageView titleIconImageVIew = (ImageView)this.getWindow().findViewById(R.id.imageView_tilte_icon);
		titleIconImageVIew.setVisibility(View.GONE);
		
		ImageButton commitImageButton = (ImageButton)this.getWindow().findViewById(R.id.imageButton_tilte_commit);
		ImageButton logoutImageButton = (ImageButton)this.getWindow().findViewById(R.id.imageButton_tilte_logout);
		ImageButton sendfeedImageButton = (ImageButton)this.getWindow().findViewById(R.id.imageButton_tilte_newsfeed);
        
		commitImageButton.setVisibility(View.GONE);
		
		systemNoticeImageButton = (ImageButton)this.getWindow().findViewById(R.id.imageButton_tilte_notice);
				
		
		sendfeedImageButton.setOnClickListener(new OnClickListener (){

			@Override
			public void onClick(View v) {
						
				Intent sendfeedIntent = new Intent();
				// Tags the launch with the key flag naming the screen it came from.
				sendfeedIntent.putExtra("flag", "MainActivity");
				sendfeedIntent.setClass(MainActivity.this, SendFeedActivity.class);
				startActivity(sendfeedIntent);
				
			}
			
		});
		
		
		systemNoticeImageButton.setOnClickListener(new OnClickListener (){

			@Override
			public void onClick(View v) {
				
				Intent systemNoticeIntent = new Intent();
				systemNoticeIntent.setClass(MainActivity.this, SystemNoticeActivity.class);
				startActivity(systemNoticeIntent);
				
			}
			
		});
		logoutImageButton.setOnClickListener(new OnClickListener (){

			@Override
			public void onClick(View v) {
				
				showLogoutDialog();
			}
			
		});
		
		
		DraveFenApplication draveFenApplication = (DraveFenApplication)getApplication();
		
		user = (User)draveFenApplication.getData().get("user");
		
		gridview=(GridView)findViewById(R.id.GridView);
	
		// Each map is one grid cell: ItemImage holds a drawable resource ID and ItemText the
		// label, bound to views by the SimpleAdapter below.
		ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();
		
        
        // Runs i = 1 to 7 and adds one entry per pass, so list index i - 1 is the grid position
        // ItemClickListener switches on: 0 Profile, 1 News Feed, 2 Friend, 3 Album, 4 Message, 5
        // Search, 6 Photograph. Reordering the entries changes the click targets and the index 4
        // used by the badge code.
        for(int i=1;i<8;i++){
        	
        	if(i == 1)
        	{
        		
        		HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("ItemImage", R.drawable.home_profile);//图像资源的ID
                map.put("ItemText", "Profile");
                meumList.add(map);
        		
        	}
        	else if(i == 2)
        	{
        		
        		HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("ItemImage", R.drawable.home_newsfeed);//图像资源的ID
                map.put("ItemText", "News Feed");
                meumList.add(map);
        		
        	}else if(i == 3)
        	{
        		
        		HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("ItemImage", R.drawable.home_friend);//图像资源的ID
                map.put("ItemText", "Friend");
                meumList.add(map);
        		
        	}else if(i == 4)
        	{
        		
        		HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("ItemImage", R.drawable.home_album);//图像资源的ID
                map.put("ItemText", "Album");
                meumList.add(map);
        		
        	}else if(i == 5)
        	{
        		
        		HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("ItemImage", R.drawable.home_message);//图像资源的ID
                map.put("ItemText", "Message");
                meumList.add(map);
        		
        	}else if(i == 6)
        	{
        		
        		HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("ItemImage", R.drawable.home_search);//图像资源的ID
                map.put("ItemText", "Search");
                meumList.add(map);
        		
        	}else if(i == 7)
        	{
        		
        		HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("ItemImage", R.drawable.home_camera);//图像资源的ID
                map.put("ItemText", "Photograph");
                meumList.add(map);
        		
        	}
            
        }  
        // Binds ItemImage to the R.id.ItemImage view and ItemText to R.id.ItemText in each
        // meunitem cell; an integer resource ID is applied as the image.
        SimpleAdapter saMenuItem = new SimpleAdapter(this, 
        		meumList, 
        		R.layout.meunitem, 
                new String[] {"ItemImage","ItemText"}, 
                new int[] {R.id.ItemImage,R.id.ItemText});
        gridview.setAdapter(saMenuItem);
        gridview.setOnItemClickListener(new ItemClickListener());
		
        
		
	}
	
 	
 	/**
 	 * Builds a new popup from the pop_photograph layout with camera, gallery and cancel buttons.
 	 * Each button first dismisses the popup. The camera button then starts a capture into
 	 * photonow.jpg under REQUEST_IMAGE, and the gallery button starts an image picker under
 	 * SELECT_IMAGE; both results arrive in onActivityResult.
 	 */
 	private PopupWindow makeLightWindow(Context cx) {
		// This local hides the field of the same name; the listeners below capture the local, and
		// the caller stores the returned window in the field.
		final PopupWindow popCameraWindow = new PopupWindow(cx);
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		View popWindow = inflater.inflate(R.layout.pop_photograph, null); 
		
		// Alpha 5 out of 255 leaves the popup's default background almost fully transparent.
		popCameraWindow.getBackground().setAlpha(5);
		
		
		
		// Fixed size in raw pixels, not density-independent units.
		popCameraWindow.setWidth(310);
		popCameraWindow.setHeight(245);
		
		popCameraWindow.setContentView( popWindow);
		
		// With outside touches enabled and focus taken, a tap outside the popup or the Back key
		// closes it.
		popCameraWindow.setOutsideTouchable(true); 
		popCameraWindow.setFocusable(true); 
		
		
		Button cameraButton =(Button)popWindow.findViewById( R.id.button_camera);
		Button SelectPhotoButton = (Button)popWindow.findViewById( R.id.button_photo);
		Button CancelPhotoButton = (Button)popWindow.findViewById( R.id.button_cancel);
		
		cameraButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if (popCameraWindow != null) {
	 					popCameraWindow.dismiss();

	 			}
				
				// the API level is fixed at 15, so the camera always writes to a file
				int currentapiVersion = 15;
				
				if(currentapiVersion < 15)
				{
	    			
	    			Intent getImageByCamera= new Intent("android.media.action.IMAGE_CAPTURE");
	    			startActivityForResult(getImageByCamera, REQUEST_IMAGE);
	    			
	    		}else
	    		{
	    			
	    			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  					
	    			// Fixed file in the external storage root; onActivityResult rebuilds this same
	    			// path to read the capture, so the two names must stay equal.
	    			Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "photonow.jpg"));
	    			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	    			startActivityForResult(intent, REQUEST_IMAGE);
	    		
	    		}
				
			}	
			
		});
		
		SelectPhotoButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			
				if (popCameraWindow != null) {
 					popCameraWindow.dismiss();

 				}
 				//以最好方式获取相册图片
 					Intent intent = new Intent();
					/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, SELECT_IMAGE);
				
			}
			
			
		});
		
		
		CancelPhotoButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			
				if (popCameraWindow != null) {
 					popCameraWindow.dismiss();

 				}
				
			}
			
			
		});
		
		return popCameraWindow;
	}
 	
 	
 	/**
 	 * Asks the system crop activity for a square 1:1 crop scaled to 256 by 256 and returned inline
 	 * as a bitmap (return-data), under request code PIC_CROP. If no activity handles the action,
 	 * the exception is caught and a toast is shown. This overload sends the source bitmap in the
 	 * data extra.
 	 */
 	protected void performCrop(Bitmap data) {
		
 		try {
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setType("image/*");
				cropIntent.putExtra("data",data);
				
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("outputX", 256);
				cropIntent.putExtra("outputY", 256);
				cropIntent.putExtra("return-data", true);
				
				startActivityForResult(cropIntent, PIC_CROP);
			  }
			  catch(ActivityNotFoundException ex)
			  {
				ex.printStackTrace();
			    String errorMessage = "Your device doesn't support the crop action";
			    Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
			    toast.show();
			  }
		
	}

	/**
	 * Same crop request as the bitmap overload, but the source image is given as the intent's data
	 * URI with an image MIME type.
	 */
	protected void performCrop(Uri uridata) {
			
	 		try {
					Intent cropIntent = new Intent("com.android.camera.action.CROP");
					
					cropIntent.setDataAndType(uridata, "image/*");
					cropIntent.putExtra("crop", "true");
					cropIntent.putExtra("aspectX", 1);
					cropIntent.putExtra("aspectY", 1);
					cropIntent.putExtra("outputX", 256);
					cropIntent.putExtra("outputY", 256);
					cropIntent.putExtra("return-data", true);
					
					startActivityForResult(cropIntent, PIC_CROP);
				  }
				  catch(ActivityNotFoundException ex)
				  {
					ex.printStackTrace();
				    String errorMessage = "Your device doesn't support the crop action";
				    Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
				    toast.show();
				  }
			
			
			
		}
 	
 	/**
 	 * Dispatches on the request code. A camera capture or a gallery pick is sent to
 	 * CropImageActivity under PIC_CROP, and a successful PIC_CROP result is forwarded to
 	 * SendFeedActivity, so one photo passes through this method twice. The checks are separate
 	 * ifs, but a request code matches at most one of them.
 	 */
 	@Override
	 protected void onActivityResult(int requestCode, int resultCode,Intent data) {
			
		 	String pathPhoto = "";
		 	
		 	// the API level is fixed at 15, so the camera result is read from the file
		 	int currentapiVersion = 15;
			
		 	if(requestCode == PIC_CROP&&resultCode==RESULT_OK&&data!=null ){
		 		
		 		// The crop result intent is reused with all its extras and only retargeted, so
		 		// whatever CropImageActivity placed in it reaches SendFeedActivity unchanged.
		 		data.setClass(MainActivity.this, SendFeedActivity.class);
		 		startActivity(data);
		 		
		 	}
		 		
			
			
			
			if(requestCode == REQUEST_IMAGE && resultCode == RESULT_OK)
			{
				
                if(currentapiVersion < 15)
				{
                
                	if(data.getParcelableExtra("data") != null)
                	{
                		Bitmap userPhotoBitmap = (Bitmap)data.getParcelableExtra("data");
        				performCrop(userPhotoBitmap);
        				
        				
                	}
					
				
				}else
				{
					
						// The capture is read back from the file that was passed as EXTRA_OUTPUT,
						// so this path takes nothing from the result intent.
						Intent cropImageIntent = new Intent();
        				// photo is yes for a camera capture; the gallery branch sends no.
        				cropImageIntent.putExtra("photo", "yes");
        				cropImageIntent.setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "photonow.jpg")));
                		cropImageIntent.setClass(MainActivity.this, CropImageActivity.class);
        				startActivityForResult(cropImageIntent,PIC_CROP);
                
					
					
				}
                
                
			}

			if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null)
			{
				Uri selectedImage   ;
				selectedImage= data.getData();
	           
				 try {
		                    // Resolves the picked item's file path through the MediaStore DATA
		                    // column; if the query fails for this URI, the catch falls back to the
		                    // URI's own path.
		                    String[] proj = { MediaColumns.DATA };
		                    Cursor actualimagecursor = managedQuery(selectedImage, proj,
		                            null, null, null);
		                    int actual_image_column_index = actualimagecursor
		                            .getColumnIndexOrThrow(MediaColumns.DATA);
		                    actualimagecursor.moveToFirst();
		                    pathPhoto = actualimagecursor
		                            .getString(actual_image_column_index);
		                    data.setData(selectedImage);

		                    
		                } catch (Exception e) {
		                	pathPhoto = selectedImage.getPath();
		                   
		                }
				 
				 
					// The crop screen gets the picked content URI itself, not the resolved path.
					Intent cropImageIntent = new Intent();
    				cropImageIntent.putExtra("photo", "no");
    				cropImageIntent.setData(selectedImage);
            		cropImageIntent.setClass(MainActivity.this, CropImageActivity.class);
    				startActivityForResult(cropImageIntent,PIC_CROP);
				 
			}
			
			
			
		 
}
 	
	/**
	 * Maps a grid position to its target screen; positions follow the order in which onCreate
	 * filled the menu list.
	 */
	class ItemClickListener implements OnItemClickListener {
        
		public void onItemClick(AdapterView<?> parent, View v,  int position, long id) {

			if(position == 0)
			{
			
				// Profile opens with user set to me and FLAG_ACTIVITY_CLEAR_TOP, so an existing
				// ProfileActivity in the task is brought forward and the activities above it are
				// closed.
				Intent profileIntent = new Intent();
				//给Intent设置标记
				profileIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				profileIntent.setClass(MainActivity.this, ProfileActivity.class); 
				profileIntent.putExtra("user", "me");
				startActivity(profileIntent);
				
			}
			
            if(position ==1)
			{
				
				 HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
				 
				 // Shows the tapped cell's label, read back from its adapter map.
				 Toast.makeText(MainActivity.this, (String)item.get("ItemText"), 100).show();
				 
				 Intent newsFeedIntent = new Intent();
				//给Intent设置标记
				 newsFeedIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 newsFeedIntent.setClass(MainActivity.this, NewsFeedActivity.class); 
				 startActivity(newsFeedIntent);
				
			}
            
            
            
            // Friend and Search (position 5) start without intent flags, unlike Profile, News
            // Feed, Album and Message.
            if(position ==2)
			{
				
				 HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
				 
				 Toast.makeText(MainActivity.this, (String)item.get("ItemText"), 100).show();
				 
				 
				 
				 Intent friendsIntent = new Intent();
				 friendsIntent.setClass(MainActivity.this, FriendsActivity.class); 
				 startActivity(friendsIntent);
				 
				 
				
			}
            
			if(position ==3)
			{
				
				 HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
				 
				 Toast.makeText(MainActivity.this, (String)item.get("ItemText"), 100).show();
				 
				 
				 
				 Intent albumIntent = new Intent();
				//给Intent设置标记
				 albumIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 albumIntent.setClass(MainActivity.this, AlbumActivity.class); 
				 startActivity(albumIntent);
				 
				
			}
			
			if(position ==4)
			{
			
				 HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
				 
				 Toast.makeText(MainActivity.this, (String)item.get("ItemText"), 100).show();
				 
				 
				 
				 Intent messageIntent = new Intent();
				//给Intent设置标记
				 messageIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 messageIntent.setClass(MainActivity.this, InBoxMessageActivity.class); 
				 startActivity(messageIntent);
				 
				
			}
            
			if(position ==5)
			{
			
				 HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
				 
				 Toast.makeText(MainActivity.this, (String)item.get("ItemText"), 100).show();
				 
				 
				 
				 Intent searchIntent = new Intent();
				 searchIntent.setClass(MainActivity.this, SearchActivity.class); 
				 startActivity(searchIntent);
				 
				
			}
			
			
			if(position ==6)
			{
				 HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
				 
				 Toast.makeText(MainActivity.this, (String)item.get("ItemText"), 100).show();
				 
				 
				 // A new popup is built on each tap and shown horizontally centred over the grid.
				 popCameraWindow = makeLightWindow(MainActivity.this);
				 popCameraWindow.showAtLocation((View) findViewById(R.id.GridView), Gravity.CENTER_HORIZONTAL, 0, 0);//显示窗口
				
			}
            
            
            
		}
    }
	
	/**
	 * Asks the user to confirm logout. The positive button is labelled Cancel and only dismisses;
	 * the negative button, labelled Ok, performs the logout.
	 */
	private void showLogoutDialog()
	{
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure to logout?")
					.setCancelable(false)
					.setPositiveButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									
									// finish only schedules this screen to close, so the steps
									// below still run.
									MainActivity.this.finish();
									
									
									Intent loginIntent = new Intent();
									
									// LOGOUT is set to true in the default shared preferences;
									// commit writes synchronously, so the value is stored before
									// the login screen starts.
									SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
									
									SharedPreferences.Editor editor = pref.edit();
									
									editor.putString("LOGOUT", "true");
									editor.commit();
									
									loginIntent.setClass(MainActivity.this, LoginActivity.class);
									startActivity(loginIntent);
									
									
								}
							});
			AlertDialog alert = builder.create();

			alert.show();
		
	}
	
	
	/**
	 * Same button layout as the logout dialog: Cancel dismisses, and Ok calls exit from
	 * BaseActivity.
	 */
	private void showExitDialog(){
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure to exit?")
					.setCancelable(false)
					.setPositiveButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									exit();
								}
							});
			AlertDialog alert = builder.create();

			alert.show();
		

	}
	
	/**
	 * Back is consumed by returning true and opens the exit confirmation instead of closing the
	 * screen; all other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean r=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("LogOut...");			
			showExitDialog();

			
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}
	
	private void showNotifacation(Bitmap icon)
	{
		      
		  
	}

	
	
	/**
	 * Fetches the system-notice and inbox counts off the UI thread, then updates both badges on
	 * the UI thread. A JSONException counts as no messages and sets the matching flag to force
	 * zero; other failures are only logged.
	 */
	class MainInitAsyncTask extends AsyncTask {
		
		
		/**
		 * Counts parsed in onPostExecute; zero means no badge.
		 */
		int noticeCount;
		int noMesCount;
		/**
		 * Set in doInBackground when parsing fails, and read in onPostExecute to force a zero
		 * count.
		 */
		boolean isZero = false;
		boolean isMesZero = false;
		@Override
		protected Object doInBackground(Object... arg0) {
			
			
			try
			{
				// Each count is fetched in its own try, so a failed notice count does not skip the
				// inbox count.
				sysmescount = MessageCount.getTObject(EnumRequestAct.Message__notify_count);
				
			}catch(JSONException e)
			{
				
				isZero = true;
				
				e.printStackTrace();

			}
			catch (Exception e)
			{
				e.printStackTrace();

			}
			
			try
			{
				
				mescount = MessageCount.getTObject(EnumRequestAct.Message__inbox_count);
				
			}catch(JSONException e)
			{
				isMesZero = true;
				
				e.printStackTrace();

			}
			catch (Exception e)
			{
				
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
			
			// Zero is used for a parse failure, a null result or an empty string. Otherwise the
			// count string must be a decimal integer: "3" gives 3 and a badge.
			if(isZero)
			{
				
				noticeCount = 0;
				
			}else
			{
				
				if(sysmescount == null)
				{
					noticeCount = 0;
				}else
				{
					if(sysmescount.getMessageCount().length() == 0)
					{
						noticeCount = 0;
						
					}else
					{
						noticeCount = Integer.parseInt(sysmescount.getMessageCount());	
					}
				}
					
			}
			
			
			// A nonzero count draws the badged bitmap, and zero restores the plain notice icon,
			// which clears a badge left by an earlier poll.
			if(noticeCount != 0)
			{
				MainActivity.this.showNoticeCount(noticeCount);
			}else
			{
				systemNoticeImageButton.setImageResource(R.drawable.btn_title_notice);
			}
			
			
			if(isMesZero)
			{
				
				noMesCount = 0;
				
			}else
			{
				
				if(mescount == null)
				{
					noMesCount = 0;
				}else if(mescount.getMessageCount().length() == 0)
				{
					noMesCount = 0;
				}else
				{
				
					
					noMesCount = Integer.parseInt(mescount.getMessageCount());
				}
					
			}
			
			// Both paths check the Message cell for null, because the grid may not have created
			// its child views yet.
			if(noMesCount != 0)
			{
				MainActivity.this.showMessageCount(noMesCount);
			}else if(gridview.getChildAt(4) != null)
			{
				((ImageView)gridview.getChildAt(4).findViewById(R.id.ItemImage)).setImageResource(R.drawable.home_message);
			}
			
			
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

	/**
	 * Badges the title_notice_1 icon with count and sets the result on the title notice button.
	 * The cast assumes the resource is a bitmap drawable.
	 */
	public void showNoticeCount(int count){
		
		Drawable noticeDrawable = getResources().getDrawable(R.drawable.title_notice_1);
		// The resource bitmap is only read; generatorContactCountIcon draws it onto a new bitmap.
		Bitmap noticeBitmap = ((BitmapDrawable) noticeDrawable).getBitmap();
		

		noticeBitmap = generatorContactCountIcon(noticeBitmap, count);

		systemNoticeImageButton.setImageBitmap(noticeBitmap);
		
		
		
	}
	
	/**
	 * Draws the count onto the home_message icon at the icon's own size and puts the result in the
	 * Message cell; nothing changes if that cell's view does not exist.
	 */
	public void showMessageCount(int count){
		
		Drawable messageDrawable = getResources().getDrawable(R.drawable.home_message);
		Bitmap messageBitmap = ((BitmapDrawable) messageDrawable).getBitmap();
		

		messageBitmap = generatorContactCountIconMes(messageBitmap, count);
		
		// Index 4 is the Message entry in the menu order built in onCreate.
		View mesview = gridview.getChildAt(4);
		
		
		
		
		
		if(mesview != null)
		{
			ImageView messageImageView = (ImageView)mesview.findViewById(R.id.ItemImage);
			
			
			
			messageImageView.setImageBitmap(messageBitmap);
		}
		

		
		
		
	}
	
	
	
	 /** 
	    * Helper to generate an image with a number drawn on top of a given 
	    * base image. 
	    *  
	    * @param icon the base image to be drawn under the number 
	    * @param number the number to draw over the base image 
	    * @return a 40x40 bitmap with the number badge drawn on it 
	    */  
	private Bitmap generatorContactCountIcon(Bitmap icon,  
        int number) {  
  
		
		
    //初始化画布 绘制的图像到icon上          
    Bitmap contactIcon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);    
    
    // All drawing goes to the new 40 by 40 bitmap; the source icon is left unchanged.
    Canvas canvas = new Canvas(contactIcon);      
          
  
  
         
    //拷贝图片  
    Paint iconPaint=new Paint();  
    iconPaint.setDither(true);//防抖动   
    iconPaint.setFilterBitmap(true);//用来对Bitmap进行滤波处理，这样，当选择Bitmap进行图像变换时， 就可以得到平滑的变换效果。   
  
  
    // The whole icon is scaled into the full 40 by 40 square, and filtering smooths the scaling.
    Rect src=new Rect(0, 0, icon.getWidth(), icon.getHeight());      
    Rect dst=new Rect(0, 0, 40, 40);      
    canvas.drawBitmap(icon, src,dst, iconPaint);        
      
  
  
    //启用抗锯齿和防抖动功能  
    Paint countPaint= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);      
    countPaint.setColor(Color.WHITE);      
    countPaint.setTextSize(16f);  
    countPaint.setTypeface(Typeface.DEFAULT_BOLD);  
  
  
    //绘制 中间的圆    
    Paint circlePaint=new Paint();  
  
    circlePaint.setColor(Color.WHITE);  
    circlePaint.setAntiAlias(true);      
    // A white disc of radius 12 at (28, 12), then a red disc of radius 10 on top, leaves a 2-pixel
    // white ring. The outer disc spans x 16 to 40 and y 0 to 24, so it touches the right and top
    // edges.
    canvas.drawCircle(28, 12, 12, circlePaint);  

    
    circlePaint.setColor(Color.RED);  
    canvas.drawCircle(28, 12, 10, circlePaint);  
  
   
    // The text's start x moves left as the label widens, with baseline y 18: 7 draws at x 24, 42
    // at x 18, and any value above 99, such as 150, draws the fixed label 100+ at x 12. 99 still
    // takes the two-digit branch, and any value below 10, negatives included, takes the first.
    if(number<10)
		canvas.drawText(String.valueOf(number), 24, 18, countPaint);  
    else if(number>99)
    	canvas.drawText("100+", 12, 18, countPaint);  
    else
		canvas.drawText(String.valueOf(number), 18, 18, countPaint); 
    
    return contactIcon;  
}  
	
	private Bitmap generatorContactCountIconMes(Bitmap icon,  
	        int number) {  
	  
		
		
	    //初始化画布 绘制的图像到icon上          
	    Bitmap contactIcon = Bitmap.createBitmap(icon.getWidth(),icon.getHeight(), Bitmap.Config.ARGB_8888);    
	    
	    // Output has the source icon's size and the icon is copied 1:1, unlike the 40 by 40 notice
	    // badge.
	    Canvas canvas = new Canvas(contactIcon);      
	          
	  
	  
	         
	    //拷贝图片  
	    Paint iconPaint=new Paint();  
	    iconPaint.setDither(true);//防抖动   
	    iconPaint.setFilterBitmap(true);//用来对Bitmap进行滤波处理，这样，当选择Bitmap进行图像变换时， 就可以得到平滑的变换效果。   
	  
	  
	    Rect src=new Rect(0, 0, icon.getWidth(), icon.getHeight());      
	    Rect dst=new Rect(0, 0, icon.getWidth(),icon.getHeight());      
	    canvas.drawBitmap(icon, src,dst, iconPaint);        
	      
	  
	  
	    //启用抗锯齿和防抖动功能  
	    Paint countPaint= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);      
	    countPaint.setColor(Color.WHITE);      
	    countPaint.setTextSize(24f);  
	    countPaint.setTypeface(Typeface.DEFAULT_BOLD);  
	  
	  
	    //绘制 中间的圆    
	    Paint circlePaint=new Paint();  
	  
	    circlePaint.setColor(Color.WHITE);  
	    circlePaint.setAntiAlias(true);      
	    // The centre is fixed at pixel (128, 32), so the full white ring of radius 18 needs an
	    // icon at least 146 pixels wide (128 + 18) and 50 high (32 + 18); the red disc of radius
	    // 16 leaves a 2-pixel ring.
	    canvas.drawCircle(128, 32, 18, circlePaint);  

	    
	    circlePaint.setColor(Color.RED);  
	    canvas.drawCircle(128, 32, 16, circlePaint);  
	  
	   
	    
	    // Same width-based placement at text size 24 with baseline 39: one digit at x 122, two
	    // digits at x 115, and above 99 the label 100+ at x 108.
	    if(number<10)
			canvas.drawText(String.valueOf(number), 122, 39, countPaint);  
	    else if(number>99)
	    	canvas.drawText("100+", 108, 39, countPaint);  
	    else
			canvas.drawText(String.valueOf(number), 115, 39, countPaint); 
	    
	    return contactIcon;  
	}  

	
}
