/*
 * Drives a navigation panel whose items swap the main content. A tapped item is highlighted, and
 * for five of the items MainActivity gets a new title, an item index and a fresh content fragment,
 * while the settings item starts SettingsActivity instead. onClick does the work both for real
 * taps and for showItemByIndex, which turns a stored index back into the matching item view and
 * replays the click. Highlighting relies on resetItemBackgrounds clearing all six items before
 * setItemBackground marks one.
 */
package com.selsator.remotecontrolcollectionpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NavigationFragment extends android.support.v4.app.Fragment {

    private String TAG = "rcc";
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Passing false leaves attaching the inflated view to the fragment framework, as
    	// onCreateView expects.
    	return inflater.inflate(R.layout.navigation, container, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    }
    
    
    
    /**
 	* Click listener for the navigation items
 	* 
 	* @param v : the used view
 	*/
 	public void onClick(View v) {
 		
 		// Clear every highlight before setting the new one so that exactly one item is
 		// highlighted. Reversing the two calls would wipe out the new highlight. Settings opens
 		// its own screen, so the shown item keeps its highlight.
 		if (v != getView().findViewById(R.id.navigation_settings)) {
 			resetItemBackgrounds();
 			setItemBackground(v);
 		}
 		
 		// Items are matched by view identity against this fragment's own layout, so v must be one
 		// of those exact views; any other view is still highlighted above but then falls through
 		// every branch.
 		if (v == getView().findViewById(R.id.navigation_home)) {
 			MainActivity activity =  (MainActivity) getActivity();
 			activity.setTitle(R.string.app_name);
 			// The indexes 0 to 4 set here match the cases in showItemByIndex, so passing a stored
 			// index back there reselects the same item.
 			activity.mNavigationItemIndex = 0;
 			activity.loadFragment(new HomeFragment());
 		} else if (v == getView().findViewById(R.id.navigation_remotes)) {
 			MainActivity activity =  (MainActivity) getActivity();
 			activity.setTitle(R.string.navigation_remotes);
 			activity.mNavigationItemIndex = 1;
 			activity.loadFragment(new RemotesFragment());
 		} else if (v == getView().findViewById(R.id.navigation_server)) {
 			MainActivity activity =  (MainActivity) getActivity();
 			activity.setTitle(R.string.navigation_server);
 			activity.mNavigationItemIndex = 2;
 			activity.loadFragment(new ServerFragment());
 		} else if (v == getView().findViewById(R.id.navigation_help)) {
 			MainActivity activity =  (MainActivity) getActivity();
 			activity.setTitle(R.string.navigation_help);
 			activity.mNavigationItemIndex = 3;
 			activity.loadFragment(new HelpFragment());
 		} else if (v == getView().findViewById(R.id.navigation_upgrade)) {
 			MainActivity activity =  (MainActivity) getActivity();
 			activity.setTitle(R.string.navigation_upgrade);
 			activity.mNavigationItemIndex = 4;
 			activity.loadFragment(new UpgradeFragment());
 		} else if (v == getView().findViewById(R.id.navigation_settings)) {
 			// Settings opens its own activity and leaves the title, mNavigationItemIndex and the
 			// highlight unchanged.
 			Intent myIntent = new Intent(getActivity(), SettingsActivity.class);
 			startActivity(myIntent);
 		}
 	}
 	
 	public void showItemByIndex(int index) {
 		// If the view hierarchy does not exist yet, getView() returns null and the resulting
 		// exception is caught, so the call then does nothing.
 		try {
 			View v = null;
 			// Index 5 selects settings, which opens SettingsActivity rather than loading a
 			// fragment; any value outside 0 to 5, e.g. -1 or 9, falls back to home.
 			switch (index) {
 			case 0:
 				v = getView().findViewById(R.id.navigation_home);
 				break;
 			case 1:
 				v = getView().findViewById(R.id.navigation_remotes);
 				break;
 			case 2:
 				v = getView().findViewById(R.id.navigation_server);
 				break;
 			case 3:
 				v = getView().findViewById(R.id.navigation_help);
 				break;
 			case 4:
 				v = getView().findViewById(R.id.navigation_upgrade);
 				break;
 			case 5:
 				v = getView().findViewById(R.id.navigation_settings);
 				break;
 			default:
 				v = getView().findViewById(R.id.navigation_home);
 				break;
 			}
 			onClick(v);
 		} catch (Exception e) {
 			
 		}
 	}
 	
 	/**
 	 * Every item, settings included, is reset, so a highlight left on any item is cleared.
 	 */
 	public void resetItemBackgrounds() {
 		getView().findViewById(R.id.navigation_home).setBackgroundResource(android.R.color.transparent);
 		getView().findViewById(R.id.navigation_remotes).setBackgroundResource(android.R.color.transparent);
 		getView().findViewById(R.id.navigation_server).setBackgroundResource(android.R.color.transparent);
 		getView().findViewById(R.id.navigation_help).setBackgroundResource(android.R.color.transparent);
 		getView().findViewById(R.id.navigation_upgrade).setBackgroundResource(android.R.color.transparent);
 		getView().findViewById(R.id.navigation_settings).setBackgroundResource(android.R.color.transparent);
 	}
 	
 	public void setItemBackground(View v) {
 		// Only the background resource changes; the fragment keeps no record of which item is
 		// highlighted.
 		v.setBackgroundResource(R.color.holo_blue_light);
 	}
 	
 	public interface OnNavigationItemSelectedListener {
 		public void onNavigationItemSelected(int itemIndex);
 	}

 }
