/*
 * Hosts the app's fragments and routes between them: a navigation pane plus a content container,
 * or a single content container, depending on whether the layout has a navigation view. onCreate
 * sets the pane mode, runs one-time app setup, selects the navigation item from the intent or
 * saved state, and schedules delayed network setup. The layout's onClick handlers cast the current
 * content or start fragment and forward the click. loadFragment and resetFragments manage the back
 * stack, and the purchase listener and onActivityResult pass billing results to GlobalClass's
 * purchase helper.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.NetworkHelper;
import com.selsator.remotecontrolcollectionpro.helper.PurchaseHelper;
import com.selsator.remotecontrolcollectionpro.helper.UiHelper;
import com.selsator.remotecontrolcollectionpro.util.IabHelper;
import com.selsator.remotecontrolcollectionpro.util.IabResult;
import com.selsator.remotecontrolcollectionpro.util.Purchase;

public class MainActivity extends FragmentActivity implements View.OnClickListener, NavigationFragment.OnNavigationItemSelectedListener {

	GlobalClass global;
	
	NavigationFragment mNavigationFragment;
    FrameLayout mFragmentContainer;
    /**
     * mContentFragment is the last fragment passed to loadFragment; mStartFragment is the last one
     * created by getHomeFragment, which back and up compare against.
     */
    Fragment mContentFragment, mStartFragment;
    
    /**
     * Saved in onSaveInstanceState and read back by restoreSelection after recreation.
     */
    int mNavigationItemIndex = 0;
    
    Runnable initDelayedRunnable;
    Handler initDelayedHandler;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        
        global = (GlobalClass) getApplicationContext();
        
        mNavigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation);
        mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        
        // Clears any back stack left over before a fragment is chosen below.
        resetFragments();
	    
        View navigationView = findViewById(R.id.navigation);
	    // isMultiPane is read by loadFragment, getHomeFragment, the back and up handlers and
	    // HomeFragment.showAdd, so it has to be set before any of them runs.
	    if (navigationView != null) {
	        //multi pane (large screen)
	        global.isMultiPane = true;
	    } else {
	        // single pane (small screen)
	    	global.isMultiPane = false;
	    }
	    
		// GlobalClass is the application context and outlives this activity, so this guard keeps
		// initApp and the launch event from repeating when the activity is recreated.
		if (!global.isInitialized) {
			global.initApp(MainActivity.this);
			
			if (global.isMultiPane) {
				global.trackEvent("ui_action", "launch", "multi_pane_pro", null);
			} else {
				global.trackEvent("ui_action", "launch", "single_pane_pro", null);
			}
		}
		
		setUpActionBar();
		
		// A recreated activity selects its saved item, a started one the intent's.
		Intent intent = getIntent();
	    if (intent != null && savedInstanceState == null) {
	        mNavigationItemIndex = intent.getIntExtra("navigationItemIndex", 0);
	        onNavigationItemSelected(mNavigationItemIndex);
	    } else {
	    	if (savedInstanceState != null) {
	    		restoreSelection(savedInstanceState);
	    	} else {
	    		// Only reached when there is no intent and no saved state.
	    		loadHomeFragment();
	    	}
	    	
	    }
	    
	    // With no saved servers the setup guide is shown on every launch.
	    if (global.servers.size() == 0) {
	    	global.showSetupGuide();
	    }
	    
	    //async initialization and auto-connect, delayed by 200ms
        initDelayedRunnable = new Runnable() {   
        	
		@Override   
        	public void run(){
        		// The Runnable runs on the main thread after 200 ms, once the first layout pass
        		// has had time to run; onDestroy removes it if the activity is torn down before
        		// then.
        		global.initAppAsync(MainActivity.this);
        		//check if wifi is on, otherwise show wifi-warning
        		if (!NetworkHelper.isConnectedToWiFi(global)) {
    	            UiHelper.showDialog(getString(R.string.dialog_info), getString(R.string.detail_nowifi), MainActivity.this);
    	        } else {
    	        	//check if autoconnect is on
            		if (DataHelper.getSetting("pref_autoconnect", false, global)) {
            			// Auto-connect is off unless the pref_autoconnect setting is true, and it
            			// is tried only when Wi-Fi is connected.
            			global.autoConnectServer(true, false, true, "mouse", MainActivity.this);
                	}
    		
    	        }
        	}
        
        };
        
        initDelayedHandler = new Handler();     
        initDelayedHandler.postDelayed(initDelayedRunnable, 200);
        
	}

	void restoreSelection(Bundle savedInstanceState) {
	    if (savedInstanceState != null) {
	        // A bundle without the key falls back to index 0, the home item.
	        int restoredSelectedIndex = savedInstanceState.getInt("navigationItemIndex", 0);
	        onNavigationItemSelected(restoredSelectedIndex);
	    }
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    // onCreate has already selected the saved item; super restores the window's view state.
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	public void setUpActionBar(){
		ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true); //es wird der halt der eingestellte Text angezeigt
        actionBar.setDisplayHomeAsUpEnabled(true); // es wird ein back Pfeil angezeigt
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// The pref_has_seen_welcome result does not change anything here.
		if (!DataHelper.checkPreference("pref_has_seen_welcome", getApplication())) {
        }
	}
	
	@Override
    public void onStart()
    {
      super.onStart();
      EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    }

    @Override
    public void onStop()
    {
      super.onStop();
      EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }
	
	@Override
    protected void onDestroy() {
		// global.destroy runs last because the calls before it still use global.
		initDelayedHandler.removeCallbacks(initDelayedRunnable);
		// Disconnecting and saving settings happen on every destroy, including rotation, because
		// global outlives the activity.
		global.disconnectServer();
		global.saveSettings();
		global.destroy();
		super.onDestroy();
	}
	
	@Override
    public void onBackPressed() {
        // The start fragment, or home in multi pane, closes the app. With fewer than 3 back-stack
        // entries, back goes home instead of popping.
        if (mContentFragment == mStartFragment || (global.isMultiPane && mContentFragment instanceof HomeFragment)) {
        	finish();
        } else {
        	if (getSupportFragmentManager().getBackStackEntryCount() < 3) {
                loadHomeFragment();
            } else {
            	super.onBackPressed();
            }
        }    	
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the app in multi-pane or on the start fragment; anywhere else it
        // loads home.
        switch (item.getItemId()) {
            case android.R.id.home:
                // take the user back to the home fragment, or close the app
                if (global.isMultiPane || mContentFragment == this.mStartFragment) {
                	finish();
                } else {
                	loadHomeFragment();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onNavigationItemSelected(int position) {
	    mNavigationItemIndex = position;

		// In multi-pane the navigation fragment shows the item itself; in single pane the content
		// container is replaced.
		if (global.isMultiPane) {
			mNavigationFragment.showItemByIndex(mNavigationItemIndex);
        } else {
        	
        	loadFragment(position);
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {		
	    // Lets onCreate select the same item after the activity is recreated.
	    outState.putInt("navigationItemIndex", mNavigationItemIndex);
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		mNavigationFragment.onClick(v);
	}
	
	/**
	 * The handlers below are called from layout onClick attributes; each cast only works while the
	 * matching fragment type is the current content (or start) fragment.
	 */
	public void onHomeClick(View v) {
		HomeFragment home_fragment = (HomeFragment) mContentFragment;
		home_fragment.onClick(v);
	}
	
	//Post Startup Screen
	public void onStartClick(View v) {
		StartFragment start_fragment = (StartFragment) mStartFragment;
		start_fragment.onClick(v);
	}
	
	public void onRemoteClick(View v) {
		RemotesFragment remotes_fragment = (RemotesFragment) mContentFragment;
		remotes_fragment.onClick(v);
	}
	
	public void onServerClick(View v) {
		ServerFragment server_fragment = (ServerFragment) mContentFragment;
		server_fragment.onClick(v);
	}
	
	public void onHelpClick(View v) {
		HelpFragment help_fragment = (HelpFragment) mContentFragment;
		help_fragment.onClick(v);
	}
	
	public void onUpgradeClick(View v) {
		UpgradeFragment upgrade_fragment = (UpgradeFragment) mContentFragment;
		upgrade_fragment.onClick(v);
	}
	
	public void onDetailClick(View v) {
		if (v == findViewById(R.id.detail_commandcount)) {
            UiHelper.showDialog(getString(R.string.dialog_info), getString(R.string.detail_commandcount), this);
        } else if (v == findViewById(R.id.detail_frequently_used)) {
        	UiHelper.showDialog(getString(R.string.dialog_info), getString(R.string.detail_frequently_used), this);
        } else if (v == findViewById(R.id.detail_recent_connections)) {
        	UiHelper.showDialog(getString(R.string.dialog_info), getString(R.string.detail_recent_connections), this);
        }
	}
	
	/**
	 * Positions 1 to 4 set the title and replace the content; position 5 changes nothing; 0 and
	 * unknown positions go home.
	 */
	public void loadFragment(int position) {
	    switch (position) {
	    case 0:
	    	loadHomeFragment();
	        break;
	    case 1:
	    	setTitle(R.string.navigation_remotes);
	    	RemotesFragment remotesFragment = new RemotesFragment();
	        loadFragment(remotesFragment);
	        break;
	    case 2:
	    	setTitle(R.string.navigation_server);
	    	ServerFragment serverFragment = new ServerFragment();
	        loadFragment(serverFragment);
	        break;
	    case 3:
	    	setTitle(R.string.navigation_help);
	    	HelpFragment helpFragment = new HelpFragment();
	        loadFragment(helpFragment);
	        break;
	    case 4:
	    	setTitle(R.string.navigation_upgrade);
	    	UpgradeFragment upgradeFragment = new UpgradeFragment();
	        loadFragment(upgradeFragment);
	        break;
	    case 5:
	        break;
	    default:
	    	loadHomeFragment();
	        break;
	    }    
	}
	
	public void loadFragment(Fragment new_fragment) {
		mContentFragment = new_fragment;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    transaction.replace(R.id.fragment_container, new_fragment);
	    // Only single pane records history, so back in multi-pane never pops content fragments.
	    if (!global.isMultiPane) {
	    	transaction.addToBackStack(null);
	    }
	   	transaction.commit();
	}
	
	public void loadHomeFragment() {
		// Clearing the back stack first means home sits alone on it in single pane, so the next
		// back press finishes the app.
		resetFragments();
		
		loadFragment(getHomeFragment());
    	this.mNavigationItemIndex = 0;
    	setTitle(R.string.app_name);
	}
	
	/**
	 * Creates a new instance on each call and records it as the start fragment: HomeFragment in
	 * multi-pane, StartFragment in single pane.
	 */
	public Fragment getHomeFragment() {
		if (this.global.isMultiPane) {
    		this.mStartFragment = new HomeFragment();
    		return mStartFragment;
    	} else {
    		this.mStartFragment = new StartFragment();
    		return mStartFragment;
    	}
	}
	
	public void resetFragments() {
		try {
		    // popBackStack is asynchronous, so the entry count does not shrink inside the loop,
		    // and one pop is queued for each entry.
		    for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
		        getSupportFragmentManager().popBackStack();
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	}
	
	//             IAB helper stuff 
	// ************************************************** //

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {          
	    Log.d(GlobalClass.TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

	    // The purchase helper gets the result first; only results it does not handle go to the
	    // default handling.
	    if (!global.purchases.purchase_helper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    } else {
	        Log.d(GlobalClass.TAG, "onActivityResult handled by IABUtil.");
	    }
	}
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(GlobalClass.TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A failed purchase or an invalid developer payload shows an error, logs the reason
            // and returns before any purchase flag changes.
            if (result.isFailure()) {
        		UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.f_upgrade_error), MainActivity.this);
        		global.trackEvent("purchase", "purchase_finished", "error: " + result, null);
                return;
            } else if (!global.purchases.verifyDeveloperPayload(purchase)) {
        		UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.f_upgrade_payload_failed), MainActivity.this);
        		global.trackEvent("purchase", "purchase_finished", "payload_invalid", null);
                return;
            }

            Log.d(GlobalClass.TAG, "Purchase successful.");

            // The single-item SKUs set their own flag and license level 3; "pro" sets the pro flag
            // and level 2; an unknown SKU sets no flag but still gets the thanks dialog and the
            // final event.
            if (purchase.getSku().equals("media")) {
            	PurchaseHelper.setPurchasedMedia(true);
            	PurchaseHelper.setAppLicense(3);
            	global.trackEvent("purchase", "purchase_finished", "purchased_media", null);
            } else if (purchase.getSku().equals("slideshow")) {
            	PurchaseHelper.setPurchasedSlideshow(true);
            	PurchaseHelper.setAppLicense(3);
            	global.trackEvent("purchase", "purchase_finished", "purchased_slideshow", null);
            } else if (purchase.getSku().equals("mouse")) {
            	PurchaseHelper.setPurchasedLive(true);
            	PurchaseHelper.setAppLicense(3);
            	global.trackEvent("purchase", "purchase_finished", "purchased_live", null);
            } else if (purchase.getSku().equals("pro")) {
            	PurchaseHelper.setPurchasedPro(true);
            	PurchaseHelper.setAppLicense(2);
            	global.trackEvent("purchase", "purchase_finished", "purchased_pro", null);
            }
            
    		UiHelper.showDialog(getString(R.string.dialog_success), getString(R.string.f_upgrade_thanks), MainActivity.this);
    		// The upgrade screen is refreshed only if it is the current content; with any other
    		// fragment the cast fails and the exception is ignored.
    		try {
    			((UpgradeFragment) mContentFragment).updateInfo();
    		} catch (Exception ex) {}
            // A second, generic event labelled with the raw SKU follows the SKU-specific one.
            global.trackEvent("purchase", "purchase_finished", purchase.getSku(), null);
        }
    };
	
}
