/*
 * Shows a login form or, when stored preferences say the user is still logged in and has not
 * logged out, logs in straight away without a form. Both paths fill username and passwd and run
 * LoginInitAsyncTask, which saves the credentials, requests a User in the background, then on the
 * UI thread records the login state and either hands the user to the application and opens
 * MainActivity or re-enables the form. The named "dravefenSharedPreferences" store holds
 * USER_NAME, PASSWORD and LOGINSTATE, while the default preferences hold the LOGOUT flag.
 */
package cn.dravefen.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.commen.SharedPreferencesForLogin;
import cn.dravefen.model.Area;
import cn.dravefen.model.Country;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;

/**
 * 登陆界面
 */

public class LoginActivity extends BaseActivity {
	EditText uidText, passText;
	String username, passwd;
	Button signupButton;
	public static Area public_area = new Area();
	public static ArrayList<Country> public_countrys = new ArrayList<Country>();
	ImageButton completeImageButton;
	/**
	 * Progress popup for a manual login; it stays null on the auto-login path, which onPostExecute
	 * checks before dismissing.
	 */
	PopupWindow popMsgWindow;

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

	/**
	 * 进入登录界面，初始化数据；已登录且未注销时直接自动登录
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobileProbe.onCreate(this);
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before any content view is set; only the form
		// branch below then sets the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		SharedPreferencesForLogin spfl = new SharedPreferencesForLogin(this,
				"dravefenSharedPreferences");
		String userNameValue = spfl.getValue("USER_NAME");
		String passwordValue = spfl.getValue("PASSWORD");
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Auto-login needs LOGINSTATE to be exactly "true" and LOGOUT to be missing or "false".
		// After a failed login LOGINSTATE is "false" and LOGOUT "true", so the next launch shows
		// the form. On this path no content view is set and the form fields stay null.
		if (spfl.getValue("LOGINSTATE") != null
				&& spfl.getValue("LOGINSTATE").toString().equals("true")
				&& pref.getString("LOGOUT", "false").equals("false")) {
			username = userNameValue;
			passwd = passwordValue;
			LoginInitAsyncTask tk = new LoginInitAsyncTask();
			tk.execute((Object[]) null);

		} else {
			setContentView(R.layout.page_login);
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_bar_login2);
			completeImageButton = (ImageButton) getWindow().findViewById(
					R.id.login2_complete_imageButton);
			ImageButton backbutton = (ImageButton) getWindow().findViewById(
					R.id.login2_back_imageButton);
			backbutton.setVisibility(View.GONE);
			TextView titleTextView = (TextView) getWindow().findViewById(
					R.id.login2_title_textView);
			titleTextView.setText(R.string.title_app_name);
			uidText = (EditText) findViewById(R.id.uid_login);
			passText = (EditText) findViewById(R.id.pass_login);
			try {

				uidText.setText(userNameValue);
				// After a logout (LOGOUT "true") the stored name is still shown but the password
				// field is left blank.
				if (pref.getString("LOGOUT", "false").equals("true")) {
					passText.setText("");
				} else {
					passText.setText(passwordValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			signupButton = (Button) findViewById(R.id.button_signup_login);
			signupButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent signupIntent = new Intent();
					signupIntent.putExtra("flag", "LoginActivity");
					signupIntent.setClass(LoginActivity.this,
							SignupStepOneActivity.class);
					startActivity(signupIntent);
				}
			});
			completeImageButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The button, both fields and signup are disabled until a result arrives;
					// every failure branch re-enables these same four controls.
					completeImageButton.setClickable(false);
					uidText.setEnabled(false);
					passText.setEnabled(false);
					signupButton.setEnabled(false);
					username = uidText.getText().toString().trim();
					passwd = passText.getText().toString().trim();
					// Input is trimmed first, so a field holding only spaces counts as empty.
					if (username.equals("") || passwd.equals("")) {

						new AlertDialog.Builder(LoginActivity.this)
								.setTitle("Warning")
								.setMessage("Username or Password is empty")
								.show();
						completeImageButton.setClickable(true);
						uidText.setEnabled(true);
						passText.setEnabled(true);
						signupButton.setEnabled(true);
					} else {
						popMsgWindow = makePopMsgWindow(LoginActivity.this,
								"Logging in...");
						popMsgWindow.showAtLocation(
								(View) findViewById(R.id.layout_login), Gravity.CENTER,
								0, 0);
						// This catch only sees exceptions thrown while starting the task; failures
						// inside the request are reported through isLoginSuccess in onPostExecute.
						try {
							LoginInitAsyncTask tk = new LoginInitAsyncTask();
							tk.execute((Object[]) null);
						} catch (Exception e) {
							try {
								popMsgWindow.dismiss();
							} catch (Exception e1) {
							}

							new AlertDialog.Builder(LoginActivity.this)
									.setTitle("Warning")
									.setMessage("Connection is timeout").show();
							completeImageButton.setClickable(true);
							uidText.setEnabled(true);
							passText.setEnabled(true);
							signupButton.setEnabled(true);
						}
					}

				}
			});
		}

	}

	/**
	 * Stores the new popup in popMsgWindow as well as returning it. The background alpha of 5 out
	 * of 255 makes the popup's own background nearly transparent.
	 */
	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		popMsgWindow = new PopupWindow(cx);
		View popWindow = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_msg, null);
		TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
		msgTextView.setText(msg);
		popMsgWindow.getBackground().setAlpha(5);
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		popMsgWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popMsgWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popMsgWindow.setContentView(popWindow);
		popMsgWindow.setOutsideTouchable(false);
		return popMsgWindow;
	}

	/**
	 * user and isLoginSuccess are written in doInBackground and read in onPostExecute, which
	 * AsyncTask runs after it on the UI thread.
	 */
	class LoginInitAsyncTask extends AsyncTask {
		User user;
		boolean isLoginSuccess = true;

		@Override
		@SuppressLint({ "ParserError", "ParserError" })
		protected Object doInBackground(Object... params) {
			try {
				SharedPreferencesForLogin spfl = new SharedPreferencesForLogin(
						LoginActivity.this, "dravefenSharedPreferences");
				// The credentials are saved before the request, so they are kept even when login
				// fails and refill the form next time.
				spfl.putValue("USER_NAME", username);
				spfl.putValue("PASSWORD", passwd);
				user = User.getTObject(EnumRequestAct.Oauth__authorize, "1",
						username, passwd);
				// isLoginSuccess starts true; a null user or any exception in the request turns it
				// false.
				if (user == null) {
					isLoginSuccess = false;
				}
			} catch (Exception e) {
				isLoginSuccess = false;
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
			if (popMsgWindow != null) {
				popMsgWindow.dismiss();
			}
			try {
				SharedPreferencesForLogin spfl = new SharedPreferencesForLogin(
						LoginActivity.this, "dravefenSharedPreferences");
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor editor = pref.edit();
				if (isLoginSuccess==false) {
					// Setting LOGINSTATE to "false" stops the next onCreate from logging in
					// automatically.
					spfl.putValue("LOGINSTATE", "false");
					if (completeImageButton == null) {
						// the auto-login has no form: open the login screen afresh, which shows it
						startActivity(new Intent(LoginActivity.this, LoginActivity.class));
						finish();
						return;
					}
					new AlertDialog.Builder(LoginActivity.this)
							.setTitle("Warning").setMessage("Login failed")
							.show();
					completeImageButton.setClickable(true);
					uidText.setEnabled(true);
					passText.setEnabled(true);
					signupButton.setEnabled(true);

					// Marking LOGOUT "true" makes the next onCreate leave the password field
					// blank.
					editor.putString("LOGOUT", "true");
					editor.commit();
				} else {
					spfl.putValue("LOGINSTATE", "true");
					DraveFenApplication draveFenApplication = ((DraveFenApplication) getApplication());

					// The logged-in User is shared through the application's data map under the
					// key "user".
					draveFenApplication.getData().put("user", user);
					Intent mainIntent = new Intent();
					mainIntent.setClass(LoginActivity.this, MainActivity.class);
					// CLEAR_TOP together with finish() below takes the login screen off the back
					// stack once MainActivity opens.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					editor.putString("LOGOUT", "false");
					editor.commit();
					finish();
				}
			} catch (Exception e) {
				// Reached when a step after the background request throws; it shows the same
				// failure message and re-enables the form controls.
				new AlertDialog.Builder(LoginActivity.this).setTitle("Warning")
						.setMessage("Login failed").show();
				completeImageButton.setClickable(true);
				uidText.setEnabled(true);
				passText.setEnabled(true);
				signupButton.setEnabled(true);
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
}
