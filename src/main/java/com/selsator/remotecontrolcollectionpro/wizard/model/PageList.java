/*
 * An ArrayList of guide pages, filled in argument order by its constructor.
 */
package com.selsator.remotecontrolcollectionpro.wizard.model;

import java.util.ArrayList;

public class PageList extends ArrayList<BranchPage> {

	public PageList(BranchPage... pages) {
		for (BranchPage page : pages) {
			add(page);
		}
	}
}
