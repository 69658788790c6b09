/*
 * Turns touches on three image pads into small byte packets for remotely driving a mouse. The main
 * pad reports presses, releases, cursor moves, two-finger gestures and edge scrolling. The two
 * side pads show a pressed state and send their own press and release traffic. Press and release
 * packets go out over UDP at once, but moves are only stored in values, and a Handler loop sends
 * the newest one every refreshinterval milliseconds, dropping older ones. onResume measures the
 * screen, picks the interval and starts the loop, and onPause stops it and closes the keyboard. A
 * button toggles the soft keyboard, and the ad banner is hidden while the keyboard is up.
 */
package com.selsator.remotecontrolcollectionpro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;

public class RemoteMouseFragment extends Fragment {
	
	private ActionBar actionBar;
    private AdView adView;

	/**
	 * Root of the inflated layout; initAd, showAd and hideAd look up the ad container in it, so
	 * they need onCreateView to have run first.
	 */
	private View myFragmentView;
		
	/**
	 * Application object cast in onCreateView; it supplies the network sender, purchase state,
	 * pane mode and ad unit ids used below.
	 */
	GlobalClass global;
	
	ImageView touch_main;
	ImageView touch_left;
	ImageView touch_right;
	
	ImageView btn_keyboard;
	
	/**
	 * Given focus in onCreateView; hideKeyboard passes its window token to the input method
	 * manager.
	 */
	EditText edit_focus;
	
	int display_width_real;
	int display_height_real;
	/**
	 * Longer and shorter screen sides in pixels, set by setScreenDimensions whatever the
	 * orientation; display_width is the divisor in getScreenPosition.
	 */
	int display_width;
	int display_height;
	
	Boolean mousedown = false;
	/**
	 * Set on touch down when the press lands in the right edge strip of touch_main and cleared on
	 * touch up; while true, single-finger moves become scroll packets.
	 */
	Boolean scrolling = false;
	/**
	 * Records whether showKeyboard or hideKeyboard ran last; toggleKeyboard decides by this flag
	 * rather than by asking the input method.
	 */
	Boolean keyboardVisible = false;
	
	/**
	 * Latest pending move packet written by moveEvent; null means nothing new. Each run of
	 * updateValuesTask sends it once and clears it, so several moves within one interval collapse
	 * into the last one.
	 */
	byte[] values;
	
