/*
 * Hosts the remote screens: a navigation fragment plus one content fragment chosen by name in
 * showRemoteByName. active_remote records the shown remote and drives the options menu, key
 * routing, dispatchKeyEvent and the saved instance state. Button clicks from a remote's layout
 * reach the fragment through the on*Click forwarders, which cast mContentFragment to that remote's
 * type. Hardware keys are turned into network commands that depend on active_remote, such as
 * volume keys changing slides or scrolling pages. Fullscreen state is kept in isFullscreen, and
 * back leaves fullscreen before finishing.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.NetworkHelper;

public class RemotesActivity extends FragmentActivity implements View.OnClickListener{
	GlobalClass global;
	
    /**
     * Set only by enterFullscreen and exitFullscreen; onBackPressed checks it to leave fullscreen
     * instead of finishing.
     */
    boolean isFullscreen = false;
	
	RemotesNavigationFragment mNavigationFragment; 
    FrameLayout mFragmentContainer;
    /**
     * Set in loadFragment before the transaction commits. Each on*Click forwarder casts it to its
     * own fragment type, so a click must come from the layout of the remote currently shown.
     */
    Fragment mContentFragment;
     
    String active_remote;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.remotes_layout);
        
        mNavigationFragment = (RemotesNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation);
        mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        global = (GlobalClass) getApplicationContext();
        
        // isMultiPane lives on the shared GlobalClass and is reset on every create; fragments read
        // it, for example the slideshow locks portrait only when it is false.
        View navigation = findViewById(R.id.multipane);
        if(navigation != null){
        	global.isMultiPane = true;
        } else {
        	global.isMultiPane = false;
        }

        setUpActionBar();

        // A recreated activity shows its saved remote, a started one the intent's. A missing
        // extra falls back to "mouse".
        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null){
        	active_remote = intent.getStringExtra("remote");
        	if(active_remote == null)active_remote = "mouse";
        }else if(savedInstanceState != null){
        	active_remote = savedInstanceState.getString("remote");
        }else{
        	active_remote = "mouse";
        }
        
        // A recreated activity doesn't open the speech dialog again.
        if(savedInstanceState == null || !"speech".equals(active_remote))
        	showRemoteByName(active_remote);        
        
    }
    
    /**
     * Does nothing for a null bundle; otherwise shows the saved remote through the same switch
     * point as onCreate.
     */
    void restoreSelection(Bundle savedInstanceState) {
        if (savedInstanceState != null){
        	active_remote = savedInstanceState.getString("remote");
        	showRemoteByName(active_remote);
        }
    }
   
    /**
     * Single switch point for remotes. active_remote is also read by the options menu and key
     * handling. An unknown name still updates active_remote and the count but leaves the screen
     * unchanged. "speech" opens a dialog activity and keeps the current fragment, its name and
     * its highlight.
     */
    void showRemoteByName(String remote){
    	if(remote != null){
    		if(!remote.equals("speech")){
    			active_remote = remote;  
    			// Runs before the name is matched, so an unknown name clears every highlight
    			// without setting a new one.
    			mNavigationFragment.resetItemBackgrounds();
    		}
        	
        	//update remote count
        	try{
        		// If the lookup throws or yields null, the catch skips the count and the switch
        		// goes on.
        		Remote mRemote = global.getRemoteByName(remote);
        		mRemote.count++;
        	}catch(Exception ex){}
        	
            // Reported for every non-null name, including "speech" and unknown names.
            global.trackEvent("ui_action", "remote", remote, null);
        	
            if(remote.equals("mouse")){     
            	mNavigationFragment.setItemBackground(findViewById(R.id.navigation_mouse));
            	loadFragment(new RemoteMouseFragment());  
            } else if(remote.equals("keyboard")){
            	mNavigationFragment.setItemBackground(findViewById(R.id.navigation_keyboard));            	
            	loadFragment(new RemoteKeyboardFragment());
            } else if(remote.equals("live")){
            	mNavigationFragment.setItemBackground(findViewById(R.id.navigation_live));
            	loadFragment(new RemoteLiveFragment());
            } else if(remote.equals("scrolling")){
            	mNavigationFragment.setItemBackground(findViewById(R.id.navigation_scroll));
            	loadFragment(new RemoteScrollFragment());
            } else if(remote.equals("media")){
            	mNavigationFragment.setItemBackground(findViewById(R.id.navigation_media));
            	loadFragment(new RemoteMediaFragment());
            } else if(remote.equals("slideshow")){     
            	mNavigationFragment.setItemBackground(findViewById(R.id.navigation_slideshow));
            	loadFragment(new RemoteSlideshowFragment());
            } else if(remote.equals("speech")){            	
            	Intent myIntent = new Intent(getBaseContext(), DialogSpeech.class);
    			startActivity(myIntent);
            } else if(remote.equals("shortcuts")){            	
            	mNavigationFragment.setItemBackground(findViewById(R.id.navigation_shortcuts));
            	loadFragment(new RemoteShortcutsFragment());
            }
    	}
    }       
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate has already shown the saved remote; super restores the window's view state.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    public void setUpActionBar(){
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	MenuItem item = menu.findItem(R.id.menu_switch_screen);
    	// onPrepareOptionsMenu runs again after invalidateOptionsMenu, which loadFragment calls on
    	// each switch, so the screen-switch item shows only for the two remotes that display a
    	// screen image.
    	if(active_remote.equals("live") || active_remote.equals("slideshow")){
	        item.setVisible(true);
    	}else{
	    	item.setVisible(false);
    	}
    	return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {      
    	getMenuInflater().inflate(R.menu.menu_remotes, menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
    public void recreateMenu(){
    	invalidateOptionsMenu();
    }
    
    public void showRemotesMenu(Menu menu){  
    	getMenuInflater().inflate(R.menu.menu_remotes, menu);
    }
    
    public void showLiveMenu(Menu menu){   	
    	getMenuInflater().inflate(R.menu.menu_remotes, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	
        // Home closes the activity; remote entries go through showRemoteByName; the screen-switch
        // item sends cmd_request_screen_next over TCP; unknown items go to the default handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_switch_screen:
            	global.network.sendTcpFeedback(getApplication(), new byte[][] { NetworkHelper.cmd_request_screen_next });
            	break;           
            case R.id.menu_remote_mouse:
                showRemoteByName("mouse");               
                break;
                
            case R.id.menu_remote_keyboard:
                showRemoteByName("keyboard");
                break;
                
            case R.id.menu_remote_live:
                showRemoteByName("live");
                break;
                
            case R.id.menu_remote_scroll:
                showRemoteByName("scrolling");
                break;
                
            case R.id.menu_remote_media:
                showRemoteByName("media");
                break;
                
            case R.id.menu_remote_slideshow:
                showRemoteByName("slideshow");
                break;
                
            case R.id.menu_remote_speech:
                showRemoteByName("speech");
                break;
                
            case R.id.menu_remote_shortcuts:
                showRemoteByName("shortcuts");
                break;                
                
            default:
                handled =  super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	EasyTracker.getInstance(getApplicationContext()).activityStart(this);
    	// Runs on every start, so returning to the activity reconnects to the server.
    	global.reconnectServer();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance(getApplicationContext()).activityStop(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back under the same key in onCreate to restore the shown remote.
        outState.putString("remote", active_remote);
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onClick(View v) {
		//navigation was clicked
		mNavigationFragment.onClick(v);
	}
	
	/*
	 * Forward clicks to the currently shown remote fragment
	*/
	public void onMouseClick(View v){  
	   RemoteMouseFragment fragment = ((RemoteMouseFragment) mContentFragment);
	   fragment.onClick(v);		
	}	
	public void onKeyboardClick(View v){  
	   RemoteKeyboardFragment fragment = ((RemoteKeyboardFragment) mContentFragment);
	   fragment.onClick(v);		
	}
	public void onLiveClick(View v){  
	   RemoteLiveFragment fragment = ((RemoteLiveFragment) mContentFragment);
	   fragment.onClick(v);
	}
	public void onScrollClick(View v){  
	   RemoteScrollFragment fragment = ((RemoteScrollFragment) mContentFragment);
	   fragment.onClick(v);
	}
	public void onMediaClick(View v){  
	   RemoteMediaFragment fragment = ((RemoteMediaFragment) mContentFragment);
	   fragment.onClick(v);
	}
	public void onSlideshowClick(View v){  
	   RemoteSlideshowFragment fragment = ((RemoteSlideshowFragment) mContentFragment);
	   fragment.onClick(v);
	}
	public void onShortcutClick(View v){  
	   RemoteShortcutsFragment fragment = ((RemoteShortcutsFragment) mContentFragment);
	   fragment.onClick(v);
	}
	
    //method called when a click to a hardware button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		try{
			// Every key press first moves focus to edit_focus; a missing view or one of another
			// type throws and the catch skips it.
			EditText edit_focus = (EditText) findViewById(R.id.edit_focus);
			edit_focus.requestFocus();
		}catch(Exception ex){}
		
		// Only the first back press acts; repeats fall through to the last branch and to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
			onBackPressed();			
	    }else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			//volume up
			if(active_remote.equals("slideshow")){
				byte[] cmd = DataHelper.encodeUTF8("[cmd_slide]next");	
				global.network.sendTcpFeedback(getApplication(), new byte[][] { cmd });					            	
			}else if(active_remote.equals("media")){
				global.network.sendTcpFeedback(getApplication(), new byte[][] { NetworkHelper.cmd_media_volup });	
			}else if(active_remote.equals("mouse") || active_remote.equals("scrolling")){
				byte[] cmd = DataHelper.encodeUTF8("[cmd_scroll]pageup");	
				global.network.sendTcpFeedback(getApplication(), new byte[][] { cmd });					            	
			}
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){		
			//volume down
			if(active_remote.equals("slideshow")){
				byte[] cmd = DataHelper.encodeUTF8("[cmd_slide]prev");	
				global.network.sendTcpFeedback(getApplication(), new byte[][] { cmd });					            	
			}else if(active_remote.equals("media")){
				global.network.sendTcpFeedback(getApplication(), new byte[][] { NetworkHelper.cmd_media_voldown });	
			}else if(active_remote.equals("mouse") || active_remote.equals("scrolling")){
				byte[] cmd = DataHelper.encodeUTF8("[cmd_scroll]pagedown");	
				global.network.sendTcpFeedback(getApplication(), new byte[][] { cmd });					            	
			}
	    }else{
	    	if(event.getAction() == KeyEvent.ACTION_DOWN){
		    	//general keyboard keys
		    	if(keyCode == KeyEvent.KEYCODE_ENTER){    		
			    	global.network.sendUdp(new byte[][] { DataHelper.encodeUTF8("[cmd_keyboard]<Enter>") });
			    	return handled;
		    	} else if (keyCode == KeyEvent.KEYCODE_DEL){
			    	global.network.sendUdp(new byte[][] { DataHelper.encodeUTF8("[cmd_keyboard]<Back>") });
			    	return handled;
		    	} else {
		    		// getUnicodeChar gives 0 for keys without a character, which sends nothing;
		    		// for example 'a' sends "[cmd_keyboard]a".
		    		char keyCharS = (char) event.getUnicodeChar();
			    	if(keyCharS != 0){
			    		global.network.sendUdp(new byte[][] { DataHelper.encodeUTF8("[cmd_keyboard]" + String.valueOf(keyCharS)) });
			    	}
		    	}  	
	    	}
			// Keys in this branch also get the default handling after any character is sent.
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Up events for keys that onKeyDown acts on are consumed, so the default up handling does
		// not act on them again.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_ENTER)|| (keyCode == KeyEvent.KEYCODE_BACK)){
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // On the keyboard remote, keys use the default dispatch, which offers them to its field
	    // first and passes what the field leaves to onKeyDown/onKeyUp. On the other remotes, down
	    // and up events go straight to this activity's handlers, ahead of any focused view.
	    // Other actions use the default dispatch.
	    if (active_remote.equals("keyboard")){
	        return super.dispatchKeyEvent(event);
	    }else if (event.getAction()==KeyEvent.ACTION_UP){
	        return onKeyUp(event.getKeyCode(), event);
	    }else if (event.getAction()==KeyEvent.ACTION_DOWN){
	        return onKeyDown(event.getKeyCode(), event);
	    }else{
	        return super.dispatchKeyEvent(event);
	    }
	}
	
	@Override
	public void onBackPressed() {
		if(isFullscreen){
			exitFullscreen();
		}else{
	    finish();
		}
	}
	
	public void loadFragment(Fragment fragment){
		// Resets the orientation so a lock set by the previous fragment, such as the slideshow's
		// portrait, does not carry over; the new fragment may set its own. commit is asynchronous,
		// but mContentFragment already points at the new fragment.
		recreateMenu();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		mContentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();     // begin a FragmentTransaction
        transaction.replace(R.id.fragment_container, fragment);                 // replace a Fragment with Frame Layout
        transaction.commit();
	}
	
	public void minimizeNavigation(){
		try{
			// Only the multi-pane layout has a navigation pane to hide; exceptions, such as a
			// fragment without a view, are swallowed.
			if(global.isMultiPane){
			    // hide the fragment
			    mNavigationFragment.getView().setVisibility(View.GONE);
			}
		}catch(Exception ex){}		
	}
	
	public void maximizeNavigation(){
		try{
			if(global.isMultiPane){
			    // show the fragment
			    mNavigationFragment.getView().setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){}		
	}
	
	public void toggleFullscreen(){
		if(isFullscreen){
			exitFullscreen();
		}else{
			enterFullscreen();
		}
	}
	
	public void exitFullscreen(){
		try{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// If the shown fragment is not a RemoteLiveFragment, the cast throws after the flags
			// have changed; the catch logs it and isFullscreen is still cleared.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			((RemoteLiveFragment)mContentFragment).showControls();
		}catch(Exception ex){ex.printStackTrace();}
		
		isFullscreen = false;
	}
	
	public void enterFullscreen(){
		try{		            
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    	// The flags are set before this call, so they stay applied even if it throws;
	    	// isFullscreen becomes true either way.
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		}catch(Exception ex){ex.printStackTrace();}
		
		isFullscreen = true;					
	}
	
}
