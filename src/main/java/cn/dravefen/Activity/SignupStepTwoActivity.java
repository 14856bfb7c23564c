/*
 * Collects last name, first name and sex, then forwards them to SignupStepThreeActivity together
 * with the email, password and invitation code received from step one. Listeners keep the two
 * radio buttons mutually exclusive, and the next button checks that both names are filled before
 * starting step three.
 */
package cn.dravefen.Activity;

import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import cn.dravefen.R;

import com.cnzz.mobile.android.sdk.MobileProbe;

public class SignupStepTwoActivity extends BaseActivity{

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
        this.setContentView(R.layout.page_login3_name);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_login1);
	    
	    ImageButton nextImageButton = (ImageButton) this.getWindow().findViewById(R.id.login1_next_imageButton);
	    ImageButton backImageButton = (ImageButton) this.getWindow().findViewById(R.id.login1_back_imageButton);
	    backImageButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Log.d("SignupStepTwo","finish()");
				SignupStepTwoActivity.this.finish();
			}});

	    final RadioButton radioMale = (RadioButton)findViewById(R.id.login3_male_radioButton);
	  
	    final RadioButton radioFemale = (RadioButton)findViewById(R.id.login3_female_radioButton);
	    // Each listener sets the other button to the opposite state. The chain stops after one hop
	    // because setChecked only notifies when the state changes: checking male unchecks female,
	    // whose listener then sets male to true, which it already is.
	    radioMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					radioFemale.setChecked(!radioMale.isChecked());
			}});
	    
	    radioFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				radioMale.setChecked(!radioFemale.isChecked());
		}});
	    
		nextImageButton.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {

				EditText txtname = (EditText)findViewById(R.id.login3_name_editText);
		        EditText txtfirstname = (EditText)findViewById(R.id.login3_firstname_editText);
		        String name = txtname.getText().toString();
		        String firstname = txtfirstname.getText().toString();
		        String sex;
		        // Sex is sent as "1" when male is checked and "2" otherwise, so with neither
		        // button checked the value is "2".
		        if(radioMale.isChecked()==true){
		        	sex="1";
		        }else{
		        	sex="2";
		        }
				// Only an empty string is rejected, last name first; a name made only of spaces
				// passes.
				if(name.equals("")){
					new Builder(SignupStepTwoActivity.this)
		           .setTitle("Warning").setMessage("LastName is empty").show();
				 	return;
				}
				
				if(firstname.equals("")){
					new Builder(SignupStepTwoActivity.this)
		           .setTitle("Warning").setMessage("FirstName is empty").show();
				 	return;
				}
		    	Intent stepThreeIntent = new Intent();   
		    	stepThreeIntent.putExtra("flag", "SignupStepTwoActivity");  
				// Step one's values are copied unchanged under the keys SignupStepThreeActivity
				// reads; a missing extra is passed on as null.
				stepThreeIntent.putExtra("invitcode", getIntent().getStringExtra("invitcode"));
				stepThreeIntent.putExtra("email", getIntent().getStringExtra("email"));
				stepThreeIntent.putExtra("pass", getIntent().getStringExtra("pass"));
				stepThreeIntent.putExtra("name", name);
				stepThreeIntent.putExtra("sex", sex);
				stepThreeIntent.putExtra("firstname", firstname);
		    	stepThreeIntent.setClass(SignupStepTwoActivity.this, SignupStepThreeActivity.class);
		    	SignupStepTwoActivity.this.startActivity(stepThreeIntent);
			}});
    }
	
}
