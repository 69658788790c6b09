package com.selsator.remotecontrolcollectionpro.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.selsator.remotecontrolcollectionpro.R;

public class UiHelper {

	// a dialog with an OK button; the context must be able to show a window (an activity)
	public static void showDialog(String title, String message, Context context) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.dialog_ok), null)
				.show();
	}

	public static void showToast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
