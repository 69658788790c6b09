/*
 * Shows a keyboard remote that turns text and key presses into '[cmd_keyboard]'-prefixed UTF-8
 * strings sent over UDP through the application's shared network object. Input arrives three ways:
 * on-screen buttons through onClick, keyboard keys through the key listener, and text edits
 * through the TextWatcher, and all of them end in sendMessage, which also clears the edit field.
 * The live toggle decides whether text is sent on every change or only on Send or Enter. The soft
 * keyboard is shown on resume and hidden on pause, and an ad banner is added only when
 * PurchaseHelper allows ads.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.PurchaseHelper;

public class RemoteKeyboardFragment extends android.support.v4.app.Fragment {
		
	private View myFragmentView;
	
	ImageButton btnSend;
	EditText editText;
	ToggleButton toggleLive;
	
	private AdView adView;
	
	GlobalClass global;
	private ActionBar actionBar;
		
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Stored so that initAd, showAd and hideAd can find the ad container, even before
		// getView() returns this view.
		myFragmentView = inflater.inflate(R.layout.remote_keyboard, container, false);
		
            getActivity().setTitle(R.string.remote_keyboard);
            global = (GlobalClass) getActivity().getApplicationContext();

            // notify the server that the keyboard remote is shown
            global.network.sendUdp(new byte[][]{{-128, 14, 25}});

            editText= (EditText) myFragmentView.findViewById(R.id.edit_focus);
            toggleLive = (ToggleButton) myFragmentView.findViewById(R.id.btn_live);
            btnSend = (ImageButton) myFragmentView.findViewById(R.id.btn_send);

            // Focusing the edit field lets the soft keyboard opened in onResume type into it.
            editText.requestFocus();

            setKeyListeners();
            setupActionBar();
            initAd();
                        
            return myFragmentView;
            
        }
	
	@Override
    public void onResume() {
        super.onResume();
        showKeyboard();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }
    
    @Override
    public void onDestroy() {
         // adView is only created in initAd when ads are shown, so it may still be null here.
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
           
           if (v == getView().findViewById(R.id.btn_send)) {
                    // Empty text is not sent, so tapping Send on an empty field sends nothing.
                    if (editText.length()>0) {
                        sendMessage(editText.getText().toString());
                    }
           } else if (v == getView().findViewById(R.id.btn_live)) {
           	
           	// In live mode every change is already sent by the TextWatcher, so the Send button is
           	// hidden; turning live off shows it again.
           	if (toggleLive.isChecked()) { 
           		btnSend.setVisibility(View.GONE); 
           	} else {
           		btnSend.setVisibility(View.VISIBLE); 
           	}
           	
           } else if (v == getView().findViewById(R.id.btn_ctrl)) {
           	
           	// The toggle's state after the tap decides the message: checked sends '<ctrl>down' and
           	// unchecked sends '<ctrl>up', so successive taps alternate between the two; alt and
           	// shift below work the same way.
           	if (((ToggleButton) v).isChecked()) { 
           		sendMessage("<ctrl>down"); 
           	} else {
           		sendMessage("<ctrl>up"); 
           	}
           	
           } else if (v == getView().findViewById(R.id.btn_alt)) {
           	
           	if (((ToggleButton) v).isChecked()) { 
           		sendMessage("<alt>down"); 
           	} else {
           		sendMessage("<alt>up"); 
           	}
           	
           } else if (v == getView().findViewById(R.id.btn_shift)) {
           	
           	if (((ToggleButton) v).isChecked()) { 
           		sendMessage("<shift>down"); 
           	} else {
           		sendMessage("<shift>up"); 
           	}
           	
           } else if (v == getView().findViewById(R.id.btn_del)) {
           	// Each remaining button sends one fixed tag and keeps no local state.
           	sendMessage("<del>");
           	
           } else if (v == getView().findViewById(R.id.btn_win)) {
           	sendMessage("<win>");
           	
           } else if (v == getView().findViewById(R.id.btn_esc)) {
           	sendMessage("<esc>");
           	
           } else if (v == getView().findViewById(R.id.btn_tab)) {
           	sendMessage("<tab>");
           	
           } else if (v == getView().findViewById(R.id.btn_up)) {
           	sendMessage("<up>");
           	
           } else if (v == getView().findViewById(R.id.btn_down)) {
           	sendMessage("<down>");
           	
           } else if (v == getView().findViewById(R.id.btn_left)) {
           	sendMessage("<left>");
           	
           } else if (v == getView().findViewById(R.id.btn_right)) {
           	sendMessage("<right>");
           	
           } else if (v == getView().findViewById(R.id.btn_return)) {
           	sendMessage("<Enter>");
           	
           } else if (v == getView().findViewById(R.id.btn_back)) {
           	sendMessage("<Back>");
           	
           }
   }
	
	/**
	 * Detect Enter and Delete presses on the keyboard and react to text changes
	 */
	public void setKeyListeners() {
		editText.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View view, int keyCode, KeyEvent event) {
		        // If the event is a key-down event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		          // Perform action on key press
		        	if (editText.length()>0) {
		                sendMessage(editText.getText().toString());
		            }
		        	sendMessage("<Enter>");
		          return true;
		        } else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DEL)) {
		        	// In live mode the field is emptied after each send, so Delete always goes to
		        	// the server as '<Back>'. Otherwise Delete goes to the server only when the
		        	// field is empty; with text present, returning false lets the EditText remove
		        	// a local character.
		        	if (toggleLive.isChecked()) { 
		                sendMessage("<Back>");
		                return true;
		        	} else if (editText.length()==0) { 
		        		sendMessage("<Back>"); 
		        		return true;
		        	}
		        	
		          }
		        return false;
		    }
		});
		
		editText.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		    	
		    	// In live mode the text is sent at once. sendMessage then clears the field, which
		    	// fires this watcher again with empty text, so the second pass only hides Send and
		    	// the loop stops. Typing 'a' thus sends '[cmd_keyboard]a' and leaves the field
		    	// empty.
		    	if (editText.length()>0) {
		    		
		    		if (toggleLive.isChecked()) { 
		                sendMessage(editText.getText().toString());
		            } else {
		            	btnSend.setVisibility(View.VISIBLE); 
		            }
		    		
		    	} else {
		    		btnSend.setVisibility(View.GONE); 
		    	}
		    }
		});
		
	}
	
	public void sendMessage(String message) {
		// Every message, whether text or key tag, shares the '[cmd_keyboard]' prefix and goes out
		// as a single UDP payload.
		byte[] cmd = DataHelper.encodeUTF8("[cmd_keyboard]" + message);
		global.network.sendUdp(new byte[][]{cmd});
		try {
			// Clearing after every send also drops any unsent text when a key or modifier button
			// is pressed; the clear re-triggers the TextWatcher, which then sees empty text.
			editText.setText("");
		} catch (Exception e) {
			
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
	
	/**
	 *  Initialize AdView
	 */
	public void initAd() {
        	LinearLayout layoutAd = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        	
        	// No banner is built when ads are off or the layout has no ad container, which leaves
        	// adView null.
        	if (PurchaseHelper.showAds() && layoutAd != null) {
        		Log.d(getTag(), "loading ad");
        		// Create the adView
        		if (global.isMultiPane) {
        			adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, GlobalClass.admobLargeBannerId);
        		} else {
        			adView = new AdView(getActivity(), AdSize.BANNER, GlobalClass.admobSmallBannerId);
        		}
        		
        		// Add the adView to the layout
        		layoutAd.addView(adView);
        		// Initiate a generic request to load it with an ad
        		AdRequest adRequest = new AdRequest();
        		adRequest.setGender(AdRequest.Gender.MALE);
        		adView.loadAd(adRequest);
        	}
            	
        }
	
	/**
	 * Show AdView
	 */
	public void showAd() {
		// showAd and hideAd only change the container's visibility, so the loaded banner is kept;
		// both skip layouts without an ad container.
		LinearLayout layoutAd = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
		if (layoutAd != null) {
			layoutAd.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hide AdView
	 */
	public void hideAd() {
		LinearLayout layoutAd = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
		if (layoutAd != null) {
			layoutAd.setVisibility(View.GONE);
		}
	}
	
	/**
     * Toggle the software keyboard open
     */
    private void showKeyboard() {
    	InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			// toggleSoftInput flips the current state rather than forcing the keyboard open.
			inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }
    
    /**
     * Close the software keyboard
     */
    private void hideKeyboard(){
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Uses the edit field's window token to close the keyboard that showKeyboard opened.
    	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
		
}
