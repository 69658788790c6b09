/*
 * Mirrors a remote screen as a polled image and sends slideshow and pointer commands.
 * requestScreen queues updateScreenRunnable after refreshinterval_screen ms. The runnable sends a
 * UDP screen request and waits through getTcpBitmap on a Handler, whose message clears
 * screen_requested and passes the bitmap to updateScreen, which shows it and calls requestScreen
 * again, closing the loop. screen_active gates both showing and rescheduling: onPause and a drag
 * clear it, while onResume and a touch release set it and restart the loop. Touches go out over
 * UDP as positions scaled to 0..255 of the image view.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.ads.AdView;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.NetworkHelper;

import java.util.Date;

public class RemoteSlideshowFragment extends Fragment {

    GlobalClass global;    
    private ActionBar actionBar;
    private AdView adView;
    /**
     * Measured size of img_screen, refreshed by setScreenDimensions; the touch scaling divides by
     * these.
     */
    int duration = 0;   
    int display_height, display_width;
    int display_height_real, display_width_real;
    
	/**
	 * When false, updateScreen neither draws a frame nor queues the next cycle, so the loop stops
	 * until requestScreen is called with it true again.
	 */
	Boolean screen_active = true;
	// true from a cycle's request until its frame or failure arrives
	Boolean screen_requested = false;
    Handler updateHandler = new Handler();
    int refreshinterval_screen = 50; //ms
    Date last_pointer_update = new Date();
    
    ImageView img_screen;
    Runnable updateScreenRunnable;
	private View myFragmentView;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	myFragmentView = inflater.inflate(R.layout.remote_slideshow, container, false);
    	getActivity().setTitle(R.string.remote_slideshow);
    		       
    	global = (GlobalClass) getActivity().getApplicationContext(); 	
		// Sent once per view creation, before the polling loop starts in onResume.
		global.network.sendUdp(new byte[][] { new byte[] { Byte.MIN_VALUE, 14, 23 } });
				
		// RemotesActivity.loadFragment resets orientation to unspecified before each fragment, so
		// this portrait lock holds only while this remote is shown in single-pane layout.
		if(!global.isMultiPane)
			getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
        img_screen = (ImageView) myFragmentView.findViewById(R.id.img_screen);    
       
        updateScreenRunnable = new Runnable() {
        	@Override
			public void run() {      				
				byte[] cmd = NetworkHelper.cmd_request_screen;	
				global.network.sendUdp(new byte[][] { cmd });		
				// Created inside run, so it binds to the looper running the cycle, the same one as
				// updateHandler, and its handleMessage runs there.
				Handler updateBitmap = new Handler(){
					@Override
					public void handleMessage(Message msg){
						// Cleared before anything else, so the requestScreen that follows, or the
						// one in the catch, can queue the next cycle even when reading the bitmap
						// fails.
						screen_requested = false;
						try{
							Bitmap bmp = msg.getData().getParcelable("bmp");
							updateScreen(bmp);
						}catch(Exception ex){ex.printStackTrace(); requestScreen();}
					}
				};
				global.network.getTcpBitmap(updateBitmap);
			}
		};  
		setTouchListeners();  
		setupActionBar();   
		
		return myFragmentView;
    }
    
	@Override
    public void onResume() {
        super.onResume();
        
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        screen_active = true;
        setScreenDimensions();
        
        // Each resume applies the low-traffic setting as it stands.
        if(DataHelper.getSetting("pref_low_traffic", false, global))refreshinterval_screen = 200;      
        else refreshinterval_screen = 50;
        // Starts the loop; if a cycle is still pending from before the pause, requestScreen adds
        // none.
        requestScreen();
        
        checkLicense();        
        
        getActivity().invalidateOptionsMenu();
      }
	
	@Override
    public void onPause() {
        super.onPause();
        // A cycle already posted still runs and sends its request; only the frame it brings is
        // dropped, and no further cycle is queued.
        screen_active = false;
    }
	
	@Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
		    
	/**
	 * RemotesActivity.onSlideshowClick and forwards here; each button sends its text command over
	 * TCP, and any other view does nothing.
	 */
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.slideshow_prev))
		{
			byte[] cmd = DataHelper.encodeUTF8("[cmd_slide]prev");	
			global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { cmd });	
		} else if (v == getView().findViewById(R.id.slideshow_play))
		{
			byte[] cmd = DataHelper.encodeUTF8("[cmd_slide]pause");	
			global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { cmd });	
		} else if (v == getView().findViewById(R.id.slideshow_next))
		{
			byte[] cmd = DataHelper.encodeUTF8("[cmd_slide]next");	
			global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] { cmd });	
		}			
	}
    
    public void checkLicense(){
        Remote remote = global.getRemoteByName("slideshow");
        if(!global.purchases.canUseRemote(remote)){
            Intent myIntent = new Intent(getActivity(), DialogUpgrade.class);   
            // With FLAG_ACTIVITY_NO_HISTORY the dialog is not kept in the back stack once the user
            // leaves it.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(myIntent);
        }
    }
	
    public void setupActionBar(){
       try{
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
       }catch(Exception ex){}     
    }

    
    interface updateBitmap{
		void updateBitmap(Bitmap bmp);
	}
    
    public void setTouchListeners(){
        img_screen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//clicked				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Re-measured on each press, since the view may have had no size yet when
					// onResume measured it.
					setScreenDimensions();
					// Example: x 1000 on a 1080-pixel view gives 255*1000/1080 = 236.1, narrowed
					// to 236, which travels as the single byte 0xEC (read as -20 by a signed Java
					// byte).
					float x_new = (255 * event.getX()) / display_width;
					float y_new = (255 * event.getY()) / display_height;
					byte x = (byte) x_new;
					byte y = (byte) y_new;
					
					if(x < 0)x = (byte)(256 + x);
					if(y < 0)y = (byte)(256 + y);
			        byte[] cmd = new byte[]{-128, 28, 0, x, y};
					global.network.sendUdp(new byte[][] { cmd });					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					//still pressing
					screen_active = false;
					float x_new = (255 * event.getX()) / display_width;
					float y_new = (255 * event.getY()) / display_height;
					byte x = (byte) x_new;
					byte y = (byte) y_new;
							
					if(x < 0)x = (byte)(256 + x);
					if(y < 0)y = (byte)(256 + y);
					// Sends a move only if more than 20 ms have passed since the last one, so at
					// most about 50 moves a second.
					if(last_pointer_update.getTime() < (new Date().getTime() - 20)){
				        byte[] cmd = new byte[]{-128, 28, 0, x, y};
						global.network.sendUdp(new byte[][] { cmd });
						last_pointer_update = new Date();
					}					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					//released
					screen_active = true;
					requestScreen();
				}
					return true;
				}
		});
    }
    
    private void setScreenDimensions(){
    	DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        // Uses the image view's measured size, not the display's, so coordinates are relative to
        // the shown picture area.
        display_width = img_screen.getMeasuredWidth();
        display_height = img_screen.getMeasuredHeight();
        
        display_height_real = display.heightPixels;
        display_width_real = display.widthPixels;
    }
    
    public void updateScreen(Bitmap bmp){
		if(bmp != null){
			// A null bitmap is skipped, but the loop still continues below.
			if(screen_active)img_screen.setImageDrawable(new BitmapDrawable(getResources(), bmp));
		}
		requestScreen();      	
    }
    
    /**
     * Queues one delayed cycle on updateHandler, so updateScreenRunnable runs on that handler's
     * looper whichever thread calls this. While a cycle is queued or waiting for its frame, a call
     * adds none, so taps and resumes keep a single loop.
     */
    public void requestScreen(){
        try
        {
            if(screen_active && !screen_requested)
            {
                screen_requested = true;
                // create thread
                Thread btnThread = new Thread()
                {
                	@Override
                    public void run()
                    {
                        updateHandler.postDelayed(updateScreenRunnable, refreshinterval_screen);
                    }
                };
                
                btnThread.start();               
            }
        } catch(Exception ex){
        	ex.printStackTrace();
        }    	
    }
    
   
}
