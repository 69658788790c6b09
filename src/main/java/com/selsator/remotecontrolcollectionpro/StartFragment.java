package com.selsator.remotecontrolcollectionpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The single-pane home: a tile for each navigation item, opening what the navigation opens.
 */
public class StartFragment extends NavigationFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.start, container, false);
	}
}
