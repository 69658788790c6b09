/*
 * Shows the connection-success layout; its OK button starts RemotesActivity and then closes the
 * dialog.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogConnectSuccess extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_connect_success);

	}

	public void onClick(View view) {
	    if (view == findViewById(R.id.btn_dialog_ok)) {
	    	Intent myIntent = new Intent(DialogConnectSuccess.this, RemotesActivity.class); 
			// setFlags replaces any flags already on the intent, leaving FLAG_ACTIVITY_NEW_TASK as
			// the only one.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(myIntent); 
	        finish();
	    }
	}

}
