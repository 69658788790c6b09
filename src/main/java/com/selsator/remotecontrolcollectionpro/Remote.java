/*
 * Holds a remote's name, use count and last-use time, and works out its share of the combined use
 * count of a list of remotes.
 */
package com.selsator.remotecontrolcollectionpro;

import java.util.ArrayList;
import java.util.Date;

public class Remote {

	public static final String REMOTE_MEDIA = "media";
	public static final String REMOTE_KEYBOARD = "keyboard";
	public static final String REMOTE_MOUSE = "mouse";
	public static final String REMOTE_SPEECH = "speech";
	public static final String REMOTE_LIVE = "live";
	public static final String REMOTE_SCROLLING = "scrolling";
	public static final String REMOTE_SLIDESHOW = "slideshow";
	public static final String REMOTE_SHORTCUTS = "shortcuts";
	
	public String name;
	public int count;
	public Date lastUsed;
	
	public Remote() {
		count = 0;
		lastUsed = new Date();
	}

	public int getUsagePercent(ArrayList<Remote> allRemotes) {
		int allCounts = 0;
		int percent = 0;
		try {
			for (int i=0; i<allRemotes.size(); i++) {
				allCounts += allRemotes.get(i).count;
			}
			// Integer division truncates: with counts 1 and 2, the first gets 100/3 = 33. A total
			// of zero or a null list throws, is caught, and yields 0.
			percent = Math.round(count*100/allCounts);
		} catch (Exception e) {
			
		}
		
		return percent;
    }
}
