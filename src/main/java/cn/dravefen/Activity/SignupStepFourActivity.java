/*
 * Lets the user replace their profile photo by taking a picture or picking one from the gallery,
 * cropping it to 256 by 256 and uploading it. onCreate loads the current face from the "userface"
 * extra and wires up the buttons. Camera and gallery results arrive in onActivityResult, which
 * passes the image to performCrop; a crop that returns a bitmap enables commit through cansave.
 * Commit locks the controls, shows an "Uploading..." popup and runs UploadAsyncTask. The task
 * reports back through MyHandler with 1 for success (popup, then RESULT_OK and finish) or 2 for
 * failure (controls unlocked and a dialog shown).
 */
package cn.dravefen.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravefen.R;
import cn.dravefen.commen.BitmapManager;
import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.cnzz.mobile.android.sdk.MobileProbe;

public class SignupStepFourActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
	 */
	private static final int REQUEST_IMAGE = 100;
	private static final int SELECT_IMAGE = 101;
	private static final int PIC_CROP = 102;
	 ImageView faceImaegView;
	
	 /**
	  * Gallery file path. It is set when an image is picked and reset to "" after a crop, which
	  * makes the upload send the bitmap instead.
	  */
	 String sendImagePath;
	 /**
	  * The latest camera or cropped bitmap. The upload sends this when sendImagePath is empty.
	  */
	 private Bitmap userPhotoBitmap = null;
	 /**
	  * Gates the commit button; it becomes true only when a crop returns a bitmap.
	  */
	 private boolean cansave = false;
	 private BitmapManager bmpManager;
	 
	 /**
	  * The current popup, shared by the handler and the commit click. The handler dismisses the
	  * "Uploading..." popup through this field before replacing it.
	  */
	 PopupWindow popMsgWindow;
	 
		/**
		 * Builds the popup but does not show it. Outside touches are turned off here, so the
		 * uploading popup stays up until MyHandler dismisses it.
		 */
		private PopupWindow makePopMsgWindow(Context cx,String msg) {
			popMsgWindow = new PopupWindow(cx);
			LayoutInflater l = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View popWindow = l.inflate(R.layout.pop_msg, null);
			TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
			msgTextView.setText(msg);
			popMsgWindow.getBackground().setAlpha(5);
			popMsgWindow.setAnimationStyle(R.style.AnimationFade);
			popMsgWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			popMsgWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			popMsgWindow.setContentView(popWindow);
			popMsgWindow.setOutsideTouchable(false);
			return popMsgWindow;
		}
		
	@SuppressLint("ParserError")
	Handler MyHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// Success: closes the "Uploading..." popup, shows a success popup for 1200 ms, then
			// returns RESULT_OK with the starting intent and finishes at 1300 ms. Exceptions are
			// swallowed so that a window already gone cannot stop this path.
			case 1:
				try {
					popMsgWindow.dismiss();
				} catch (Exception e1) {
					try{
						e1.printStackTrace();
					}catch(Exception e2){
						
					}
				}
				try{
					popMsgWindow = makePopMsgWindow(SignupStepFourActivity.this,"Successfully upload");
					popMsgWindow.showAtLocation(
							(View) findViewById(R.id.layout_login5), Gravity.CENTER,
							0, 0);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								popMsgWindow.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1200);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_OK,getIntent());
							finish();
						}
					}, 1300);
				}catch(Exception e){
					
				}
				break;
				
			// Failure: re-enables the four controls that commit disabled, removes the progress
			// popup and shows a warning, so the user can try again.
			case 2:
				ImageView backImageView = (ImageView) getWindow().findViewById(
						R.id.imageView_tilte_icon);
				Button cameraButton = (Button) findViewById(R.id.login5_camera_imageButton);
				Button selectButton = (Button) findViewById(R.id.login5_select_imageButton);
				ImageButton commitButton = (ImageButton) getWindow().findViewById(
						R.id.imageButton_tilte_commit);
				backImageView.setClickable(true);
				cameraButton.setClickable(true);
				selectButton.setClickable(true);
				commitButton.setClickable(true);
				popMsgWindow.dismiss();
				new AlertDialog.Builder(SignupStepFourActivity.this).setTitle("Warning")
				.setMessage("Upload failed").show();
			}
		}
	};

	public void onResume() {
		MobileProbe.onResume(this);
		super.onResume();
	}

	public void onPause() {
		MobileProbe.onPause(this);
		super.onPause();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		MobileProbe.onCreate(this);
		super.onCreate(savedInstanceState);
		// The custom title is requested before setContentView. The camera icon in this title bar
		// is hidden because the camera button in the page does that job.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_login5_face);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_sendfeed);

		ImageView backImageView = (ImageView) getWindow().findViewById(
				R.id.imageView_tilte_icon);
		ImageButton commitButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_commit);
		ImageView camera = (ImageView) getWindow().findViewById(
				R.id.imageButton_tilte_camera);
		camera.setVisibility(View.GONE);
		faceImaegView = (ImageView) findViewById(R.id.login5_face_imageView);
		// This placeholder bitmap is shown while the current face image named by the "userface"
		// extra loads into the view.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.widget_dface_loading));

		bmpManager.loadBitmap(getIntent().getStringExtra("userface"),
				faceImaegView, false);
		
		backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("SignupStepFour", "finish()");
				finish();
			}
		});
		final Button cameraButton = (Button) findViewById(R.id.login5_camera_imageButton);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no output URI given, the camera returns its picture as a bitmap in the
				// "data" extra, which onActivityResult reads under REQUEST_IMAGE.
				Intent getImageByCamera = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				startActivityForResult(getImageByCamera, REQUEST_IMAGE);
			}
		});

		final Button selectButton = (Button) findViewById(R.id.login5_select_imageButton);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// GET_CONTENT with CATEGORY_OPENABLE offers only images that can be opened as
				// streams. The chosen URI comes back under SELECT_IMAGE.
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, SELECT_IMAGE);
			}
		});
		
		commitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a successful crop, commit only shows a warning.
				if(cansave == true){
					// lock the controls while uploading
					backImageView.setClickable(false);
					cameraButton.setClickable(false);
					selectButton.setClickable(false);
					commitButton.setClickable(false);
					// Stored in the field so MyHandler can dismiss it when the upload ends.
					popMsgWindow = makePopMsgWindow(SignupStepFourActivity.this,"Uploading...");
					popMsgWindow.showAtLocation(
							(View) findViewById(R.id.layout_login5), Gravity.CENTER,
							0, 0);
					
					UploadAsyncTask uploadAsyncTask = new UploadAsyncTask();
					uploadAsyncTask.execute((Object[]) null);
				}else{
					new AlertDialog.Builder(SignupStepFourActivity.this).setTitle("Warning")
					.setMessage("Please change your photo before upload").show();
				}
			}
		});

	}
	
	
    /**
     * Helper method to carry out crop operation
     */
    protected void performCrop(Bitmap data){
        //take care of exceptions
        try {
        	//call the standard crop action intent 
        	Intent cropIntent = new Intent("com.android.camera.action.CROP");
        	//indicate image type and pass the image data
            cropIntent.setType("image/*");
            cropIntent.putExtra("data", data);
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            // A 1:1 aspect with a 256 by 256 output, together with return-data, asks for a square
            // 256-pixel bitmap in the result's "data" extra. That result is read under PIC_CROP.
            cropIntent.putExtra("outputY", 256);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, PIC_CROP);
        }
        //respond to users whose devices do not support the crop action
        catch(ActivityNotFoundException anfe){
        	// If no crop activity exists, only a toast appears and cansave keeps its previous
        	// value.
        	anfe.printStackTrace();
            //display an error message
            String errorMessage = "Your device doesn't support the crop action";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
	  
    
    /**
     * Helper method to carry out crop operation
     */
    protected void performCrop(Uri uridata){
        //take care of exceptions
        try {
        	//call the standard crop action intent 
        	Intent cropIntent = new Intent("com.android.camera.action.CROP");
        	//indicate image type and Uri of image
            cropIntent.setDataAndType(uridata, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            // These are the same crop settings as the bitmap overload; only the source differs,
            // here a content URI given as the intent's data.
            cropIntent.putExtra("outputY", 256);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, PIC_CROP);
        }
        //respond to users whose devices do not support the crop action
        catch(ActivityNotFoundException anfe){
        	anfe.printStackTrace();
            //display an error message
            String errorMessage = "Your device doesn't support the crop action";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
	  
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			 // Runs for every result, including cancelled ones. Each branch checks its own request
			 // code and RESULT_OK, so a cancelled camera, picker or crop changes nothing in that
			 // branch.
			 faceImaegView.clearAnimation();
			     if(requestCode == PIC_CROP &&  resultCode == RESULT_OK){
			    	 // A crop that returns no bitmap clears userPhotoBitmap and disables commit,
			    	 // and the image already shown stays as it was.
			    	 Bitmap croppedBitmap = (Bitmap)(data.getParcelableExtra("data"));
			    	 if(croppedBitmap!=null){
			    		 userPhotoBitmap = croppedBitmap;
				         faceImaegView.setImageBitmap(croppedBitmap);
			    	 }else{
			    		 userPhotoBitmap = null;
			    	 }
			    	 // Clearing the path makes UploadAsyncTask send the cropped bitmap rather than
			    	 // the original gallery file.
			    	 sendImagePath = "";
			    	 // This is the only place upload is enabled, and only when the crop returned a
			    	 // bitmap.
			    	 cansave = croppedBitmap != null;
			     }
			 try {
					 if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
						// The camera thumbnail is kept and sent to the crop. cansave stays
						// unchanged until the crop returns, and exceptions in this branch are
						// printed and ignored.
						if (data.getParcelableExtra("data") != null){
							userPhotoBitmap = (Bitmap) data.getParcelableExtra("data");
							 //调用剪切函数
	    			    	performCrop(userPhotoBitmap);
						}
					 }
				} catch (Exception e) {
					e.printStackTrace();
				}
			 // picked from the gallery: remember the file path, then crop
			 if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null) {
				 Uri selectedImage = data.getData();
				 try {
					 String[] proj = { MediaStore.Images.Media.DATA };
					 // Looks up the file-path column for the picked URI. If the query or the
					 // column lookup throws, the URI's own path is used instead.
					 Cursor actualimagecursor = managedQuery(selectedImage, proj, null, null, null);
					 int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					 actualimagecursor.moveToFirst();
					 sendImagePath = actualimagecursor.getString(actual_image_column_index);
				 } catch (Exception e) {
					 sendImagePath = selectedImage.getPath();
				 }
				 // The crop receives the URI, not the path. A crop that succeeds then clears the
				 // path again.
				 performCrop(selectedImage);
			 }
	 }


	/**
	 * Runs the upload off the UI thread. Results reach the user only through MyHandler messages 1
	 * and 2, so the empty callbacks below add nothing.
	 */
	class UploadAsyncTask extends AsyncTask {

		@Override
		@SuppressLint({ "ParserError", "ParserError" })
		protected Object doInBackground(Object... params) {
			try {
				// JsonDataGetApi is given MyHandler so that its bitmap request can post 1 or 2 by
				// itself.
				JsonDataGetApi jd = new JsonDataGetApi(MyHandler);
				// A non-empty path wins over the bitmap. After a successful crop the path is "",
				// so the bitmap branch runs. With neither set, the last branch still posts the
				// path as it stands.
				if (sendImagePath != null && !sendImagePath.equals("")){
					jd.setPostRequest(EnumRequestAct.user__upload_head,sendImagePath);
				} else if (userPhotoBitmap != null) {
					// The bitmap is passed along with a file name at the root of external storage.
					jd.setPostRequestBitmap(
							EnumRequestAct.user__upload_head, userPhotoBitmap, Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/photonow.jpg");
					return null; // the request's own thread sends 1, or 2 when no answer comes
				} else {
					jd.setPostRequest(EnumRequestAct.user__upload_head,sendImagePath);
				}
				// A file path's request sends no message: 1 follows once the call returns without
				// throwing. Any exception sends 2 instead, which unlocks the controls.
				MyHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				MyHandler.sendEmptyMessage(2);
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
}
