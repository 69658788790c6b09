/*
 * Provides a touch pad that sends scroll packets and a set of buttons that send named scroll
 * commands. Press and release on the pad go out over UDP at once. Every move only stores a scroll
 * packet in values, and a Handler loop sends it every refreshinterval milliseconds, keeping only
 * the newest. Button commands travel as UTF-8 text over TCP through sendScrollCommand. onResume
 * measures the screen, chooses the interval and starts the loop, and onPause stops it.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selsator.remotecontrolcollectionpro.helper.DataHelper;

public class RemoteScrollFragment extends Fragment {
	
	private ActionBar actionBar;

	private View myFragmentView;
		
	GlobalClass global;
	
	ImageView touch_main;
		
	/**
	 * Longer and shorter screen sides, set by setScreenDimensions; display_width is the divisor
	 * for every scaled coordinate.
	 */
	int display_width;
	int display_height;
	
	Boolean mousedown = false;
	
	/**
	 * Pending scroll packet from moveEvent; each loop run sends it once and sets it back to null,
	 * so moves within one interval collapse into the last.
	 */
	byte[] values;
	
	int refreshinterval = 20;
	Handler updateHandler = new Handler();
	/**
	 * Sends the pending packet, clears it and reposts itself after refreshinterval until
	 * stopUpdating removes the callback.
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
		myFragmentView = inflater.inflate(R.layout.remote_scroll, container, false);
		getActivity().setTitle(R.string.remote_scroll);
		
		global = (GlobalClass) getActivity().getApplicationContext();	
		
		global.network.sendUdp(new byte[][] {});
		
		touch_main = (ImageView) myFragmentView.findViewById(R.id.touch_main);
		
		setTouchListeners();	
		setupActionBar();	
        
		return myFragmentView;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // Re-measured on each resume so the scaling follows orientation changes.
	    setScreenDimensions();
	    
	    if (DataHelper.getSetting("pref_low_traffic", false, global)) {
	    	refreshinterval = 50;
	    } else {
	    	refreshinterval = 20;
	    }
	    
	    // The first run comes after 50 ms; the interval chosen above applies from then on.
	    startUpdating(50);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopUpdating();
	}
		
    /**
     * Compares v by reference against each button found by id and sends that button's command
     * word; a view matching none sends nothing.
     */
    public void onClick(View v) {	      
		  if (v == getView().findViewById(R.id.btn_scroll_zoom_out)) {
			  sendScrollCommand("zoomout");
		  } else if (v == getView().findViewById(R.id.btn_scroll_zoom_in)) {
		      sendScrollCommand("zoomin");
		  } else if (v == getView().findViewById(R.id.btn_scroll_back)) {
		      sendScrollCommand("back");
		  } else if (v == getView().findViewById(R.id.btn_scroll_forward)) {
		      sendScrollCommand("forward");
		  } else if (v == getView().findViewById(R.id.btn_scroll_up)) {
		      sendScrollCommand("pageup");
		  } else if (v == getView().findViewById(R.id.btn_scroll_down)) {
		      sendScrollCommand("pagedown");
          } else if (v == getView().findViewById(R.id.btn_scroll_cancel)) {
              sendScrollCommand("cancel");
          } else if (v == getView().findViewById(R.id.btn_scroll_refresh)) {
              sendScrollCommand("refresh");
          } else if (v == getView().findViewById(R.id.btn_scroll_fullscreen_exit)) {
              sendScrollCommand("fullexit");
          } else if (v == getView().findViewById(R.id.btn_scroll_fullscreen)) {
              sendScrollCommand("fullscreen");
		  }
	}
	
	/**
	 * A missing action bar makes the call throw, which is swallowed here, leaving actionBar null.
	 */
	public void setupActionBar() {
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			
		}
	}

	public void setTouchListeners() {
		// Returning true claims the gesture from ACTION_DOWN, which is what lets the moves and the
		// final up reach this listener.
		touch_main.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//touch down
					mousedown = true;
					
					byte[] value = new byte[] { -128, 21, 0, getScreenPosition(event.getX(0)), 
							getScreenPosition(event.getY(0)) };
					global.network.sendUdp(new byte[][] { value });
				}  else if (event.getAction() == MotionEvent.ACTION_UP) {
					//touch up
					mousedown = false;
					
					byte[] value = new byte[] { -128, 21, 1, getScreenPosition(event.getX(0)), 
							getScreenPosition(event.getY(0)) };
					global.network.sendUdp(new byte[][] { value });
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					//move cursor
					moveEvent(event);
				}
				return true;
			}

		});	    
	}
	
	/**
	 * Every move, whatever its x, becomes a scroll packet with code 9, 0 in the x slot and the
	 * scaled y.
	 */
	private void moveEvent(MotionEvent event) {
		//scrolling
		values = new byte[] { -128, 21, 9, 0, getScreenPosition(event.getY(0)) };
	}

    /**
     * The command word follows the "[cmd_scroll]" prefix in one UTF-8 packet sent as a single TCP
     * batch.
     */
    public void sendScrollCommand(String command){
        byte[] bytes = DataHelper.encodeUTF8("[cmd_scroll]" + command);
        global.network.sendTcpRetry(2, new byte[][] { bytes } );
  }
	
	/**
	 * Example: display_width 1280 and raw 640 give 127; raw 1280 gives 255, which the cast stores
	 * as -1.
	 */
	private byte getScreenPosition(float raw) {
		int converted = (int) (255 * raw / display_width); //scale up to 0-ff
		return (byte) converted;
	}
	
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
    }
	
	/**
	 * Removing first prevents two loops; the argument only sets the first delay.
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
	
}
