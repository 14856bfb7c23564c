/*
 * Lets the user write a text post, optionally with a picture, and upload it. onCreate picks one of
 * two entry modes from the launching intent: either text first with the soft keyboard raised, or
 * with an image URI already decoded into userPhotoBitmap. The title-bar camera icon opens a popup
 * that starts the camera or a gallery picker. onActivityResult routes either result through
 * CropImageActivity and decodes the cropped image back into userPhotoBitmap. Commit locks the
 * controls and runs SendFeedAsyncTask, whose JsonDataGetApi reports back through MyHandler, which
 * either finishes the activity or unlocks the screen.
 */
package cn.dravefen.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravefen.R;
import cn.dravefen.fants.cropimage.CropImageActivity;
import cn.dravefen.web.EnumRequestAct;
import cn.dravefen.web.JsonDataGetApi;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.io.File;
import java.io.FileNotFoundException;

public class SendFeedActivity extends Activity {
	EditText contentText;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; camera and
	 * gallery results both lead on to a PIC_CROP request.
	 */
	private static final int REQUEST_IMAGE = 100;
	private static final int SELECT_IMAGE = 101;
	private static final int PIC_CROP = 102;
	private Uri uri = null;
	/**
	 * Bitmap uploaded on commit; set either from the launching intent's image or from a crop
	 * result, and null while neither has produced one.
	 */
	private Bitmap userPhotoBitmap = null;
	/**
	 * Filesystem path of a gallery pick, taken from the MediaStore DATA column or else the URI
	 * path; cleared once a crop result arrives.
	 */
	String sendImagePath;
	PopupWindow popMsgWindow, popCameraWindow;
	ImageView sendfeedImageView, photoImageView;
	String imgPath = "/sdcard/test/" + "img.jpg";
	/**
	 * Stays true until a crop result has been decoded; SendFeedAsyncTask reads it to decide
	 * whether a post without a bitmap may still be sent.
	 */
	boolean picempty = true;