	/**
	 * Delay in milliseconds between loop runs; onResume sets it to 50 when the low-traffic setting
	 * is on, otherwise 20.
	 */
	int refreshinterval = 20;
	Handler updateHandler = new Handler();
	/**
	 * Sends the pending move, clears it and reposts itself, so once started the loop runs until
	 * stopUpdating removes the callback; removing before posting keeps at most one pending copy.
	 */
	private Runnable updateValuesTask = new Runnable() {
		public void run() {
			if (values != null) {
				global.network.sendUdp(new byte[][] { values });
			}
			values = null;
			
			updateHandler.removeCallbacks(updateValuesTask);
			updateHandler.postDelayed(updateValuesTask, refreshinterval);
		}
	};
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
  	        Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.remote_mouse, container, false);
		getActivity().setTitle(R.string.remote_mouse);
		
		global = (GlobalClass) getActivity().getApplicationContext();	
		
		global.network.sendUdp(new byte[][] {});
		
		edit_focus = (EditText) myFragmentView.findViewById(R.id.edit_focus);
		edit_focus.requestFocus();
		
		touch_main = (ImageView) myFragmentView.findViewById(R.id.touch_main);
		touch_left = (ImageView) myFragmentView.findViewById(R.id.touch_left);
		touch_right = (ImageView) myFragmentView.findViewById(R.id.touch_right);
		
		btn_keyboard = (ImageView) myFragmentView.findViewById(R.id.btn_keyboard);
		
		setTouchListeners();	
		setupActionBar();	
        // initAd reads myFragmentView, which must already be assigned above.
        initAd();
        
		return myFragmentView;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Keeps the display awake while this fragment is in front, since the phone is being used
	    // as a touch pad.
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // Re-measured on each resume so the coordinate scaling follows rotation or display changes
	    // made while paused.
	    setScreenDimensions();
	    
	    if (DataHelper.getSetting("pref_low_traffic", false, global)) {
	    	refreshinterval = 50;
	    } else {
	    	refreshinterval = 20;
	    }
	    
	    // The first run comes after 50 ms; every later run uses refreshinterval.
	    startUpdating(50);
	}

	@Override
	public void onPause() {
		super.onPause();
		// With the loop stopped, no move packets go out while paused; a packet left in values is
		// sent by the first run after the next resume.
		stopUpdating();
		hideKeyboard();
	}

    @Override
    public void onDestroy() {
        // adView exists only if initAd created it.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
	
    public void onClick(View v) {
	      
		  if (v == getView().findViewById(R.id.home_server_1)) {
			  
		  }
	  }
	
	/**
	 * If the activity has no action bar, the resulting exception is swallowed and actionBar stays
	 * null.
	 */
	public void setupActionBar() {
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			
		}
	}
	
    public void initAd() {
        LinearLayout layoutAd = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        
        // No banner is built when purchases say ads are off or the layout has no ad container;
        // adView then stays null.
        if (global.purchases.showAds() && layoutAd != null) {
        	Log.d(getTag(), "loading ad");
            // Multi-pane layouts get the wider leaderboard size with the large banner id, all
            // others the standard banner with the small id.
            if (global.isMultiPane) {
                adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, global.admobLargeBannerId);
            } else {
                adView = new AdView(getActivity(), AdSize.BANNER, global.admobSmallBannerId);
            }
            layoutAd.addView(adView);
            AdRequest adRequest = new AdRequest();
            adRequest.setGender(AdRequest.Gender.MALE);
            adView.loadAd(adRequest);
        } 
    }
	
    /**
     * Only changes the container's visibility; the AdView is neither created nor destroyed here.
     */
    public void showAd() {
        LinearLayout layoutAd = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        if (layoutAd != null) {
        	layoutAd.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideAd() {
        LinearLayout layoutAd = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        if (layoutAd != null) {
        	layoutAd.setVisibility(View.GONE);
        }
    }
	
	public void setTouchListeners() {
		// Down, up and the second pointer's down and up are sent immediately as the two-byte
		// prefix, an event code and the scaled coordinates; moves go through moveEvent and the
		// update loop instead.
		touch_main.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//touch down
					mousedown = true;
					// Decided once per gesture from the first touch's x, so a drag that starts in
					// the edge strip keeps scrolling even after it leaves it.
					scrolling = isScroll(event.getX());
					
					byte[] value = new byte[] { -128, 21, 0, getScreenPosition(event.getX(0)), 
							getScreenPosition(event.getY(0)) };
					global.network.sendUdp(new byte[][] { value });
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
					//two fingers down
					byte[] value = new byte[] { -128, 21, 2, getScreenPosition(event.getX(0)), 
							getScreenPosition(event.getY(0)), getScreenPosition(event.getX(1)), 
							getScreenPosition(event.getY(1)) };
					global.network.sendUdp(new byte[][] { value });
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
					//two fingers up
					byte[] value = new byte[] { -128, 21, 3, getScreenPosition(event.getX(0)), 
							getScreenPosition(event.getY(0)), getScreenPosition(event.getX(1)), 
							getScreenPosition(event.getY(1)) };
					global.network.sendUdp(new byte[][] { value });
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					//touch up
					mousedown = false;
					scrolling = false;
					
					byte[] value = new byte[] { -128, 21, 1, getScreenPosition(event.getX(0)), 
							getScreenPosition(event.getY(0)) };
					global.network.sendUdp(new byte[][] { value });
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					//move cursor
					moveEvent(event);
				}
				// Returning true consumes ACTION_DOWN, which Android requires for the later moves
				// and the up of the same gesture to reach this listener.
				return true;
			}

		});
		
		// Sets the pressed state and, on down, calls sendTcpFeedback with no packets; a second
		// finger on this pad sends codes 2 and 3 with only that finger's coordinates, five bytes
		// rather than the main pad's seven.
		touch_left.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//touch down
					touch_left.setPressed(true); 
					global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] {});
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
					//second finger down
					mousedown = true;
					
					byte[] value = new byte[] { -128, 21, 2, getScreenPosition(event.getX(1)), 
							getScreenPosition(event.getY(1)) };
					global.network.sendUdp(new byte[][] { value });
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
					//second finger up
					mousedown = false;
					
					byte[] value = new byte[] { -128, 21, 3, getScreenPosition(event.getX(1)), 
							getScreenPosition(event.getY(1)) };
					global.network.sendUdp(new byte[][] { value });
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					//touch up
					touch_left.setPressed(false); 
					global.network.sendUdp(new byte[][] {});
				} 
				return true;
			}

		});
		
		// Same press and release handling as touch_left, without the second-finger branch.
		touch_right.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//touch down
					touch_right.setPressed(true); 
					global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] {});
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					//touch up
					touch_right.setPressed(false); 
					global.network.sendUdp(new byte[][] {});
				} 
				return true;
			}

		});
		
		btn_keyboard.setOnClickListener(new OnClickListener() {        
	        @Override
	         public void onClick(View v) {
	        	toggleKeyboard();
	         }
	    });
	}
	
	/**
	 * Only stores a packet in values for the update loop; nothing is sent here. Two or more
	 * pointers use the first two; otherwise the scrolling flag picks a scroll packet (code 9, 0 in
	 * place of x, then the scaled y) or a plain move (code 4).
	 */
	private void moveEvent(MotionEvent event) { 
		if (event.getPointerCount() > 1) {
			//two finger move
			values = new byte[] { -128, 21, 4, getScreenPosition(event.getX(0)), 
					getScreenPosition(event.getY(0)), getScreenPosition(event.getX(1)), 
					getScreenPosition(event.getY(1)) };
			
		} else if (scrolling) {
			//scrolling
			values = new byte[] { -128, 21, 9, 0, getScreenPosition(event.getY(0)) };
		} else {
			//mouse move
			values = new byte[] { -128, 21, 4, getScreenPosition(event.getX(0)), 
					getScreenPosition(event.getY(0)) };
		}
	}
	
	/**
	 * Example: with touch_main 1000 px wide, x = 950 gives percent 95 and a scroll, while x = 900
	 * gives exactly 90 and does not. It also writes the scrolling field itself, with the same
	 * value the caller then assigns.
	 */
	private boolean isScroll(float x) {
	    boolean isScroll = false;
	    
	    int percent = (int) (100 * x / touch_main.getWidth());
	    if (percent > 90) {
	        isScroll = true;
	        scrolling = true;
	    } else {
	        scrolling = false;
	    }
	    
	    return isScroll;
	}
	
	/**
	 * Example: a portrait 720 x 1280 display gives display_width 1280 and display_height 720, the
	 * same as in landscape; the _real fields keep the metrics as reported.
	 */
	private void setScreenDimensions() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (metrics.widthPixels > metrics.heightPixels) { 
			display_height = metrics.heightPixels;
			display_width = metrics.widthPixels;
		} else {
			display_width = metrics.heightPixels;
			display_height = metrics.widthPixels;
		}
			
		display_height_real = metrics.heightPixels;
		display_width_real = metrics.widthPixels;
    }
	
	/**
	 * Maps a pixel coordinate onto 0..255 across the longer screen side, then narrows it to a
	 * byte, so results above 127 become negative Java bytes with the same bit pattern. Example:
	 * display_width 1280, raw 640 gives 127 (0x7f); raw 1280 gives 255, stored as -1 (0xff). Both
	 * x and y use this divisor.
	 */
	private byte getScreenPosition(float raw) {
		int converted = (int) (255 * raw / display_width); //scale up to 0-ff
		return (byte) converted;
	}
	
	/**
	 * Removing first keeps a repeated start from running two loops; the argument is only the first
	 * delay, and later runs take refreshinterval.
	 */
	public void startUpdating(int refreshInterval) {
		try {
			updateHandler.removeCallbacks(updateValuesTask);
			updateHandler.postDelayed(updateValuesTask, refreshInterval);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stopUpdating() {
		try {
			updateHandler.removeCallbacks(updateValuesTask);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void toggleKeyboard() {
		if (!keyboardVisible) {
			showKeyboard();
		} else {
			hideKeyboard();
		}
	}
	
	@SuppressLint("NewApi")
	private void showKeyboard() {
		// The home button is disabled while the keyboard is up, and hideKeyboard enables it again.
		actionBar.setHomeButtonEnabled(false);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The ad is hidden only when the manager was obtained, but keyboardVisible is set
			// either way.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
			hideAd();
		}		
		
		keyboardVisible = true;
	}
	
	@SuppressLint("NewApi")
	private void hideKeyboard() {
		actionBar.setHomeButtonEnabled(true);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closing by edit_focus's window token works even if showKeyboard never ran, which lets
		// onPause call this unconditionally.
		imm.hideSoftInputFromWindow(edit_focus.getWindowToken(), 0);
		showAd();
		
		keyboardVisible = false;
	}
}
