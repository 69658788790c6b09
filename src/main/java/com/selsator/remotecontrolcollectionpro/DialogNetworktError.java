/*
 * Reuses the connection-error layout and behaves the same way: back closes only while finish is
 * true, and help opens MainActivity at navigation item 3, clearing activities above it, then
 * closes.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogNetworktError extends Activity {
	/**
	 * Starts true and is overwritten in onCreate by the intent's "finish" extra; false makes the
	 * back button do nothing.
	 */
	boolean finish = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_connect_error);
		
		Intent intent = getIntent();
		if (intent != null) {
			finish = intent.getBooleanExtra("finish", true);
		}

	}

	public void onClick(View view) {
	    if (view == findViewById(R.id.btn_dialog_back)) {
	    	if (finish) {
		        finish();
	    	}
	    } else if (view == findViewById(R.id.btn_dialog_help)) {
	    	Intent myIntent = new Intent(DialogNetworktError.this, MainActivity.class); 
	        myIntent.putExtra("navigationItemIndex", 3);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(myIntent); 
	        finish();
	    }
	}

}
