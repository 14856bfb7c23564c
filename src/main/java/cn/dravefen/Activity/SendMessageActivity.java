/*
 * Composes and sends an inbox message, either a new one or a reply, depending on the "flag" intent
 * extra. onCreate reads the recipient, the message id and the title from the intent and prepares
 * the two text fields. The commit button then starts CreateMessageAsyncTask or
 * ReplyMessageAsyncTask. Each task calls InboxMessage.getTObject in the background, then shows a
 * fading popup from makePopMsgWindow on the UI thread and closes the activity 1300 ms later on
 * success. Blank-field warnings go through MyHandler so that their dialogs are built on the main
 * thread.
 */
package cn.dravefen.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.InboxMessage;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import org.json.JSONException;

public class SendMessageActivity extends BaseActivity {

	/**
	 * Message codes for MyHandler. The create task posts one of these instead of sending when a
	 * field is empty.
	 */
	private static final int TITLE_BLANK = 100;
	private static final int CONTENT_BLANK = 101;
	
	EditText contentText;
	EditText titleText;
	/**
	 * Set in onCreate from the "from_uid" extra, so the sender of the message being viewed becomes
	 * the recipient here. Only the create path uses it.
	 */
	String to_uid;
	/**
	 * Set from the "message_id" extra. The reply path sends this id in place of a recipient uid.
	 */
	String message_id;
	/**
	 * Holds the popup most recently built by makePopMsgWindow; each call replaces it.
	 */
	PopupWindow popMsgWindow;
	InputMethodManager imm;
	@SuppressLint("ParserError")
	Handler MyHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case TITLE_BLANK:
				new AlertDialog.Builder(SendMessageActivity.this)
						.setTitle("Warning").setMessage(
								"Title is empty").show();
				break;
			case CONTENT_BLANK:
				new AlertDialog.Builder(SendMessageActivity.this)
						.setTitle("Warning").setMessage(
								"Content is empty").show();
				break;
			}
		}
	};
	/**
	 * This static flag is shared by all instances. The create task's doInBackground resets it to
	 * true and clears it when a field is blank, and onPostExecute reads it to skip the result
	 * popup in those cases.
	 */
	private static boolean bIsContinueSeedMes = true;
	
	public void onResume() {
		MobileProbe.onResume(this);
		super.onResume();
	}

	public void onPause() {
		MobileProbe.onPause(this);
		super.onPause();
	}

	public void onCreate(Bundle bundle) {
		MobileProbe.onCreate(this);
		super.onCreate(bundle);

		// The custom title feature must be requested before setContentView and its layout set
		// afterwards, so that the title bar views can then be found through getWindow().
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_sendmessage);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		TextView titleNameTextView = (TextView) getWindow().findViewById(
				R.id.textView_title_name);
		titleNameTextView.setText(R.string.title_sendmessage);

		ImageView backImageView = (ImageView) getWindow().findViewById(
				R.id.imageView_tilte_icon);
		ImageButton logoutImageButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_logout);
		ImageButton noticeImageButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_notice);
		ImageButton newsfeedButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_newsfeed);
		ImageButton commitButton = (ImageButton) getWindow().findViewById(
				R.id.imageButton_tilte_commit);

		backImageView.setImageResource(R.drawable.title_back);

		// The shared title bar layout carries buttons meant for other screens; only back and
		// commit stay visible here.
		logoutImageButton.setVisibility(View.GONE);
		noticeImageButton.setVisibility(View.GONE);
		newsfeedButton.setVisibility(View.GONE);

		backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("profile", "finish()");
				finish();
			}
		});
		commitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is read again on each click. Any value other than "create" or "reply",
				// including a missing extra, makes the button do nothing.
				String flag = getIntent().getStringExtra("flag");
				if ("create".equals(flag)) {
					CreateMessageAsyncTask createMessageAsyncTask = new CreateMessageAsyncTask();
					createMessageAsyncTask.execute((Object[]) null);
				} else if ("reply".equals(flag)) {
					ReplyMessageAsyncTask replyMessageAsyncTask = new ReplyMessageAsyncTask();
					replyMessageAsyncTask.execute((Object[]) null);
				}
			}
		});
		
		// This is the same view as titleText below; both look up editText_sendMessage_title.
		EditText sendMessageTitleEditText = (EditText)findViewById(R.id.editText_sendMessage_title);
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		contentText = (EditText)findViewById(R.id.editText_sendMessage_content);
		titleText = (EditText)findViewById(R.id.editText_sendMessage_title);
		
		//set title
		String flag = getIntent().getStringExtra("flag");
		// For a reply, the title is fixed to "Reply:" plus the original title and locked, and
		// focus moves to the content field. For example, "Hello" becomes "Reply:Hello".
		if("create".equals(flag)){
			sendMessageTitleEditText.getEditableText().clear();
		}else if("reply".equals(flag)){
			sendMessageTitleEditText.setText("Reply:"+getIntent().getStringExtra("message_title"));
			sendMessageTitleEditText.setEnabled(false);
			contentText.requestFocus();
		}
		// Puts the cursor after the last character, for example at index 11 for "Reply:Hello".
		int title_length = sendMessageTitleEditText.getText().toString().length();
		sendMessageTitleEditText.setSelection(title_length);
		
		String to_uname = getIntent().getStringExtra("from_uname");
		to_uid = getIntent().getStringExtra("from_uid");
		message_id = getIntent().getStringExtra("message_id");

		TextView toUnameTextView = (TextView)findViewById(R.id.textView_sendMessage_to_uname);
		toUnameTextView.setText(to_uname);
	}
	
	/**
	 * Builds the popup but does not show it: a wrap-content window holding msg in the pop_msg
	 * layout, with the fade animation. A background alpha of 5 out of 255 makes the window's own
	 * background almost transparent, and touches outside may dismiss it. Callers show the popup
	 * and schedule its dismissal themselves.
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
		popMsgWindow.setOutsideTouchable(true);
		return popMsgWindow;
	}
	
	/**
	 * Sends a new message to to_uid with the current title and content. inboxMessage stays null
	 * when the request throws or returns null, and onPostExecute reports that as a failure.
	 */
	class CreateMessageAsyncTask extends AsyncTask {

		InboxMessage inboxMessage;
		AppMessage appMessage;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Reset on every run so that an earlier blank-field result does not suppress this
				// send's popup.
				bIsContinueSeedMes  = true;
				// The title is checked before the content, so when both are empty only the title
				// warning appears.
				if(titleText.getText().toString().equals("")){
					MyHandler.sendEmptyMessage(TITLE_BLANK);
					bIsContinueSeedMes  = false;
				}else if(contentText.getText().toString().equals("")){
					MyHandler.sendEmptyMessage(CONTENT_BLANK);
					bIsContinueSeedMes  = false;
				}else{
					// Any exception here is printed and swallowed. That leaves inboxMessage null
					// and the flag true, so the failure popup is shown.
					inboxMessage = InboxMessage.getTObject(
							EnumRequestAct.Message__create,
							to_uid,
							titleText.getText().toString(),
							contentText.getText().toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// False only when a blank-field warning was already sent; in that case nothing further
			// happens.
			if(bIsContinueSeedMes){
				if (inboxMessage == null) {
					// On failure the keyboard is hidden and the content cleared, but the activity
					// stays open. The popup is dismissed after 1200 ms.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
					contentText.getEditableText().clear();
					final PopupWindow popMsgWindow = makePopMsgWindow(getWindow().getContext(),
							"Message send failed");
					popMsgWindow.showAtLocation((View) findViewById(R.id.layout_sendmessage),
							Gravity.CENTER, 0, 0);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							popMsgWindow.dismiss();
						}
					}, 1200);
				} else {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
					contentText.getEditableText().clear();
					final PopupWindow popMsgWindow = makePopMsgWindow(
							getWindow().getContext(), "Message send successed");
					popMsgWindow.showAtLocation(
							(View) findViewById(R.id.layout_sendmessage), Gravity.CENTER,
							0, 0);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							popMsgWindow.dismiss();
						}
					}, 1200);
					// finish runs 100 ms after the popup's 1200 ms dismissal, so the popup closes
					// before the activity does.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 1300);
				}
			}
		}

	}
	
	
	/**
	 * Replies to message_id with the content only; the title field is not sent. No blank check is
	 * made here, so empty content reaches getTObject as an empty string.
	 */
	class ReplyMessageAsyncTask extends AsyncTask {

		InboxMessage inboxMessage;
		AppMessage appMessage;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				inboxMessage = InboxMessage.getTObject(
						EnumRequestAct.Message__reply,
						message_id,
						contentText.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Unlike the create path, a failed reply leaves the typed content in place.
			if (inboxMessage == null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
				final PopupWindow popMsgWindow = makePopMsgWindow(getWindow().getContext(),
						"Message send failed");
				popMsgWindow.showAtLocation((View) findViewById(R.id.layout_sendmessage),
						Gravity.CENTER, 0, 0);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						popMsgWindow.dismiss();
					}
				}, 1200);
			} else {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
				// Tells the detail screen, through its static handler, to reload its data so that
				// the new reply is there once this activity closes.
				InBoxMessageDetailAcitivity.refreshDataHanlder.sendEmptyMessage(0);
				
				contentText.getEditableText().clear();
				final PopupWindow popMsgWindow = makePopMsgWindow(
						getWindow().getContext(), "Message send successed");
				popMsgWindow.showAtLocation(
						(View) findViewById(R.id.layout_sendmessage), Gravity.CENTER,
						0, 0);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						popMsgWindow.dismiss();
					}
				}, 1200);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1300);
			}
		}
	}
}
