/*
 * Shows the connection-search layout and finishes when the view passed to onClick is the cancel
 * button; any other view is ignored.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class DialogConnectSearch extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_connect_search);

	}

	public void onClick(View view) {
	    if (view == findViewById(R.id.btn_dialog_cancel)) {
	        finish();
	    }
	}

}
