/*
 * Shows the grid of remotes for selection. onClick maps each tile to a remote name and hands it,
 * with the activity, to global.showRemote. updateLocked marks the three purchasable remotes as
 * locked or unlocked, using purchases.canUseRemote.
 */
package com.selsator.remotecontrolcollectionpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RemotesFragment extends Fragment {

    GlobalClass global;	

	private View myFragmentView;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	myFragmentView = inflater.inflate(R.layout.remotes, container, false);	       
    	global = (GlobalClass) getActivity().getApplicationContext();         	  
        
        updateLocked();
        return myFragmentView;     
    }    
    
    /**
     * Matches by view identity against views found in the current layout; a view with no match
     * does nothing. The names are the same ones RemotesActivity.showRemoteByName switches on.
     */
    public void onClick(View v) {
    	if(v == getView().findViewById(R.id.remote_mouse)){
    		global.showRemote("mouse", getActivity());
    	}else if(v == getView().findViewById(R.id.remote_keyboard)){
    		global.showRemote("keyboard", getActivity());
    	}else if(v == getView().findViewById(R.id.remote_live)){
    		global.showRemote("live", getActivity());
    	}else if(v == getView().findViewById(R.id.remote_scroll)){
    		global.showRemote("scrolling", getActivity());
    	}else if(v == getView().findViewById(R.id.remote_media)){
    		global.showRemote("media", getActivity());
    	}else if(v == getView().findViewById(R.id.remote_slideshow)){
    		global.showRemote("slideshow", getActivity());
    	}else if(v == getView().findViewById(R.id.remote_speech)){
    		global.showRemote("speech", getActivity());
    	}else if(v == getView().findViewById(R.id.remote_shortcuts)){
    		global.showRemote("shortcuts", getActivity());
    	}
    }
    
    /**
     * Called only from onCreateView, so the icons reflect purchases as they stood when the view
     * was created; the not-secure icon marks a remote that can be used.
     */
    public void updateLocked(){
        ImageView lock = (ImageView) myFragmentView.findViewById(R.id.info_live);
        if(global.purchases.canUseRemote(global.getRemoteByName("live"))){
        	lock.setImageResource(R.drawable.ic_action_not_secure);
        }else{
        	lock.setImageResource(R.drawable.ic_action_secure);
        }
        
        lock = (ImageView) myFragmentView.findViewById(R.id.info_media);
        if(global.purchases.canUseRemote(global.getRemoteByName("media"))){
        	lock.setImageResource(R.drawable.ic_action_not_secure);
        }else{
        	lock.setImageResource(R.drawable.ic_action_secure);
        }
        
        lock = (ImageView) myFragmentView.findViewById(R.id.info_slideshow);
        if(global.purchases.canUseRemote(global.getRemoteByName("slideshow"))){
        	lock.setImageResource(R.drawable.ic_action_not_secure);
        }else{
        	lock.setImageResource(R.drawable.ic_action_secure);
        }
    }
    
}
