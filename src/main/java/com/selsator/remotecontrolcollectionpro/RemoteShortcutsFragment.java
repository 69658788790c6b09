/*
 * Sends desktop shortcut commands as UTF-8 text over TCP when one of the shortcut views is
 * clicked. onCreateView inflates the layout, takes the application object that carries the network
 * sender, and sets up the action bar. onClick then matches the clicked view by id and sends
 * "[cmd_short]" followed by the shortcut name through sendTcpFeedback.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;

public class RemoteShortcutsFragment extends Fragment {
	
	private ActionBar actionBar;
    private AdView adView;

	private View myFragmentView;
		
	/**
	 * Application object cast in onCreateView; onClick sends through its network sender.
	 */
	GlobalClass global;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
  	        Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.remote_shortcuts, container, false);
		getActivity().setTitle(R.string.remote_shortcuts);
		
		global = (GlobalClass) getActivity().getApplicationContext();	
		
		global.network.sendUdp(new byte[][] {});
		
		setupActionBar();
        
		return myFragmentView;
	}
	
	
    /**
     * Each view found by id is compared by reference against v, and a click on a view not listed
     * sends nothing. Each send passes the application together with the single encoded command.
     */
    public void onClick(View v) {
	      
		  if (v == getView().findViewById(R.id.shortcut_desktop)) {
			  global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { DataHelper.encodeUTF8("[cmd_short]desktop") });		
		  } else if (v == getView().findViewById(R.id.shortcut_close)) {
			  global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { DataHelper.encodeUTF8("[cmd_short]close") });		
		  } else if (v == getView().findViewById(R.id.shortcut_copy)) {
			  global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { DataHelper.encodeUTF8("[cmd_short]copy") });		
		  } else if (v == getView().findViewById(R.id.shortcut_paste)) {
			  global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { DataHelper.encodeUTF8("[cmd_short]paste") });		
		  } else if (v == getView().findViewById(R.id.shortcut_select_all)) {
			  global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { DataHelper.encodeUTF8("[cmd_short]selectall") });		
		  } else if (v == getView().findViewById(R.id.shortcut_undo)) {
			  global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { DataHelper.encodeUTF8("[cmd_short]undo") });		
		  } else if (v == getView().findViewById(R.id.shortcut_standby)) {
			  global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { DataHelper.encodeUTF8("[cmd_short]standby") });		
		  } else if (v == getView().findViewById(R.id.shortcut_shutdown)) {
			  global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { DataHelper.encodeUTF8("[cmd_short]shutdown") });		
		  }
	}
	
	/**
	 * If the activity has no action bar, the exception is swallowed and actionBar stays null;
	 * nothing else in this class reads it.
	 */
	public void setupActionBar() {
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			
		}
	}


}
