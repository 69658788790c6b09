/*
 * Holds one guide page as an immutable value: its title, description and image resource id are
 * fixed by the constructor and only read back through the three getters.
 */
package com.selsator.remotecontrolcollectionpro.wizard.model;

/**
 * One page of a guide: its title, description and image.
 */
public class BranchPage {

	private final String mTitle;
	private final String mDescription;
	private final int mImageResource;

	public BranchPage(AbstractWizardModel model, String title, String description, int imageResource) {
		mTitle = title;
		mDescription = description;
		mImageResource = imageResource;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getImageResource() {
		return mImageResource;
	}
}