	@Override
	public void onResume() {
		// MobileProbe is notified before the superclass in each of these lifecycle callbacks.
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
		// The custom title feature must be requested before setContentView and set with
		// setFeatureInt after it, or the title bar layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_sendfeed);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_sendfeed);

		TextView title_name = (TextView) getWindow().findViewById(
				R.id.textView_title_name);
		ImageView backImageView = (ImageView) getWindow().findViewById(
				R.id.imageView_tilte_icon);
		ImageView cameraImageView = (ImageView) getWindow().findViewById(
				R.id.imageButton_tilte_camera);
		ImageButton commitButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_commit);
		sendfeedImageView = (ImageView) this.findViewById(R.id.imageView_feedImage);
		sendfeedImageView.setDrawingCacheEnabled(true);
		contentText = (EditText) this.findViewById(R.id.editText_sendfeed);
		backImageView.setImageResource(R.drawable.title_back);
		backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("sendfeed", "finish()");
				SendFeedActivity.this.finish();
			}
		});

		// 拍照或相册选图
		cameraImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Context mContext = SendFeedActivity.this;
				// A new chooser popup is built on each tap and stored in the field, so
				// onActivityResult can dismiss the one currently shown.
				popCameraWindow = makeLightWindow(mContext);
				popCameraWindow.showAtLocation(
						(View) SendFeedActivity.this.findViewById(R.id.layout_sendfeed),
						Gravity.CENTER_HORIZONTAL, 0, -100);

			}
		});

		final EditText sendfeedContentEditView = (EditText) getWindow()
				.findViewById(R.id.editText_sendfeed);

		title_name.setText(R.string.title_sendfeed);
		String flag = this.getIntent().getStringExtra("flag");
		// Comparing from the literal keeps a missing flag from throwing; it falls into the else
		// branch, which expects the launching intent to carry an image URI as its data.
		if ("MainActivity".equals(flag)) {			
			// 从主页面启动，进入输入content模式
			// 延时弹出软键盘
			// toggleSoftInput flips the keyboard state. If the keyboard is already showing when
			// the 500 ms delay ends, this hides it.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) sendfeedContentEditView
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 500);
			// 提交
			commitButton.setOnClickListener(new View.OnClickListener() { // 点击提交唱友消息
						public void onClick(View v) {
							// Because of trim(), whitespace-only input such as "   " counts as
							// empty and shows the warning instead of sending.
							if (contentText.getText().toString().trim()
									.equals("")) {
								popMsgWindow = makePopMsgWindow(
										SendFeedActivity.this,
										"Content is empty!");
								popMsgWindow
										.showAtLocation(
												(View) SendFeedActivity.this
														.findViewById(R.id.layout_sendfeed),
												Gravity.CENTER_HORIZONTAL
														| Gravity.CENTER_VERTICAL,
												0, 0);
								// The warning closes itself after 1200 ms; contentText is not
								// disabled on this path, so re-enabling it just leaves it
								// editable.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										popMsgWindow.dismiss();
										contentText.setEnabled(true);
									}
								}, 1200);
							} else {
								// Back, camera and commit are locked and the text frozen, so a
								// second tap cannot start another upload while one runs; MyHandler
								// case 2 restores them.
								backImageView.setClickable(false);
								cameraImageView.setClickable(false);
								commitButton.setClickable(false);
								contentText.setEnabled(false);
								popMsgWindow = makePopMsgWindow(
										SendFeedActivity.this, "Sending...");
								popMsgWindow
										.showAtLocation(
												(View) SendFeedActivity.this
														.findViewById(R.id.layout_sendfeed),
												Gravity.CENTER_HORIZONTAL
														| Gravity.CENTER_VERTICAL,
												0, 0);
								try {
									new SendFeedAsyncTask().execute((Object[]) null);
								} catch (Exception e) {
									// Message 2 takes the same path as a failed upload, unlocking
									// the controls and closing the Sending popup.
									MyHandler.sendEmptyMessage(2);
									new AlertDialog.Builder(SendFeedActivity.this).setTitle("Warning").setMessage("Connection is timeout").show();
								}
							}
						}
					});
		} else {
			// 从传入的图片启动
			System.out.println(this.getIntent().getData().getPath());
			ContentResolver cr = getContentResolver();
			uri = this.getIntent().getData();           
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// An inSampleSize of 1 decodes at full resolution, so a large source image gives
				// an equally large bitmap.
				opts.inSampleSize = 1;
                opts.inJustDecodeBounds = false;
				userPhotoBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);
				 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// If opening the stream failed, userPhotoBitmap keeps its earlier value (null at
			// first); commit then sends text only, as long as picempty is still true.
			sendfeedImageView.setImageBitmap(userPhotoBitmap);

			// 提交
			commitButton.setOnClickListener(new View.OnClickListener() { // 点击提交唱友消息

						// Behaves the same as the commit handler in the MainActivity branch, so
						// the two must be changed together.
						public void onClick(View v) {
							if (contentText.getText().toString().trim()
									.equals("")) {
								popMsgWindow = makePopMsgWindow(
										SendFeedActivity.this,
										"Content is empty!");
								popMsgWindow
										.showAtLocation(
												(View) SendFeedActivity.this
														.findViewById(R.id.layout_sendfeed),
												Gravity.CENTER_HORIZONTAL
														| Gravity.CENTER_VERTICAL,
												0, 0);
								new Handler().postDelayed(new Runnable() {
									public void run() {
										popMsgWindow.dismiss();
										contentText.setEnabled(true);
									}
								}, 1200);
							} else {

								backImageView.setClickable(false);
								cameraImageView.setClickable(false);
								commitButton.setClickable(false);
								contentText.setEnabled(false);
								popMsgWindow = makePopMsgWindow(
										SendFeedActivity.this, "Sending...");
								popMsgWindow
										.showAtLocation(
												(View) SendFeedActivity.this
														.findViewById(R.id.layout_sendfeed),
												Gravity.CENTER_HORIZONTAL
														| Gravity.CENTER_VERTICAL,
												0, 0);
								try {
									new SendFeedAsyncTask()
									.execute((Object[]) null);
								} catch (Exception e) {
									MyHandler.sendEmptyMessage(2);
									new AlertDialog.Builder(SendFeedActivity.this).setTitle("Warning").setMessage("Connection is timeout").show();
								}

							}
						}
					});

		}
	}

	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		// Assigns the field as well as returning the window, so callers and MyHandler dismiss the
		// most recently built message popup.
		popMsgWindow = new PopupWindow(cx);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popWindow = mInflater.inflate(R.layout.pop_msg, null);
		TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
		msgTextView.setText(msg);
		// An alpha of 5 out of 255 leaves the default background almost fully transparent, so only
		// the inflated layout shows.
		popMsgWindow.getBackground().setAlpha(5);
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		popMsgWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popMsgWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popMsgWindow.setContentView(popWindow);
		// The popup is neither outside-touchable nor focusable, so outside taps do not close it;
		// only the timed runnables or MyHandler dismiss it.
		popMsgWindow.setOutsideTouchable(false);
		return popMsgWindow;
	}

	private PopupWindow makeLightWindow(Context cx) {
		// This local shadows the field. The caller stores the returned window in the field, so
		// both name the same popup, and the Cancel handler captures the local.
		PopupWindow popCameraWindow = new PopupWindow(cx);
		LayoutInflater moreInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popWindow = moreInflater.inflate(R.layout.pop_photograph, null);

		popCameraWindow.getBackground().setAlpha(5);
		// The size is fixed in pixels, not density-independent units.
		popCameraWindow.setWidth(310);
		popCameraWindow.setHeight(245);
		popCameraWindow.setContentView(popWindow);
		// Being outside-touchable and focusable lets a tap outside the chooser, or the back key,
		// dismiss it.
		popCameraWindow.setOutsideTouchable(true);
		popCameraWindow.setFocusable(true);

		Button cameraButton = (Button) popWindow.findViewById(R.id.button_camera);
		Button SelectPhotoButton = (Button) popWindow.findViewById(R.id.button_photo);
		Button CancelPhotoButton = (Button) popWindow.findViewById(R.id.button_cancel);
		cameraButton.setOnClickListener(new View.OnClickListener() { // 照相

					@SuppressWarnings("deprecation")
					public void onClick(View view) {
							// 版本固定为15，总是把照片写到外部存储
							int sdk = 15;
							if (sdk < 15) {
								Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(getImageByCamera,
										REQUEST_IMAGE);
							} else {
								// EXTRA_OUTPUT makes the camera write the full photo to
								// photonow.jpg in external storage instead of returning a
								// thumbnail; onActivityResult reads that same file back.
								Intent intent=new Intent("android.media.action.IMAGE_CAPTURE");
								Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"photonow.jpg"));
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);  
								startActivityForResult(intent, REQUEST_IMAGE);
							}
					}
				});
		SelectPhotoButton.setOnClickListener(new View.OnClickListener() { // 从相册选
					public void onClick(View v) {
						// ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for any image that can be
						// opened as a stream; the result arrives under SELECT_IMAGE.
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(intent, SELECT_IMAGE);
					}
				});

		CancelPhotoButton.setOnClickListener(new View.OnClickListener() { // 取消

					public void onClick(View v) {
						if (popCameraWindow != null)
							popCameraWindow.dismiss();
					}
				});

		return popCameraWindow;
	}
	
	// crop picture
	protected void performCrop(Bitmap data) {            
		    try {
		        // Asks the system crop activity for a square 256 by 256 crop of an in-memory
		        // bitmap, returned as data in the PIC_CROP result; if no activity handles the
		        // action, a toast is shown instead.
		        Intent cropIntent = new Intent("com.android.camera.action.CROP");		        
		       cropIntent.setType("image/*");
		        cropIntent.putExtra("data", data);
		        cropIntent.putExtra("noFaceDetection", true);
		        cropIntent.putExtra("scale", false);
		        cropIntent.putExtra("crop", "true");
		        cropIntent.putExtra("aspectX", 1);            
		        cropIntent.putExtra("aspectY", 1);            
		        cropIntent.putExtra("outputX", 256);           
		        cropIntent.putExtra("outputY", 256);      
		        cropIntent.putExtra("return-data", true);       
		        startActivityForResult(cropIntent, PIC_CROP);  
		    }            
		    catch(ActivityNotFoundException ex) {
		        // display an error message
		        ex.printStackTrace();
		       String errorMessage = "Your device doesn't support the crop action";
		        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
		        toast.show();
		    }
		}
	// crop picture
	protected void performCrop(Uri uridata) {            
	    try {
	        // Makes the same crop request as the bitmap overload, but passes the source image as
	        // the intent's URI data.
	        Intent cropIntent = new Intent("com.android.camera.action.CROP");		        
	        cropIntent.setDataAndType(uridata,"image/*");
	        cropIntent.putExtra("noFaceDetection", true);
	        cropIntent.putExtra("scale", false);
	        cropIntent.putExtra("crop", "true");
	        cropIntent.putExtra("aspectX", 1);            
	        cropIntent.putExtra("aspectY", 1);            
	        cropIntent.putExtra("outputX", 256);           
	        cropIntent.putExtra("outputY", 256);      
	        cropIntent.putExtra("return-data", true);       
	        startActivityForResult(cropIntent, PIC_CROP);  
	    }            
	    catch(ActivityNotFoundException ex) {
	        // display an error message
	        ex.printStackTrace();
	       String errorMessage = "Your device doesn't support the crop action";
	        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
	        toast.show();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The three request codes are tested in separate if statements and a result matches at
		// most one of them; camera and gallery results each start a further PIC_CROP request,
		// whose result comes back here.
		ContentResolver cr = this.getContentResolver();
		sendfeedImageView.clearAnimation();
		 
		if (requestCode == PIC_CROP && resultCode == Activity.RESULT_OK) {
			//only in this case, return picture data from corp activity,otherwise,user select original picture
			uri = data.getData();           
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true; 
				opts.inSampleSize = 1; 
				// The final false value is what counts: decodeStream then returns a full-size
				// bitmap rather than only filling in the bounds.
				opts.inJustDecodeBounds = false;
				userPhotoBitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);
			} catch (FileNotFoundException e) {
				e.printStackTrace(); 
			}
			sendfeedImageView.setImageBitmap(userPhotoBitmap);
			// A cropped image replaces any gallery path, and setting picempty to false records
			// that a picture has been chosen.
			this.sendImagePath = "";
			contentText.setEnabled(true);
			picempty=false;	
		}
		
		if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) { // 拍照
			//from REQUEST_IMAGE. mean: after take a picture from camera, we need to pass to crop activity
					try {	
						Intent cropImageIntent = new Intent();
						cropImageIntent.putExtra("photo", "yes");
						// Points at the same photonow.jpg the camera intent was told to write; the
						// extra photo=yes tells CropImageActivity that the source came from the
						// camera.
						cropImageIntent.setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"photonow.jpg")));
						cropImageIntent.setClass(this, CropImageActivity.class);
						startActivityForResult(cropImageIntent, PIC_CROP);
				    	// Closes the chooser popup once the crop has been started.
				    	popCameraWindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
		}

		if (requestCode == SELECT_IMAGE && resultCode == Activity.RESULT_OK
				&& data != null) {
			       popCameraWindow.dismiss();
					// crop 
					Uri selectedImage = data.getData();					
					try {	
						// Looks up the file path through the MediaStore DATA column; if the column
						// is missing or the query throws, the URI's own path is used instead.
						String[] proj = { MediaStore.Images.Media.DATA };
	
						Cursor actualimagecursor = managedQuery(selectedImage, 
								proj,null,null,null); 
						int actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
						actualimagecursor.moveToFirst(); 
						sendImagePath = actualimagecursor.getString(actual_image_column_index);
					} catch (Exception e) {
						sendImagePath=selectedImage.getPath();
					}
					Intent cropImageIntent = new Intent();
					// The extra photo=no marks a gallery source, and the picked URI is passed to
					// the cropper unchanged.
					cropImageIntent.putExtra("photo", "no");
					cropImageIntent.setData(selectedImage);
					cropImageIntent.setClass(this, CropImageActivity.class);
					startActivityForResult(cropImageIntent, PIC_CROP);
		}
	}	
	// 提交唱友消息
	class SendFeedAsyncTask extends AsyncTask {
		@SuppressLint({ "ParserError", "ParserError" })
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// JsonDataGetApi is given MyHandler so it can report the outcome to the UI thread;
				// doInBackground itself returns null and onPostExecute adds nothing.
				JsonDataGetApi je = new JsonDataGetApi(MyHandler);
				if (userPhotoBitmap != null) {
					// The photonow.jpg path is passed with the bitmap whatever the bitmap's source
					// was.
					je.setPostRequestBitmap(EnumRequestAct.statuses__upload,
							userPhotoBitmap, contentText.getText().toString(), Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/photonow.jpg");
				} else {
					// With no bitmap, a text-only post is sent only while picempty is true; if a
					// crop was recorded but its decode left the bitmap null, no request is made.
					if (picempty)
						je.setPostRequestBitmap(
								EnumRequestAct.statuses__upload, null,
								contentText.getText().toString(), Environment.getExternalStorageDirectory()
										.getAbsolutePath() + "/photonow.jpg");
				}
			} catch (Exception e) {
				// Reports failure with message 2. The bitmap stays: the screen still shows it
				// and a retry sends it.
				MyHandler.sendEmptyMessage(2);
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
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		};
	}
	
	/**
	 * Created during construction on the UI thread, so messages from JsonDataGetApi run on the
	 * main thread. what 1 means sent; what 2 means failed, closes "Sending..." and unlocks the
	 * controls.
	 */
	Handler MyHandler = new Handler() {
		@SuppressLint("ParserError")
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				try {
					try {
						// The Sending popup is closed first; a failure there is only printed, so
						// the success message still appears.
						popMsgWindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					popMsgWindow = makePopMsgWindow(
							SendFeedActivity.this,
							"Successfully sent");
					popMsgWindow.showAtLocation(
							(View) SendFeedActivity.this
									.findViewById(R.id.layout_sendfeed),
							Gravity.CENTER_HORIZONTAL
									| Gravity.CENTER_VERTICAL, 0, 0);
					// The success message closes at 1200 ms and the activity finishes at 1300 ms,
					// so the popup is gone before the window goes away.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							try {
								popMsgWindow.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1200);
					
					Handler h = new Handler();
					// Returning RESULT_OK with the launching intent tells the caller that a post
					// was sent; any exception in this case is swallowed.
					h.postDelayed(new Runnable() {
					   public void run() {
						// 退出
						SendFeedActivity.this.setResult(
								Activity.RESULT_OK,
								SendFeedActivity.this.getIntent());
						SendFeedActivity.this.finish();
					   }
					}, 1300);
				} catch (Exception e) {
					// 忽略
				}
				break;
			case 2:
				// The title-bar views are looked up again because the locals from onCreate are not
				// reachable here.
				ImageView backImageView = (ImageView) SendFeedActivity.this
						.getWindow().findViewById(R.id.imageView_tilte_icon);
				ImageView cameraImageView = (ImageView) SendFeedActivity.this
						.getWindow().findViewById(
								R.id.imageButton_tilte_camera);
				ImageButton commitButton = (ImageButton) SendFeedActivity.this
						.getWindow().findViewById(
								R.id.imageButton_tilte_commit);
				backImageView.setClickable(true);
				cameraImageView.setClickable(true);
				commitButton.setClickable(true);
				contentText.setEnabled(true);
				// Closes the Sending popup that commit showed before starting the upload.
				popMsgWindow.dismiss();
				break;
			}
		}
	};

}
