/*
 * Shows the help screen and handles taps on its cards and buttons. onCreateView inflates the
 * layout and stores the shared GlobalClass; onClick identifies the tapped view by comparing it
 * with views looked up in that layout. It then opens the setup guide, opens a web page from a URL
 * string resource, or starts an email chooser. The email body is prefilled with the app version,
 * device model and Android release.
 */
package com.selsator.remotecontrolcollectionpro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.NetworkHelper;

public class HelpFragment extends Fragment{
	
	/**
	 * Set in onCreateView; onClick depends on it for the setup guide.
	 */
	GlobalClass global;
	
	private View myFragmentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		myFragmentView = inflater.inflate(R.layout.help, container, false);
		// The cast assumes the application object is a GlobalClass.
		global = (GlobalClass) getActivity().getApplicationContext();
		
		return myFragmentView;
	}

	public void onClick(View target){
		
		// Views are compared by identity; getView returns null before onCreateView has run, so the
		// lookups would throw.
		if(target == getView().findViewById(R.id.help_card_setup)){
			global.showSetupGuide();
		}else if(target == getView().findViewById(R.id.help_card_troubleshooting)){
			Log.d(GlobalClass.TAG,"Troubleshooting");
			NetworkHelper.openWebsite(getString(R.string.url_troubleshooting), getActivity());
		}else if(target == getView().findViewById(R.id.help_card_faq)){
			NetworkHelper.openWebsite(getString(R.string.url_faq), getActivity());
		}else if(target == getView().findViewById(R.id.btn_help_feedback)){
			// ACTION_SEND wrapped in a chooser lets the user pick the mail app. The subject and
			// body identify the app version and the device for the reply.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@remote-app.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I'm using " + getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication()) + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and want to give the following feedback:\n\n\n\n");
			startActivity(Intent.createChooser(emailIntent, "Send feedback"));
		}else if(target == getView().findViewById(R.id.btn_help_support)){
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@remote-app.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Support");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I'm using " + getString(R.string.app_name) + " version " + DataHelper.getAppVersion(getActivity().getApplication()) + " on my " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ") and need some support. My Problem is:\n\n\n\n");
			startActivity(Intent.createChooser(emailIntent, "Ask for support"));
		}
		
	}
	
	
	
}
