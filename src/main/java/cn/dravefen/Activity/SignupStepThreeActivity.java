/*
 * Collects birthday, nationality, province and city, registers the account and, on success, logs
 * straight in. The country and area lists come from static fields of LoginActivity filled during
 * step one; the other registration fields come from intent extras passed on by steps one and two.
 * Pressing complete shows a popup, disables the button and starts CompleteAsyncTask. Its
 * onPostExecute either re-enables the button with a warning or starts LoginInitAsyncTask, which
 * saves the credentials, authorizes, stores the user in the application and opens MainActivity.
 * The shared popMsgWindow field always holds the latest popup, and later steps dismiss whatever it
 * holds.
 */
package cn.dravefen.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dravefen.R;
import cn.dravefen.application.DraveFenApplication;
import cn.dravefen.commen.SharedPreferencesForLogin;
import cn.dravefen.model.AppMessage;
import cn.dravefen.model.User;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;

public class SignupStepThreeActivity extends BaseActivity{

	/**
	 * Holds the most recent progress popup. makePopMsgWindow overwrites it, so only the latest
	 * popup can be dismissed through this field.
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobileProbe.onCreate(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.page_login4_birth);
        
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_login2);
        ImageButton backImageButton = (ImageButton) this.getWindow().findViewById(R.id.login2_back_imageButton);
        backImageButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Log.d("SignupStepThree","finish()");
				SignupStepThreeActivity.this.finish();
			}});
		
        // The birthday field is display-only. The date picker listener below keeps it in step with
        // the picker.
        final EditText txtbirth = (EditText) this.findViewById(R.id.login4_birthday_editText);
        txtbirth.setEnabled(false);
        
        final DatePicker datePicker  = (DatePicker) this.findViewById(R.id.login4_birthday_datePicker);
        Calendar calendar  =  Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so one is added for display: a month value of 2 is shown
        // as 3. Parts are not zero-padded, so day 5 appears as "5", not "05".
        txtbirth.setText(new StringBuilder().append(year).append("-").append(monthOfYear+1).append("-").append(dayOfMonth));
        // The picker starts on today's date. On every change the listener rewrites the text in the
        // same year-month-day form.
        datePicker.init(year, monthOfYear, dayOfMonth,
                new OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                    	txtbirth.setText(new StringBuilder().append(year).append("-").append(monthOfYear+1).append("-").append(dayOfMonth));
                    }
                });
        
        // Uses each country's English name. An entry whose lookup throws is logged and left out of
        // the spinner.
        ArrayList<String> countriesStr = new ArrayList<String>();
	    for(int i=0;i<LoginActivity.public_countrys.size();i++){
	    	try{
	    		countriesStr.add(LoginActivity.public_countrys.get(i).getCountry_en());
	    	}catch (Exception  e) {
				e.printStackTrace();
			}
	    }
	    
	    Spinner countrySpinner = (Spinner) findViewById(R.id.login4_nationality_spinner);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countriesStr);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    countrySpinner.setAdapter(adapter);
	    
	    
	    
	    ArrayList<String> provincesStr = new ArrayList<String>();
	    // The province spinner and its listener are set up only when the area tree has a province
	    // list; otherwise the province and city spinners get no adapters here.
	    if(LoginActivity.public_area.getProvinces()!=null){
	    for(int i=0;i<LoginActivity.public_area.getProvinces().size();i++){
	    	try{
	    		provincesStr.add(LoginActivity.public_area.getProvinces().get(i).getName());
	    	}catch (Exception  e) {
				e.printStackTrace();
			}
	    }
	    Spinner provinceSpinner = (Spinner) this.findViewById(R.id.login4_location_spinner);
	    ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provincesStr);
	    provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    provinceSpinner.setAdapter(provinceAdapter);
	   
	    
	    // Spinner positions are used as indices into getProvinces(), which relies on provincesStr
	    // holding one entry per province in the same order. Each selection replaces the city
	    // spinner's adapter with that province's cities.
	    provinceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A null province entry leaves the current city adapter unchanged.
				if (LoginActivity.public_area.getProvinces().get(position)== null) {
					return;
				}
				ArrayList<String> citiesStr = new ArrayList<String>();
				for(int i=0;i<LoginActivity.public_area.getProvinces().get(position).getCitys().size();i++){
			    	try{
			    		citiesStr.add(LoginActivity.public_area.getProvinces().get(position).getCitys().get(i).getName());
			    	}catch (Exception  e) {
						e.printStackTrace();
					}
			    }
			   
			    Spinner scity = (Spinner) findViewById(R.id.login4_city_spinner);
			    ArrayAdapter<String> adapter = new ArrayAdapter<String>(SignupStepThreeActivity.this, android.R.layout.simple_spinner_item, citiesStr);
			    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    scity.setAdapter(adapter); 
	        }

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
	    }); 
	    }
	    
	    ImageButton nextImageButton = (ImageButton) this.getWindow().findViewById(R.id.login2_complete_imageButton);

		nextImageButton.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {	
				// The button stays disabled while registration runs, so a second tap cannot start
				// another request. Every failure path in the two tasks below enables it again.
				popMsgWindow=makePopMsgWindow(SignupStepThreeActivity.this, "Sign up...");
				popMsgWindow.showAtLocation((View) SignupStepThreeActivity.this.findViewById(R.id.layout_login4), Gravity.CENTER, 0, 0);
				nextImageButton.setEnabled(false);
				new CompleteAsyncTask().execute((Object[]) null);	
			}});
    }
	
	/**
	 * Builds a popup from the pop_msg layout showing the given text, stores it in popMsgWindow and
	 * returns it without showing it; callers call showAtLocation themselves. Drawable alpha runs
	 * from 0 to 255, so 5 leaves the background almost fully transparent.
	 */
	private PopupWindow makePopMsgWindow(Context cx,String msg){
		popMsgWindow = new PopupWindow(cx);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		View popWindow = inflater.inflate(R.layout.pop_msg, null);
		TextView msgTextView = (TextView)popWindow.findViewById(R.id.pop_msg);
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
	 * Runs the registration. doInBackground returns "Country", "Province" or "City" when that
	 * field is missing, and null otherwise. The server reply is kept in appMessage, which stays
	 * null if anything throws on the way.
	 */
	class CompleteAsyncTask extends AsyncTask<Object, Void, Object>{
		AppMessage appMessage;
		HashMap<String,String> hashparams = new HashMap<String,String>();
		protected Object doInBackground(Object... params) {
			try {
				Spinner countrySpinner = (Spinner) findViewById(R.id.login4_nationality_spinner);
				Spinner provinceSpinner = (Spinner) findViewById(R.id.login4_location_spinner);
				Spinner citySpinner = (Spinner) findViewById(R.id.login4_city_spinner);
				final EditText txtBirth = (EditText) findViewById(R.id.login4_birthday_editText);
				final DatePicker datePicker  = (DatePicker) findViewById(R.id.login4_birthday_datePicker);
				String year = "" + datePicker.getYear();
				String month = "" + (datePicker.getMonth()+1);
				String day = "" + datePicker.getDayOfMonth();
				String country = countrySpinner.getSelectedItem().toString();
				String province = provinceSpinner.getSelectedItem().toString();
				String city = citySpinner.getSelectedItem().toString();
				String birth = txtBirth.getText().toString();
			
				// Ids start at "0" and lookup failures are swallowed. An id still equal to "0",
				// whether returned by the lookup or left after an exception, makes the task return
				// the field name instead of registering.
				String provinceid = "0";
				try{
					provinceid =LoginActivity.public_area.getProvinces().get(provinceSpinner.getSelectedItemPosition()).getId();
				}catch (Exception  e) {
				}	
				String cityid ="0";
				try{
					cityid=LoginActivity.public_area.getProvinces().get(provinceSpinner.getSelectedItemPosition()).getCitys().get(citySpinner.getSelectedItemPosition()).getId();
				}catch (Exception  e) {
				}
				// Country is checked by its display text, not an id. onPostExecute shows the
				// returned label as, for example, "Province is empty".
				if(country.equals("")){
					return "Country";
			   	}
				if(provinceid.equals("0")){
					return "Province";
			   	}
				if(cityid.equals("0")){
					return "City";
			   	}
				
				// These fields come from the extras set by SignupStepTwoActivity; an absent extra
				// is read as null.
				String invitcode = SignupStepThreeActivity.this.getIntent().getStringExtra("invitcode");
				String sex = SignupStepThreeActivity.this.getIntent().getStringExtra("sex");
				String email = SignupStepThreeActivity.this.getIntent().getStringExtra("email");
				String pass = SignupStepThreeActivity.this.getIntent().getStringExtra("pass");
				String name = SignupStepThreeActivity.this.getIntent().getStringExtra("name");
				String firstname = SignupStepThreeActivity.this.getIntent().getStringExtra("firstname");
				
				// Arguments are positional, so their order must match what AppMessage.getTObject
				// expects for the register request. The password and the country text are each
				// passed twice.
				appMessage = AppMessage.getTObject(EnumRequestAct.Oauth__register,email, pass, pass, invitcode, firstname, name, sex, year, month, day,country,provinceid,cityid,country);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reaching here means either the request ran or an exception was caught; onPostExecute
			// tells these apart by whether appMessage was set.
			return null;
		}
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null result means a request was attempted. No reply shows "Sign up failed", a
			// success code starts the automatic login, and any other reply shows the server's own
			// message.
			if(result==null){
				ImageButton nextImageButton = (ImageButton)SignupStepThreeActivity.this.getWindow().findViewById(R.id.login2_complete_imageButton);
				try{
					popMsgWindow.dismiss();
				}catch (Exception  e) {
				}
				if(appMessage==null){
				new Builder(SignupStepThreeActivity.this)
		            .setTitle("Warning").setMessage("Sign up failed").show();
				nextImageButton.setEnabled(true);
				}else{
		            // a code ending in 00029 means the registration succeeded
		            if(appMessage.getCode().endsWith("00029")){
		            	// The sign-up popup was dismissed above. This new popup replaces it in
		            	// popMsgWindow, and LoginInitAsyncTask dismisses it when the login
		            	// finishes.
		            	popMsgWindow=makePopMsgWindow(SignupStepThreeActivity.this, "Sign up success,Now login Loading...");
		    			popMsgWindow.showAtLocation((View) SignupStepThreeActivity.this.findViewById(R.id.layout_login4), Gravity.CENTER, 0, 0);
		    			new LoginInitAsyncTask().execute((Object[]) null);  
					}else{
				    new Builder(SignupStepThreeActivity.this)
				        .setTitle("Warning").setMessage(appMessage.getMessage()).show();
				    nextImageButton.setEnabled(true);
					}
				}
			}else{
				// Exceptions from dismiss are ignored here, as in the branch above, so the button
				// is still re-enabled and the warning shown.
				try{
					popMsgWindow.dismiss();
				}catch (Exception  e) {
				}
				((ImageButton)SignupStepThreeActivity.this.getWindow().findViewById(R.id.login2_complete_imageButton)).setEnabled(true);
				new Builder(SignupStepThreeActivity.this)
	            .setTitle("Warning").setMessage(result.toString()+" is empty").show();
			}
		}
	}
	
	
	/**
	 * Logs in with the email and password from this screen's intent. isLoginSuccess starts true
	 * and is cleared when authorize returns null or throws. onPostExecute then reads it and user
	 * on the main thread.
	 */
	class LoginInitAsyncTask extends AsyncTask<Object, Void, Object>{
		boolean isLoginSuccess=true;
		User user;
		@SuppressLint({ "ParserError", "ParserError" })
		protected Object doInBackground(Object... arg0) {
			try {
				String email = getIntent().getStringExtra("email");
				String pass = getIntent().getStringExtra("pass");
				// The credentials are stored under USER_NAME and PASSWORD in the
				// dravefenSharedPreferences store before the login attempt, so they stay saved
				// even if the login then fails.
				SharedPreferencesForLogin spfl = new SharedPreferencesForLogin(SignupStepThreeActivity.this,"dravefenSharedPreferences");
				spfl.putValue("USER_NAME", email);
				spfl.putValue("PASSWORD", pass);
				user = User.getTObject(EnumRequestAct.Oauth__authorize, "1", email, pass);
				if (user == null) {
					isLoginSuccess=false;
				}
				
			} catch (JSONException e) {
				isLoginSuccess=false;
			} catch (Exception e) {
				isLoginSuccess=false;
				e.printStackTrace();
			}
			return null;
		}
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Dismisses the popup shown in CompleteAsyncTask's success branch, whatever the login
			// outcome.
			popMsgWindow.dismiss();
			if(!isLoginSuccess){
				ImageButton nextImageButton = (ImageButton)SignupStepThreeActivity.this.getWindow().findViewById(R.id.login2_complete_imageButton);
				nextImageButton.setEnabled(true);
				new Builder(SignupStepThreeActivity.this)
			           .setTitle("Warning").setMessage("Login failed").show();
			}else{
			   // The logged-in user is put under the key "user" in the application-wide data map,
			   // which outlives this activity.
			   DraveFenApplication draveFenApplication=(DraveFenApplication)SignupStepThreeActivity.this.getApplication();
	    	   draveFenApplication.getData().put("user",user);
	    	   
			   Intent mainIntent = new Intent();
	           mainIntent.setClass(SignupStepThreeActivity.this, MainActivity.class);
	           // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in the
	           // task instead of stacking a new copy on top. finish() then closes this screen.
	           mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	           SignupStepThreeActivity.this.startActivity(mainIntent);
	           SignupStepThreeActivity.this.finish();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
}
