/*
 * Collects an email and a password typed twice, checks them, and forwards them with a fixed
 * invitation code to SignupStepTwoActivity as intent extras. On creation it also starts two
 * background tasks that download the country list and the area tree of provinces and cities into
 * static fields of LoginActivity, which SignupStepThreeActivity later reads to fill its spinners.
 * Nothing waits on these tasks. If a download throws, the exception is printed and the static
 * field keeps its previous value.
 */
package cn.dravefen.Activity;

import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.dravefen.R;
import cn.dravefen.model.Area;
import cn.dravefen.model.Country;
import cn.dravefen.web.EnumRequestAct;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class SignupStepOneActivity extends BaseActivity{
	
	public boolean isEmail(String strEmail) {
		String strPattern = "^[a-zA-Z0-9]([\\w\\.-]*[a-zA-Z0-9])?@[a-zA-Z0-9]([\\w\\.-]*[a-zA-Z0-9])?\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}
	
	@Override
	public void onResume() {
		// Each lifecycle callback reports to MobileProbe before handing on to the superclass.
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
        // The custom title must be requested before setContentView. The title bar layout is then
        // installed with setFeatureInt, which is why the back and next buttons are looked up
        // through the window.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.page_login2_email);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_login1);
        SpinnerSetCountryAsyncTask initcountryTask = new SpinnerSetCountryAsyncTask();
	    initcountryTask.execute((Object[]) null);
	    
	    SpinnerSetCityAsyncTask initcityTask = new SpinnerSetCityAsyncTask();
	    initcityTask.execute((Object[]) null);
	    
	    ImageButton nextImageButton = (ImageButton) this.getWindow().findViewById(R.id.login1_next_imageButton);
	    ImageButton backImageButton = (ImageButton) this.getWindow().findViewById(R.id.login1_back_imageButton);
	    backImageButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Log.d("SignupStepOne","finish()");
				SignupStepOneActivity.this.finish();
			}});
	    
	    Button invitationButton = (Button) findViewById(R.id.login2_invitation_button);
	    invitationButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
		    	Intent invitationIntent = new Intent();
		    	invitationIntent.setClass(SignupStepOneActivity.this, InvitationCodeActivity.class);
		    	SignupStepOneActivity.this.startActivity(invitationIntent);
			}});
	    

		nextImageButton.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				EditText txtemail = (EditText)findViewById(R.id.login2_email_editText);
		        EditText txtpass1 = (EditText)findViewById(R.id.login2_pass_editText);
		        EditText txtpass2 = (EditText)findViewById(R.id.login2_pass2_editText);
		        
		        
		        // This fixed value is always sent as the invitation code. The invitation button
		        // only opens InvitationCodeActivity and cannot change this local.
		        String invitcode = "4c8ea8";
		        String email = txtemail.getText().toString();
		        String pass1 = txtpass1.getText().toString();
		        String pass2 = txtpass2.getText().toString();
		        
				// Checks run in this order and stop at the first failure, which shows one warning
				// dialog and keeps the user on this screen.
				if(email.equals("")){
					new Builder(SignupStepOneActivity.this)
		           .setTitle("Warning").setMessage("Email is empty").show();
				 	return;
				}
				
				if(!SignupStepOneActivity.this.isEmail(email)){
					new Builder(SignupStepOneActivity.this)
		           .setTitle("Warning").setMessage("Email format error").show();
				 	return;
				}
			
				if(pass1.equals("")){
					new Builder(SignupStepOneActivity.this)
		           .setTitle("Warning").setMessage("Password is empty").show();
				 	return;
				}
				
				// A 5-character password such as "abc12" gives 5 < 6 and is rejected; any length
				// of 6 or more passes this check.
				if(pass1.length()<6){
					new Builder(SignupStepOneActivity.this)
		           .setTitle("Warning").setMessage("Password has to be between 6-16 characters").show();
				 	return;
				}
				
				if(pass2.equals("")){
					new Builder(SignupStepOneActivity.this)
		           .setTitle("Warning").setMessage("Please type in the same password").show();
				 	return;
				}
				
				if(!pass1.equals(pass2)){
					new Builder(SignupStepOneActivity.this)
		           .setTitle("Warning").setMessage("Passwords do not match").show();
				 	return;
				}
				
		    	// SignupStepTwoActivity reads back the keys "invitcode", "email" and "pass" and
		    	// copies them on to step three, so renaming a key here needs the same change
		    	// there.
		    	Intent stepTwoIntent = new Intent(); 
		    	stepTwoIntent.putExtra("flag", "SignupStepOneActivity");
		    	stepTwoIntent.putExtra("invitcode", invitcode);
		    	stepTwoIntent.putExtra("email", email);   
		    	stepTwoIntent.putExtra("pass", pass1);   
		    	stepTwoIntent.setClass(SignupStepOneActivity.this, SignupStepTwoActivity.class);
		    	SignupStepOneActivity.this.startActivity(stepTwoIntent);
			}});
    }
	
	class SpinnerSetCityAsyncTask extends AsyncTask{
		protected Object doInBackground(Object... params) {
			try {
				// The province and city spinners in step three come from this tree. If anything
				// throws, the assignment is skipped and LoginActivity.public_area keeps its
				// previous value.
				LoginActivity.public_area = Area.getTObject(EnumRequestAct.Oauth__get_area);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
	
	class SpinnerSetCountryAsyncTask extends AsyncTask{
		protected Object doInBackground(Object... params) {
			try {
				// This list feeds the nationality spinner in step three; on failure
				// LoginActivity.public_countrys is left unchanged.
				LoginActivity.public_countrys = Country.getTObjectArray(EnumRequestAct.Oauth__country);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
		
		
	}
}
