/*
 * Drives Robolectric through the app's start. After MainActivity's setup it advances the main
 * looper clock so posted work runs. It then captures the activity and any dialog still showing.
 * Next it drains the application's queue of started intents, building each into an activity and
 * capturing it. Every capture goes through show, which prints visible texts depth-first and
 * renders the decor view into a numbered PNG.
 */
package com.selsator.remotecontrolcollectionpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on its host here: launches MainActivity as a phone's launcher would, lets its
 * delayed start run, creates each activity the app starts, prints each screen's texts and writes a
 * screenshot of each window to target/screens/. Not a test: run it with
 * mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/**
	 * Running number put in front of each screenshot name; shared by every show call, so the files
	 * sort in capture order.
	 */
	int count = 0;

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Moves the paused main looper's clock on by 500 ms so work MainActivity posted with a
		// delay runs before capture; idle() alone would only run tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		show(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only one still showing is captured.
		if (dialog != null && dialog.isShowing()) {
			show("dialog over " + activity.getClass().getSimpleName(), dialog.getWindow().getDecorView());
		}
		Intent started;
		// getNextStartedActivity removes each intent it returns, and a built activity may start
		// more, so the loop follows a chain of starts until the queue is empty.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			Activity next = Robolectric.buildActivity(type, started).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			show(next);
		}
	}

	void show(Activity activity) throws Exception {
		show(activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")", activity.getWindow().getDecorView());
	}

	void show(String name, View decor) throws Exception {
		System.out.println("== " + name);
		printTexts(decor);
		// createBitmap rejects a zero side, and a decor view that was never laid out measures 0,
		// so each side is at least 1; e.g. 0x800 becomes 1x800.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Each run of characters outside A-Z, a-z and 0-9 becomes one underscore; e.g. the first
		// call with "MainActivity (Home)" writes 1-MainActivity_Home_.png.
		File file = new File(dir, (++count) + "-" + name.replaceAll("[^A-Za-z0-9]+", "_") + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screenshot: " + file);
	}

	void printTexts(View view) {
		// A hidden or gone view ends the walk for its whole subtree, even for children that are
		// themselves visible; empty TextViews print nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
