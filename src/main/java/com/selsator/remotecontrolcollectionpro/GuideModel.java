/*
 * Defines the setup guide as four pages in fixed order, each a BranchPage built from a title
 * string, a description string and a drawable. The strings are read through the GlobalClass
 * instance given to the constructor, which AbstractWizardModel exposes as global.
 */
package com.selsator.remotecontrolcollectionpro;

import android.content.Context;

import com.selsator.remotecontrolcollectionpro.wizard.model.AbstractWizardModel;
import com.selsator.remotecontrolcollectionpro.wizard.model.BranchPage;
import com.selsator.remotecontrolcollectionpro.wizard.model.PageList;

public class GuideModel extends AbstractWizardModel {
	
	public GuideModel(Context context, GlobalClass mGlobal) {
		super(context, mGlobal);
	}

    @Override
    protected PageList onNewRootPageList() {
        // A new PageList is built on each call, so the strings are read in the current locale.
        return new PageList(
                new BranchPage(this, global.getString(R.string.guide_1_title), global.getString(R.string.guide_1_description), R.drawable.icon),
                new BranchPage(this, global.getString(R.string.guide_2_title), global.getString(R.string.guide_2_description), R.drawable.guide_server),
                new BranchPage(this, global.getString(R.string.guide_3_title), global.getString(R.string.guide_3_description), R.drawable.guide_install),
                new BranchPage(this, global.getString(R.string.guide_4_title), global.getString(R.string.guide_4_description), R.drawable.guide_ip)
        );
    }
}
