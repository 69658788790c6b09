/*
 * Shows the upgrade prompt. Both buttons return to MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
 * close the dialog. OK passes navigationItemIndex 4 and cancel passes 1, which decides which
 * navigation item MainActivity receives.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DialogUpgrade extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_upgrade);

	}

	/**
	 * Clicks from any view other than the OK and cancel buttons do nothing.
	 */
	public void onClick(View view) {
	    if (view == findViewById(R.id.btn_dialog_ok)) {
	        Intent myIntent = new Intent(DialogUpgrade.this, MainActivity.class); 
	        myIntent.putExtra("navigationItemIndex", 4);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(myIntent); 
	        finish();
	    } else if (view == findViewById(R.id.btn_dialog_cancel)) {
	        Intent myIntent = new Intent(DialogUpgrade.this, MainActivity.class); 
	        myIntent.putExtra("navigationItemIndex", 1);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(myIntent); 
	        finish();
	    }
	}

}
