package com.selsator.remotecontrolcollectionpro.wizard.model;

import android.content.Context;

import com.selsator.remotecontrolcollectionpro.GlobalClass;

/**
 * A guide of pages in order; subclasses name the pages in onNewRootPageList, which may read
 * global.
 */
public abstract class AbstractWizardModel {

	protected Context mContext;
	protected GlobalClass global;

	private final PageList mRootPageList;

	public AbstractWizardModel(Context context, GlobalClass global) {
		this.mContext = context;
		this.global = global;
		mRootPageList = onNewRootPageList();
	}

	protected abstract PageList onNewRootPageList();

	public PageList getPages() {
		return mRootPageList;
	}
}
