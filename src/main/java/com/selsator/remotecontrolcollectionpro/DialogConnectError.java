/*
 * Shows the connection-error layout. The back button closes the dialog only while finish is true.
 * The help button reopens MainActivity at navigation item 3 with FLAG_ACTIVITY_CLEAR_TOP and then
 * closes the dialog.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogConnectError extends Activity {
	// whether the back button closes this dialog
	boolean finish = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_connect_error);
		
		Intent intent = getIntent();
		if (intent != null) {
			// A missing "finish" extra keeps the default true, so only an explicit false keeps the
			// back button from closing the dialog.
			finish = intent.getBooleanExtra("finish", true);
		}

	}

	public void onClick(View view) {
	    if (view == findViewById(R.id.btn_dialog_back)) {
	    	if (finish) {
		        finish();
	    	}
	    } else if (view == findViewById(R.id.btn_dialog_help)) {
	    	Intent myIntent = new Intent(DialogConnectError.this, MainActivity.class); 
	        myIntent.putExtra("navigationItemIndex", 3);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(myIntent); 
	        finish();
	    }
	}

}
