/*
 * Shows the navigation layout, with one view per remote, and turns a clicked view into its remote
 * name for RemotesActivity to open. It can also clear and set the highlight of these views.
 */
package com.selsator.remotecontrolcollectionpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The list of remotes beside a remote; a click opens that remote in RemotesActivity.
 */
public class RemotesNavigationFragment extends android.support.v4.app.Fragment {

	/**
	 * ITEMS and REMOTES are read by the same index, so the view at ITEMS[i] opens REMOTES[i]. Both
	 * must keep the same order and length.
	 */
	private static final int[] ITEMS = { R.id.navigation_mouse, R.id.navigation_keyboard, R.id.navigation_live,
			R.id.navigation_scroll, R.id.navigation_media, R.id.navigation_slideshow, R.id.navigation_speech,
			R.id.navigation_shortcuts };
	private static final String[] REMOTES = { Remote.REMOTE_MOUSE, Remote.REMOTE_KEYBOARD, Remote.REMOTE_LIVE,
			Remote.REMOTE_SCROLLING, Remote.REMOTE_MEDIA, Remote.REMOTE_SLIDESHOW, Remote.REMOTE_SPEECH,
			Remote.REMOTE_SHORTCUTS };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.remotes_navigation, container, false);
	}

	public void onClick(View v) {
		for (int i = 0; i < ITEMS.length; i++) {
			// getView() is the inflated layout, so this works only after onCreateView.
			if (v == getView().findViewById(ITEMS[i])) {
				((RemotesActivity) getActivity()).showRemoteByName(REMOTES[i]);
			}
		}
	}

	/**
	 * Together with setItemBackground, clearing every item first leaves only one view highlighted.
	 */
	public void resetItemBackgrounds() {
		for (int item : ITEMS) {
			getView().findViewById(item).setBackgroundResource(android.R.color.transparent);
		}
	}

	public void setItemBackground(View v) {
		v.setBackgroundResource(R.color.holo_blue_light);
	}
}
