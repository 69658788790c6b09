/*
 * Shows a media remote whose buttons send playback, volume and launch commands to the server with
 * sendTcpFeedback on the application's shared network object. Creating the view announces the
 * remote over UDP, adds a leaderboard ad when ads are allowed and enables the action bar's up
 * arrow. Each resume asks the purchase helper whether the media remote may be used and, if not,
 * opens the upgrade dialog.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.NetworkHelper;
import com.selsator.remotecontrolcollectionpro.helper.PurchaseHelper;

public class RemoteMediaFragment extends android.support.v4.app.Fragment {
		
	private View myFragmentView;
	
	private AdView adView;
	
	GlobalClass global;
	private ActionBar actionBar;
		
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Kept so that showAdd can find the ad container before the view is attached.
		myFragmentView = inflater.inflate(R.layout.remote_media, container, false);
		
            getActivity().setTitle(R.string.remote_media);
            global = (GlobalClass) getActivity().getApplicationContext();
            // notify the server that the media remote is shown
            global.network.sendUdp(new byte[][]{{-128, 14, 20}});
                        
            showAdd();
            setupActionBar();
                        
            return myFragmentView;
            
        }
	
	@Override
    public void onResume() {
        super.onResume();
        // Running the check on every resume, not only on creation, means that returning to this
        // screen asks for an upgrade again while the remote is still locked.
        checkLicense();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
         // adView exists only when showAdd built a banner.
         if (adView != null) { 
        	 adView.destroy();
         }
         super.onDestroy();
    }
	
	/**
	* Button click logic
	* 
	* @param v
	*            : the pressed button
	*/
   public void onClick(View v) {
	   
           // Each button maps to one command array sent along with the application context; a view
           // that matches no button sends nothing.
           if (v == getView().findViewById(R.id.media_prev)) {
                   global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{NetworkHelper.cmd_media_prev});
           } else if (v == getView().findViewById(R.id.media_play)) {
	               global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{NetworkHelper.cmd_media_play});
           } else if (v == getView().findViewById(R.id.media_next)) {
	               global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{NetworkHelper.cmd_media_next});
           } else if (v == getView().findViewById(R.id.media_vol_down)) {
	               global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{NetworkHelper.cmd_media_voldown});
           } else if (v == getView().findViewById(R.id.media_vol_mute)) {
	               global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{NetworkHelper.cmd_media_mute});
           } else if (v == getView().findViewById(R.id.media_vol_up)) {
	               global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{NetworkHelper.cmd_media_volup});
           } else if (v == getView().findViewById(R.id.media_launch_vibes)) {
	        	   // The two site-launch buttons send a '[cmd_process]' string carrying a web
	        	   // address, encoded as UTF-8, rather than a predefined command.
	        	   byte[] cmd = DataHelper.encodeUTF8("[cmd_process]" + "http://music-radio.example/?ref=rcc");
	               global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{cmd});
           } else if (v == getView().findViewById(R.id.media_launch_soundcloud)) {
        	   byte[] cmd = DataHelper.encodeUTF8("[cmd_process]" + "http://soundcloud.com");
	           global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{cmd});
           } else if (v == getView().findViewById(R.id.media_launch_player)) {
        	   // Unlike the two buttons above, the player launch uses a predefined NetworkHelper
        	   // command.
        	   global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][]{NetworkHelper.cmd_media_launch});
           }
   }
	
   public void checkLicense() {
		// The media remote is found by its type name, and the purchase helper decides from that
		// Remote whether it may be used.
		Remote r = global.getRemoteByName(Remote.REMOTE_MEDIA);
		if (!global.purchases.canUseRemote(r)) {
			Intent myIntent = new Intent(getActivity(), DialogUpgrade.class);
			// FLAG_ACTIVITY_NO_HISTORY finishes the dialog once the user leaves it, so Back never
			// returns to it.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        startActivity(myIntent);
		}
	}
	
	/**
	 *  Change ActionBar settings
	 */
	public void setupActionBar() {
		// If the activity has no action bar, the resulting exception is caught and the up arrow is
		// not shown.
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			
		}
    }
	
	public void showAdd() {
		 LinearLayout layoutAd = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
         
         // Unlike the keyboard remote, this screen always uses the leaderboard size and the large
         // ad unit id, whatever the pane mode.
         if (PurchaseHelper.showAds() && layoutAd != null) {
         	Log.d(getTag(), "loading ad");
         	// Create the adView
         	adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, GlobalClass.admobLargeBannerId);
         	// Add the adView to the layout
            layoutAd.addView(adView);
            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest();
            adRequest.setGender(AdRequest.Gender.MALE);
            adView.loadAd(adRequest);
         }
	}
	
}
