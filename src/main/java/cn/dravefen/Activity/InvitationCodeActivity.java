/*
 * Collects an invitation-code application and sends it. onCreate fills the country spinner from
 * LoginActivity.public_countrys, keeps the two sex radio buttons mutually exclusive, and wires the
 * complete button to start CompleteAsyncTask. The task reads the form on a background thread. An
 * empty email or statement is reported through MyHandler, and bIsContinue is cleared. Otherwise it
 * sends email, sex, country and statement with Oauth__apply_code. onPostExecute then shows a
 * failure dialog or the server's message, or, for a code ending in "00035", shows a popup and
 * moves on to SignupStepOneActivity.
 */
package cn.dravefen.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.model.AppMessage;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class InvitationCodeActivity extends BaseActivity {
	PopupWindow popMsgWindow;
	/**
	 * Static flag written in doInBackground and read in onPostExecute; false means validation
	 * failed and a warning has already gone through MyHandler, so no result dialog is shown.
	 */
	private static boolean bIsContinue = true;
	/**
	 * The what values MyHandler switches on; they tell it which empty-field warning to show.
	 */
	private static final int EMAIL_BLANK = 100;
	private static final int MYNOTE_BLANK = 101;  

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
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_login6_invitation);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_login2);
		((TextView) getWindow().findViewById(R.id.login2_title_textView))
				.setText("Invitation");
		final ImageButton backImageButton = (ImageButton) getWindow()
				.findViewById(R.id.login2_back_imageButton);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("InvitationCode", "finish()");
				InvitationCodeActivity.this.finish();
			}
		});

		// Uses the English name of each country. An entry whose read throws is left out and the
		// rest are still listed, so spinner positions need not match public_countrys indexes.
		ArrayList<String> countriesStr = new ArrayList<String>();
		for (int i = 0; i < LoginActivity.public_countrys.size(); i++) {
			try {
				countriesStr.add(LoginActivity.public_countrys.get(i).getCountry_en());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//下拉表
		Spinner countrySpinner = (Spinner) findViewById(R.id.login6_sex_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countriesStr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(adapter);
		
		final RadioButton radioMale = (RadioButton) findViewById(R.id.login6_male_radioButton);
		final RadioButton radioFemale = (RadioButton) findViewById(R.id.login6_female_radioButton);
		// Each button sets the other to its opposite. Checking male sets female false; female's
		// listener then sets male to true, which is already its state, so no further callback
		// fires and there is no loop.
		radioMale.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				radioFemale.setChecked(!radioMale.isChecked());
			}
		});
		radioFemale.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				radioMale.setChecked(!radioFemale.isChecked());
			}
		});
		final ImageButton completeImageButton = (ImageButton) getWindow()
				.findViewById(R.id.login2_complete_imageButton);
		completeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new task starts on every tap, and nothing stops a second tap from running one
				// alongside a task already under way.
				new CompleteAsyncTask().execute((Object[]) null);
			}
		});
	}

	/**
	 * Builds the popup and also stores it in popMsgWindow, which the delayed dismiss in
	 * onPostExecute uses. setAlpha takes 0 to 255, so 5 makes the background almost fully
	 * transparent.
	 */
	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		popMsgWindow = new PopupWindow(cx);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popWindow = layoutInflater.inflate(R.layout.pop_msg, null);
		TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
		// 设置用于显示msg的文字
		msgTextView.setText(msg);
		// 设置popWindow的背景透明度
		popMsgWindow.getBackground().setAlpha(5);
		// 设置popWindow的显示和消失动画
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		// 设置宽度
		popMsgWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置高度
		popMsgWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置好布局，即使把它设置为PopupWindow的内容视图
		popMsgWindow.setContentView(popWindow);

		// 设置popWindow事件外部监听
		popMsgWindow.setOutsideTouchable(true);
		return popMsgWindow;
	}

	class CompleteAsyncTask extends AsyncTask {
		HashMap<String, String> hashparams = new HashMap<String, String>();
		AppMessage appMessage;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Reset on every run, so one failed validation does not block the next tap.
				bIsContinue=true;
				Spinner countrySpinner = (Spinner) findViewById(R.id.login6_sex_spinner);
				RadioButton radioMale = (RadioButton) findViewById(R.id.login6_male_radioButton);
				RadioButton radioFemale = (RadioButton) findViewById(R.id.login6_female_radioButton);
				EditText txtEmail = (EditText) findViewById(R.id.login6_email_editText);
				EditText txtNote = (EditText) findViewById(R.id.login6_statement_editText);
				// "1" only when male is checked; "2" otherwise, including when neither button is
				// checked.
				String sex = "1";
				String country;
				String email, mynote;
				if (radioMale.isChecked()) {
					sex = "1";
				}else{
					sex = "2";
				}
				// If the spinner has no countries, getSelectedItem is null. The
				// NullPointerException is caught below, appMessage stays null and bIsContinue
				// stays true, so the user sees "Applied failed".
				country=countrySpinner.getSelectedItem().toString();
				email=txtEmail.getText().toString();
				mynote=txtNote.getText().toString();
				// Email is checked first, so with both fields empty only the email warning
				// appears. Dialogs go through MyHandler because this code runs off the UI thread.
				if (email.equals("")) {
					MyHandler.sendEmptyMessage(EMAIL_BLANK);
					bIsContinue=false;
				}else if (mynote.equals("")) {
					MyHandler.sendEmptyMessage(MYNOTE_BLANK);
					bIsContinue=false;
				}else{
					appMessage = AppMessage.getTObject(
							EnumRequestAct.Oauth__apply_code, email,
							sex, country, mynote);
				}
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
			// Also true when the request threw, so a null appMessage from an exception ends in the
			// failure dialog rather than in silence.
			if (bIsContinue) {
			if (appMessage == null) {
				new AlertDialog.Builder(InvitationCodeActivity.this)
						.setTitle("Warning").setMessage("Applied failed")
						.show();
			} else if (appMessage.getCode().endsWith("00035")) {
				// A code ending with "00035" is the only case that shows the message as a popup
				// and leaves this screen; any other code shows it in a warning dialog and stays
				// here.
				popMsgWindow = makePopMsgWindow(InvitationCodeActivity.this, appMessage.getMessage());
				popMsgWindow.showAtLocation((View) findViewById(R.id.layout_invitation), Gravity.CENTER, 0, 0);
				
				// The popup is dismissed 2000 ms later on the UI thread. By then this
				// activity has already finished, and any exception from dismiss is only printed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							popMsgWindow.dismiss();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, 2000);

				// CLEAR_TOP removes the activities above an existing SignupStepOneActivity instead
				// of stacking a new copy; the "flag" extra tells that screen which step the user
				// came from.
				Intent signupIntent = new Intent();
				signupIntent.putExtra("flag", "SignupStepFiveActivity");
				signupIntent.setClass(InvitationCodeActivity.this,
						SignupStepOneActivity.class);
				signupIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				InvitationCodeActivity.this.startActivity(signupIntent);
				InvitationCodeActivity.this.finish();
			}else{
				new AlertDialog.Builder(InvitationCodeActivity.this)
				.setTitle("Warning").setMessage(appMessage.getMessage())
				.show();
			}
			}

		}
	}
	
	  /**
	   * Built when the activity is constructed on the UI thread, so its dialogs show on that
	   * thread even when the background task posts to it; what values other than the two constants
	   * are ignored.
	   */
	  Handler MyHandler = new Handler(){         
		  
	        @SuppressLint("ParserError") 
	        @Override  
	        public void handleMessage(Message msg)  
	        {  
	        	 switch(msg.what)  
	             {  
	             case EMAIL_BLANK:
	            	 new AlertDialog.Builder(InvitationCodeActivity.this)
					.setTitle("Warning").setMessage("email is empty")
					.show();
	                     break;  
	             case MYNOTE_BLANK:
	            	 new AlertDialog.Builder(InvitationCodeActivity.this)
						.setTitle("Warning").setMessage("Personal statement is empty")
						.show();
	                     break;  
	             default:  
	                 break;  
	             }  
	         }
	  };
}
