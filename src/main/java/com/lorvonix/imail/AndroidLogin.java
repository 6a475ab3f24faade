/*
 * Collects an e-mail address and password, normalizes them, and saves them to the default shared
 * preferences. If the address matches none of the recognized domain substrings, a dialog appears.
 * That dialog either cancels or tags the address with "/arubak" and saves it anyway. Saving stores
 * the current account under "user" and appends it to the "account" list, then calls
 * HellowebviewActivity.loadUrls and finishes. The cancel button ends the same way without saving,
 * and the system back key does nothing on this screen.
 */
package com.lorvonix.imail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

@SuppressLint("DefaultLocale")
public class AndroidLogin extends Activity implements View.OnClickListener {

	/**
	 * Both buttons use this activity as their listener, and onClick tells them apart by reference.
	 */
	Button ok,back;
	TextView result;
	String username,password;
	/**
	 * Set to 1 when the address contains a recognized domain substring; while it is 0, the warning
	 * dialog is shown instead of saving.
	 */
	int okmail=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);



		ok = (Button) findViewById(R.id.btn_login);

		ok.setOnClickListener(this);

		back = (Button) findViewById(R.id.btn_annulla);

		back.setOnClickListener(this);




	}



	public void postLoginData() {



		EditText uname = (EditText) findViewById(R.id.txt_username); 



		username = uname.getText().toString();



		EditText pword = (EditText) findViewById(R.id.txt_password);



		password = pword.getText().toString();
        // Commas and slashes act as separators in the stored strings, so they are removed from the
        // address; lower-casing makes the domain checks below case-insensitive.
        username=username.replace(",", "").replace("/", "").toLowerCase();
		// The password keeps every character: a comma becomes ¹ and a slash becomes ², and
		// BackgroundConnectionService reverses both before logging in.
		password=password.replace(",", "¹").replace("/", "²");
		
		// If the address has no '@' or the password is empty, the click does nothing.
		if((username.contains("@")) && (!password.contentEquals(""))) {
			if((username.contains("@libero")) || (username.contains("@inwind")) || (username.contains("@blu")) || (username.contains("@tiscali")) || (username.contains("@alice")) || (username.contains("@tin")) || (username.contains("@virgilio"))) {okmail=1;}
			if(okmail==0) {
			AlertDialog.Builder miaAlert = new AlertDialog.Builder(this);  

		    miaAlert.setTitle("Attenzione");  

		    // The substring from the '@' onward shows just the domain, e.g. "@example.org".
		    miaAlert.setMessage("Gli Account "+ username.substring(username.indexOf("@")) +" non sono ancora utilizzabili! A breve saranno compatibili con l'app.");  

		    miaAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
		      public final void onClick(DialogInterface dialog, int which) {  
		        dialog.dismiss();  
		      }  
		    });  
		    miaAlert.setNegativeButton("E'un account Aruba", new DialogInterface.OnClickListener() {  
			      public final void onClick(DialogInterface dialog, int which) {  
			    	  // The "/arubak" suffix makes the stored value split into three fields, and
			    	  // it selects the POP3 branch in BackgroundConnectionService, which derives
			    	  // the server name from the domain.
			    	  username=username+"/arubak";
			    	  procedi(username, password);
			        dialog.dismiss();  
			      }  
			    });  
		    AlertDialog alert = miaAlert.create();  

		    alert.show();
			}	else	{procedi(username, password);}



		}
	}	

	public void procedi(String username,String password)	{
    SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = app_preferences.edit();
    // Stored as "name@host/pw"; the matching "account" entry is "name@host/pw,", and it is
    // appended only when that exact text is not already in the list.
    editor.putString("user", username+"/"+password);
    if(!app_preferences.getString("account", "").contains(username+"/"+password+",")) {editor.putString("account", app_preferences.getString("account", "")+username+"/"+password+",");}
    // commit writes the edits synchronously before the screen hands off and closes.
    editor.commit();
	   HellowebviewActivity.loadUrls("http://login/");    
	   finish();

	}

	public void onClick(View v) {

		if (v == ok) {

			postLoginData();
		}


		if (v == back)    {
			  HellowebviewActivity.loadUrls("http://login/"); 
			finish();


		}



	}
	
	 @Override
	    public void onBackPressed()
	    { //disable
	        // Prevents the back button from working on this activity
	    }

	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // BACK presses return false without reaching the superclass; all other keys keep their
	        // default handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            return false;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
}
