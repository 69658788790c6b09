/*
 * Shows the home dashboard: commands sent, the three most-used remotes, the three most recently
 * connected servers, app version, license and IP, plus a banner ad when PurchaseHelper allows ads.
 * onCreateView inflates the layout and adds the ad, and each onResume rebuilds all the figures
 * through updateInfo. The remote_* and server_* fields hold what the last refresh put in each
 * slot. onClick, which the activity forwards to, reads those fields to connect or open a remote,
 * so it relies on updateInfo having run first.
 */
package com.selsator.remotecontrolcollectionpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.PurchaseHelper;

public class HomeFragment extends Fragment {
	
	GlobalClass global;
	private View myFragmentView;
	
    /**
     * Kept so onDestroy can release the ad view; stays null when no ad was loaded.
     */
    private AdView adView;
    
    //references to the displayed remotes and servers
    private Remote remote_first, remote_second, remote_third;
    /**
     * Before the first updateInfo these are null; after it, unfilled slots hold fresh placeholder
     * objects.
     */
    private Server server_first, server_second, server_third;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.home, container, false);
        global = (GlobalClass) getActivity().getApplicationContext();
		showAdd();
		return myFragmentView;
	}
	
	@Override
	public void onResume() {
		// Runs on every return to the foreground, so counts and recent servers reflect changes
		// made on other screens.
		updateInfo();
		super.onResume();
	}
	
	@Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
	
	/**
	 * Matches the clicked view by identity against each slot's view; a click on any other view
	 * does nothing.
	 */
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.home_server_1)) {
			global.connectServer(server_first, true, true, null);
		} else if (v == getView().findViewById(R.id.home_server_2)) {
			global.connectServer(server_second, true, true, null);
		} else if (v == getView().findViewById(R.id.home_server_3)) {
			global.connectServer(server_third, true, true, null);
		} else if (v == getView().findViewById(R.id.frequently_icon_1)) {
			global.showRemote(remote_first, getActivity());
		} else if (v == getView().findViewById(R.id.frequently_icon_2)) {
			global.showRemote(remote_second, getActivity());
		} else if (v == getView().findViewById(R.id.frequently_icon_3)) {
			global.showRemote(remote_third, getActivity());
		}
	}
	
	/**
	 * Reads shared state from GlobalClass (network counters, remote and server lists, purchases)
	 * and writes it into this fragment's views; it needs myFragmentView and global, which
	 * onCreateView sets.
	 */
	public void updateInfo() {
		
		TextView textView = (TextView) myFragmentView.findViewById(R.id.home_command_count);
	    textView.setText(String.valueOf(global.network.commands_sent));
	    
	    updateFrequentlyUsed();
	    updateRecentConnections();
	    
	    textView = (TextView) myFragmentView.findViewById(R.id.home_version);
	    textView.setText(String.valueOf(DataHelper.getAppVersion(getActivity().getApplication())));
	    
	    textView = (TextView) myFragmentView.findViewById(R.id.home_license);
	    textView.setText(String.valueOf(global.purchases.getAppLicenseString(getActivity().getApplication())));
	    
	    textView = (TextView) myFragmentView.findViewById(R.id.home_ip);
	    textView.setText(String.valueOf(global.network.app_ip));
	    
	}
	
	public void updateFrequentlyUsed() {
		
		// Placeholders start at count -1 so any real remote with a count of 0 or more can displace
		// them.
		remote_first = new Remote();
		remote_second = new Remote();
		remote_third = new Remote();
		
		remote_first.count = -1;
		remote_second.count = -1;
		remote_third.count = -1;
		
		//find the most used remotes
		Remote current_remote;
		// Single-pass top three: a remote moves into the first slot it beats, shifting lower slots
		// down. Counts 5, 9, 7 give first=5, then first=9 and second=5, then 7 beats second but
		// not first, so second=7 and third=5. Equal counts do not displace a slot, so on ties the
		// earlier remote in the list wins.
		for (int i = 0; i < global.remotes.size(); i++) {
			current_remote = global.remotes.get(i);
			if (current_remote.count > remote_third.count) {
				if (current_remote.count > remote_second.count) {
					if (current_remote.count > remote_first.count) {
						remote_third = remote_second;
						remote_second = remote_first;
						remote_first = current_remote;
					} else {
						remote_third = remote_second;
						remote_second = current_remote;
					}
				} else {
					remote_third = current_remote;
				}
			}
		}
		
		//update GUI elements for most used remotes
		ImageView imageView = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_1);
		setRemoteDrawable(remote_first, imageView);
		
		TextView textView = (TextView) myFragmentView.findViewById(R.id.frequently_text_1);
	    // The percent comes from the remote's share of usage across global.remotes, worked out by
	    // Remote.getUsagePercent.
	    textView.setText(String.valueOf(remote_first.getUsagePercent(global.remotes) + "%"));
	    
	    imageView = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_2);
		setRemoteDrawable(remote_second, imageView);
		
	    textView = (TextView) myFragmentView.findViewById(R.id.frequently_text_2);
	    textView.setText(String.valueOf(remote_second.getUsagePercent(global.remotes) + "%"));
	    
	    imageView = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_3);
		setRemoteDrawable(remote_third, imageView);
		
	    textView = (TextView) myFragmentView.findViewById(R.id.frequently_text_3);
	    textView.setText(String.valueOf(remote_third.getUsagePercent(global.remotes) + "%"));
		
	}
	
	public void updateRecentConnections() {
		
		// Placeholders at time 0 mean only servers whose last connection is later than 0 can fill
		// a slot.
		server_first = new Server();
		server_second = new Server();
		server_third = new Server();
		
		server_first.lastConnection.setTime(0);
		server_second.lastConnection.setTime(0);
		server_third.lastConnection.setTime(0);
		
		//find the most recently connected servers
		Server current_server;
		// Same top-three insertion as updateFrequentlyUsed, ordered by newest lastConnection; a
		// server with an equal time does not displace one already placed.
		for (int i = 0; i < global.servers.size(); i++) {
			current_server = global.servers.get(i);
			if (current_server.lastConnection.getTime() > server_third.lastConnection.getTime()) {
				if (current_server.lastConnection.getTime() > server_second.lastConnection.getTime()) {
					if (current_server.lastConnection.getTime() > server_first.lastConnection.getTime()) {
						server_third = server_second;
						server_second = server_first;
						server_first = current_server;
					} else {
						server_third = server_second;
						server_second = current_server;
					}
				} else {
					server_third = current_server;
				}
			}
		}
		
		//update GUI elements for recent servers
		TextView textView = (TextView) myFragmentView.findViewById(R.id.home_server_1);
		// When a slot's server has a null name, its row is set to GONE instead of getting a label;
		// a named slot shows its row again.
		if (server_first.name != null) {
			textView.setText(String.valueOf(server_first.name));
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
		
		textView = (TextView) myFragmentView.findViewById(R.id.home_server_2);
		if (server_second.name != null) {
			textView.setText(String.valueOf(server_second.name));
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
		
		textView = (TextView) myFragmentView.findViewById(R.id.home_server_3);
		if (server_third.name != null) {
			textView.setText(String.valueOf(server_third.name));
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
		
		textView = (TextView) myFragmentView.findViewById(R.id.home_server_connected);
		if (global.network.isConnected) {
			textView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
			// when the connection state changes.
			textView.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Maps a remote's name to its icon; a name outside this list leaves the ImageView's current
	 * image unchanged.
	 */
	public void setRemoteDrawable(Remote remote, ImageView image) {
		if (remote.name.equals("mouse")) {
			image.setImageResource(R.drawable.remote_mouse);
		} else if (remote.name.equals("keyboard")) {
			image.setImageResource(R.drawable.remote_keyboard);
		} else if (remote.name.equals("live")) {
			image.setImageResource(R.drawable.remote_live);
		} else if (remote.name.equals("scrolling")) {
			image.setImageResource(R.drawable.remote_scroll);
		} else if (remote.name.equals("media")) {
			image.setImageResource(R.drawable.remote_media);
		} else if (remote.name.equals("slideshow")) {
			image.setImageResource(R.drawable.remote_slideshow);
		} else if (remote.name.equals("speech")) {
			image.setImageResource(R.drawable.remote_speech);
		}  else if (remote.name.equals("shortcuts")) {
			image.setImageResource(R.drawable.remote_shortcuts);
		} 
	}
	
    /**
     * Only adds an ad when ads are enabled and the layout has a layout_ad container; otherwise
     * adView stays null.
     */
    public void showAdd() {
    	
    	LinearLayout adLayout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
    	
    	if (PurchaseHelper.showAds() && adLayout != null) {
        	Log.d(getTag(), "loading ad");
        	// Create the adView
        	if (global.isMultiPane) {
        		// Multi-pane layouts get the wider leaderboard size and its ad unit id; single
        		// pane gets the standard banner.
        		adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD , GlobalClass.admobLargeBannerId);
        	} else {
        		adView = new AdView(getActivity(), AdSize.BANNER, GlobalClass.admobSmallBannerId);
        	}
        	
        	// Add the adView to the layout
        	adLayout.addView(adView);
        	// Initiate a request to load it with an ad
        	AdRequest request = new AdRequest();
            request.setGender(AdRequest.Gender.MALE);
            adView.loadAd(request);
    	}      
        
    }
}
