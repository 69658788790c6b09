/*
 * Shows a live, zoomable view of a remote screen and turns drags, taps and long presses on it into
 * cursor and click commands. A refresh loop runs through updateHandler: requestScreen posts a
 * cycle that sends a full-screen request over UDP, the TCP reply arrives as a bitmap in a Handler
 * callback, and updateScreen stores it, redraws and calls requestScreen again, with screen_active
 * and screen_requested gating each step. DrawView draws the crop chosen by zoom and the screen
 * offsets, plus a cursor overlay. Its touch handler either moves that cursor or pans the crop, and
 * sends the mapped cursor position through updateCursor. The touch and mapping math reads x_max,
 * y_max, x_center and canvas_x_offset as set by the latest onDraw.
 */
package com.selsator.remotecontrolcollectionpro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.NetworkHelper;

import java.util.Date;

public class RemoteLiveFragment extends Fragment {

	GlobalClass global;
	// Screen
	LinearLayout img_screen;
	ImageView touch_left, touch_right;
	/**
	 * Frame currently drawn; it starts as the transparent drawable so sizes exist before the first
	 * frame, and a null frame never replaces it.
	 */
	Bitmap screenshot;
	// Kontroller
	private ActionBar actionBar;
	private View myFragmentView;
	LinearLayout controls;
	EditText edit_focus;
	// Refresh
	int refreshinterval = 20;
	/**
	 * Delay in ms before each screenshot request, while refreshinterval throttles cursor and
	 * scroll UDP commands; onResume resets both, to 20/50 normally or 50/200 with
	 * pref_low_traffic.
	 */
	int refreshinterval_screen = 50;
	int duration = 0;
	Handler updateHandler = new Handler();

	// x/y fuer Berechnung
	int x_offset = 300;
	/**
	 * x_offset and y_offset are the cursor position in view pixels, where the cursor bitmap is
	 * drawn centred; on a view wider than 600 px it starts left of centre, so the first drags move
	 * the cursor toward the centre before any panning.
	 */
	int y_offset = 100;
	/**
	 * Cursor and pan values at drag start: each move adds the finger's distance from
	 * screen_*_offset_down to them, so both are reset whenever a clamp restarts the drag.
	 */
	int x_offset_last = 0;
	int y_offset_last = 0;

	int x_offset_down = 0;
	int y_offset_down = 0;

	/**
	 * Top-left corner of the visible crop in screenshot pixels, kept within 0 and max_offset while
	 * dragging.
	 */
	int screen_x_offset = 0;
	int screen_y_offset = 0;
	int screen_x_offset_last = 0;
	int screen_y_offset_last = 0;

	/**
	 * The _down values are the finger point the current drag counts from, and the _down_last
	 * values are the newest finger point; the long-press check compares the two.
	 */
	int screen_x_offset_down = 0;
	int screen_y_offset_down = 0;
	int screen_x_offset_down_last = 0;
	int screen_y_offset_down_last = 0;

	// Geschwindigkeit
	int speed = 4;

	// Rasterabstand
	int raster_x = 50;
	int raster_y = 50;
	float raster_x_max = 20;

	// Trennlinier
	int seperator = 2;
	int seperator_number = 2;

	Float precision = 0.4f;

	Paint paint;
	float scale = 1f;
	float zoom = 1f;
	boolean screen_active = false;
	// true from a cycle's request until its frame or failure arrives
	boolean screen_requested = false;

	byte pointer_id = 0;

	long lastCursorUpdate;
	long lastScreenUpdate;
	long lastPointerDown;

	boolean fix_ratio = false;
	boolean keyboardVisible = false;

	boolean touching = false;
	boolean scrolling = false;
	boolean mousedown = false;

	boolean isFullscreen = false;

	Date last_pointer_update = new Date();

	// addManager
	private AdView adView;

	// interpolation
	int cursor_position_last_x = 0;
	int cursor_position_last_y = 0;
	/**
	 * Set when a long press sent its feedback, so ACTION_UP sends the matching one;
	 * cursor_allowMove is cleared during a pinch so finger motion zooms without dragging the
	 * cursor.
	 */
	boolean cursor_isDown = false;
	boolean cursor_allowMove = true;

	Bitmap screenshot_new, cursor;

	/**
	 * Builds the view, adds DrawView into the screen container and prepares the refresh runnable;
	 * nothing is requested here, since onResume starts the loop.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.remote_live, container, false);

		getActivity().setTitle(R.string.remote_live);
		global = (GlobalClass) getActivity().getApplicationContext();

		global.network.sendUdp();

		edit_focus = (EditText) myFragmentView.findViewById(R.id.edit_focus);
		edit_focus.requestFocus();

		img_screen = (LinearLayout) myFragmentView.findViewById(R.id.layout_screen);

		drawView = new DrawView(getActivity());

		touch_left = (ImageView) myFragmentView.findViewById(R.id.touch_left);
		touch_right = (ImageView) myFragmentView.findViewById(R.id.touch_right);
		controls = (LinearLayout) myFragmentView.findViewById(R.id.layout_controls);

		screenshot = BitmapFactory.decodeResource(getResources(), R.drawable.transparent);
		cursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_white);
		mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleListener());

		img_screen.addView(drawView);

		// Setup Listeners
		updateScreenRunnable = new Runnable() {
			@Override
			public void run() {
				// Each cycle sends the request over UDP, then hands getTcpBitmap a callback that
				// reads the frame from the "bmp" parcelable.
				byte[] cmd = NetworkHelper.cmd_request_screen_full;
				global.network.sendUdp(cmd);
				// A no-argument Handler binds to the looper of the thread running this runnable,
				// the one updateHandler posts to, so the callback changes drawing state on that
				// same thread.
				Handler callbackHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Cleared first so the requestScreen in updateScreen or in the catch can
						// post the next cycle; while it is true requestScreen does nothing, which
						// keeps one cycle in flight.
						screen_requested = false;
						try {
							Bitmap bmp = msg.getData().getParcelable("bmp");
							updateScreen(bmp);
						} catch (Exception ex) {
							ex.printStackTrace();
							// A bad or missing message still schedules another cycle so the loop
							// keeps running.
							requestScreen();
						}
					}
				};
				global.network.getTcpBitmap(callbackHandler);
			}
		};
		setTouchListeners();
		setupActionBar();

		// Paired with maximizeNavigation in onDestroy.
		RemotesActivity activity = (RemotesActivity) getActivity();
		activity.minimizeNavigation();

		return myFragmentView;
	}

	/**
	 * Runs on every return to the fragment: keeps the display on, restarts the refresh loop and
	 * rereads the traffic setting, so a changed preference applies on the next resume.
	 */
	public void onResume() {
		super.onResume();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		screen_active = true;
		// for medium connection set lower update rate
		if (DataHelper.getSetting("pref_low_traffic", false, global)) {
			refreshinterval = 50;
			refreshinterval_screen = 200;
		} else {
			refreshinterval = 20;
			refreshinterval_screen = 50;
		}
		setScreenDimensions();
		requestScreen();

		checkLicense();
		getActivity().invalidateOptionsMenu();
	}

	public void onPause() {
		super.onPause();
		// The next requestScreen call posts nothing, so a cycle already in flight is the last one.
		screen_active = false;
	}

	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		RemotesActivity activity = (RemotesActivity) getActivity();
		activity.maximizeNavigation();
		super.onDestroy();
	}

	/**
	 * Matches the clicked view against the three buttons by looking each one up again; btn_windows
	 * sends the keyboard command text as UTF-8 over TCP.
	 */
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.btn_fullscreen)) {
			toggleFullscreen();
		} else if (v == getView().findViewById(R.id.btn_keyboard)) {
			toggleKeyboard();
		} else if (v == getView().findViewById(R.id.btn_windows)) {
			byte[] cmd = DataHelper.encodeUTF8("[cmd_keyboard]<win>");
			global.network.sendTcpFeedback(getActivity().getApplication(), 1, cmd);
		}
	}

	// checks if remote is available in purchased version
	public void checkLicense() {
		// Checked on each resume, so the upgrade dialog reappears each time the remote is not
		// covered; NO_HISTORY keeps it off the back stack.
		Remote remote = global.getRemoteByName("live");
		if (!global.purchases.canUseRemote(remote)) {
			Intent myIntent = new Intent(getActivity(), DialogUpgrade.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(myIntent);
		}
	}

	Runnable updateScreenRunnable;

	public void setupActionBar() {

		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}

	}

	public void setTouchListeners() {

		// interaction buttons
		touch_left.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getAction keeps the pointer index bits, so the POINTER_2 branches match only a
				// second finger landing or lifting while the first holds the button.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_left.setPressed(true);
					setScreenDimensions();
					global.network.sendTcpFeedback(getActivity().getApplication());
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
					mousedown = true;
					// Second-finger press (2) and release (3) carry that finger's x and y, scaled
					// by getScreenPosition against display_width.
					byte[] cmd = { -128, 21, 2, getScreenPosition(event.getX(1)), getScreenPosition(event.getY(1)) };
					global.network.sendUdp(cmd);
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
					mousedown = false;
					byte[] cmd = { -128, 21, 3, getScreenPosition(event.getX(1)), getScreenPosition(event.getY(1)) };
					global.network.sendUdp(cmd);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touch_left.setPressed(false);
					global.network.sendUdp();
				}
				return true;
			}
		});

		touch_right.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_right.setPressed(true);
					global.network.sendTcpFeedback(getActivity().getApplication());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touch_right.setPressed(false);
					global.network.sendUdp();
				}

				return true;
			}
		});

	}

	/**
	 * Replaces the frame only when bmp is non-null, but always redraws and asks for the next
	 * frame, so a null reply still continues the loop.
	 */
	public void updateScreen(Bitmap bmp) {
		try {
			screenshot_new = bmp;
			if (screenshot_new != null) {
				screenshot = screenshot_new;
				lastScreenUpdate = new Date().getTime();
			}
			redrawView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		requestScreen();
	}

	interface updateBitmap {
		void updateBitmap(Bitmap bmp);
	}

	/**
	 * Posts at most one cycle, delayed by refreshinterval_screen, and only while screen_active; a
	 * drag clears screen_active, which pauses refreshing until ACTION_UP.
	 */
	public void requestScreen() {

		try {
			if (screen_active && !screen_requested) {
				screen_requested = true;
				updateHandler.postDelayed(updateScreenRunnable, refreshinterval_screen);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void redrawView() {
		drawView.invalidate();
	}

	// sends the cursor position if it changed since the last update
	public void updateCursor() {
		// Sends at most once per refreshinterval ms and only when the mapped position changed, so
		// a drag along a clamped edge sends nothing new.
		long now = new Date().getTime();
		if (now > lastCursorUpdate + refreshinterval) {
			int[] cursor_position = getCursorPosition();

			if (cursor_position_last_x != cursor_position[0] || cursor_position_last_y != cursor_position[1]) {
				byte[] values = convertCursorPosition(cursor_position);
				// Layout: -128, 21, 10, then bytes 2 and 3 and bytes 6 and 7 of the array from
				// convertCursorPosition, x bytes first.
				byte[] command = new byte[] { -128, 21, 10, values[2], values[3], values[6], values[7] };
				cursor_position_last_x = cursor_position[0];
				cursor_position_last_y = cursor_position[1];
				global.network.sendUdp(command);
				lastCursorUpdate = new Date().getTime();
			}

		}

	}

	/**
	 * Concatenates the byte forms of x and y, x first.
	 */
	public byte[] convertCursorPosition(int[] pos) {
		byte[] x = DataHelper.intToByteArray(pos[0]);
		byte[] y = DataHelper.intToByteArray(pos[1]);
		byte[] values = new byte[x.length + y.length];
		for (int i = 0; i < values.length; i++) {
			// The y half is read as y[i - y.length], which lines up only while x and y have the
			// same length.
			values[i] = i < x.length ? x[i] : y[i - y.length];
		}
		return values;
	}

	/**
	 * Maps the view cursor to screenshot pixels: the x span left of the cursor, over x_max, times
	 * the visible width, plus the pan. Example: height 1080, x_max 1600, y_max 900 gives scale_x
	 * 1920; with zoom 1, zero offsets and the cursor at 800,450 the result is 960,540.
	 */
	public int[] getCursorPosition() {
		// Resize Width to ratio
		float scale_x = screenshot.getHeight() * x_max / y_max;
		float scale_y = screenshot.getHeight();
		int x = Math.round(screen_x_offset + (scale_x / zoom) * (x_offset - canvas_x_offset) / x_max);
		int y = Math.round(screen_y_offset + (scale_y / zoom) * y_offset / y_max);
		int[] pos = new int[] { x, y };
		return pos;
	}

	/**
	 * Source rectangle in the screenshot: height is the frame height over zoom, width keeps the
	 * drawn area's x_max:y_max shape, placed at the pan offsets.
	 */
	public Rect getScaledRect() {
		Rect rec = new Rect();
		Rect scaled = getScaledScreen();
		int height = scaled.height();
		// fixRatio updates fix_ratio here, but onDraw reads it only on the next draw, so a ratio
		// change shows one frame later.
		fixRatio();
		int width = x_max * height / y_max;
		rec.top = screen_y_offset;
		rec.left = screen_x_offset;
		rec.right = screen_x_offset + width;
		rec.bottom = screen_y_offset + height;
		return rec;
	}

	/**
	 * Only its height is used by getScaledRect; the width math is int arithmetic.
	 */
	public Rect getScaledScreen() {
		Rect rec = new Rect();
		int height = Math.round((float) screenshot.getHeight() / zoom);
		int width = Math.round((screenshot.getWidth() * height / screenshot.getHeight()));
		rec.top = 0;
		rec.left = 0;
		rec.right = width;
		rec.bottom = height;
		return rec;
	}

	/**
	 * Set on each onDraw: y_max is the canvas height, and x_max is the drawn image width, either
	 * the full canvas or narrowed to keep the frame's aspect.
	 */
	int x_max, y_max, x_center, y_center;
	/**
	 * Left margin of the drawn image in the canvas, set in drawSystem; touch clamps and
	 * getCursorPosition subtract it.
	 */
	int canvas_x_offset = 0;

	private class DrawView extends View {
		public DrawView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Everything here is recomputed from the canvas and the current frame on each draw.
			y_max = canvas.getHeight();
			if (fix_ratio)
				x_max = screenshot.getWidth() * y_max / screenshot.getHeight();
			else
				x_max = canvas.getWidth();

			x_center = canvas.getWidth() / 2;
			y_center = y_max / 2;
			scale = (float) y_max / (screenshot.getHeight() * zoom);
			drawSystem(canvas);
		}

		// paints bitmap
		public void drawSystem(Canvas canvas) {
			// Fills the canvas white first, so any margins beside the image stay white.
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(false);

			paint.setColor(Color.WHITE);
			canvas.drawPaint(paint);

			Rect src = getScaledRect();
			Rect dst = new Rect();

			// apply bitmap on whole screen
			canvas_x_offset = (canvas.getWidth() - x_max) / 2;

			dst.top = 0;
			// Example: a 1600x900 canvas and a 1280x1024 frame set fix_ratio, x_max becomes
			// 1280*900/1024 = 1125 and canvas_x_offset becomes 237, so the image spans 237 to
			// 1363.
			dst.left = canvas_x_offset;
			dst.right = canvas.getWidth() - canvas_x_offset;
			dst.bottom = y_max;
			canvas.drawBitmap(screenshot, src, dst, paint);

			// draw Cursor
			canvas.drawBitmap(cursor, x_offset - cursor.getWidth() / 2, y_offset - cursor.getHeight() / 2, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// The scale detector sees every event first; a pinch clears cursor_allowMove, so moves
			// during it skip the cursor branch.
			mScaleDetector.onTouchEvent(event);

			final int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN :
					// onResume reads the sizes before the first layout, so each press reads them again.
					setScreenDimensions();
					// Records the drag start: cursor, pan and finger position, plus the press time
					// for the tap test.
					pointer_id = (byte) event.getPointerId(0);
					lastPointerDown = new Date().getTime();
					x_offset_last = x_offset;
					y_offset_last = y_offset;
					screen_x_offset_last = screen_x_offset;
					screen_y_offset_last = screen_y_offset;
					screen_x_offset_down = Math.round(event.getX());
					screen_y_offset_down = Math.round(event.getY());
					screen_x_offset_down_last = screen_x_offset_down;
					screen_y_offset_down_last = screen_y_offset_down;
					touching = true;
					mousedown = true;
					// A press within 50 px of the drawn image's right edge starts a scroll drag,
					// which sends vertical positions instead of moving the cursor and skips the
					// long press.
					if (screen_x_offset_down > (x_max + canvas_x_offset - 50))
						scrolling = true;
					else
						scrolling = false;
					// OFF erst, danach on
					timerLongClickStart(700);
					break;

				case MotionEvent.ACTION_UP :
					// Re-enables refreshing, which ACTION_MOVE paused, and requestScreen at the
					// end of this case restarts it.
					screen_active = true;
					mousedown = false;
					if (cursor_isDown) {
						global.network.sendTcpFeedback(getActivity().getApplication(), 1);
						cursor_isDown = false;
					}
					// touch under 100ms means tap
					if (new Date().getTime() < lastPointerDown + 100) {
						// A tap is a release within 100 ms of the press that moved less than 10 px
						// on both axes; it sends the same feedback call as a long press.
						int x_change = Math.round(screen_x_offset_down - event.getX());
						int y_change = Math.round(screen_y_offset_down - event.getY());
						byte tolerance = 10;
						if (!(x_change < tolerance && x_change > -tolerance && y_change < tolerance
								&& y_change > -tolerance)) {
							// moved beyond tolerance, no tap
						} else {
							global.network.sendTcpFeedback(getActivity().getApplication(), 1);
						}
					}
					scrolling = false;
					touching = false;
					requestScreen();
					break;

				// sliding
				case MotionEvent.ACTION_MOVE :
					// Pauses the refresh loop while dragging, so no new cycle starts until
					// release.
					screen_active = false;
					if (scrolling) {
						long now = new Date().getTime();
						if (now > lastCursorUpdate + refreshinterval) {
							// Scroll command: -128, 21, 9, 0 and the finger's y from
							// getScreenPosition, throttled through the lastCursorUpdate value that
							// updateCursor also uses.
							byte[] values = new byte[] { -128, 21, 9, 0, getScreenPosition(event.getY(0)) };
							global.network.sendUdp(values);
							lastCursorUpdate = new Date().getTime();
							requestScreen();
						}
					} else if (cursor_allowMove) {

						// This local 1.5 multiplier shadows the speed field.
						float speed = 1.5f;

						screen_x_offset_down_last = Math.round(event.getX());
						screen_y_offset_down_last = Math.round(event.getY());
						int x_change = Math.round((event.getX() - screen_x_offset_down) * speed);
						int y_change = Math.round((event.getY() - screen_y_offset_down) * speed);

						// Resize Width to ratio
						float scale_x = screenshot.getHeight() * x_max / y_max;
						// How far the crop may pan: frame size minus the span visible at this
						// zoom. With a 1920x1080 frame, x_max 1600, y_max 900 and zoom 2 the
						// limits are 960 and 540; at zoom 1 both are 0.
						int max_offset_x = Math.round(screenshot.getWidth() - (scale_x / zoom));
						int max_offset_y = Math.round(screenshot.getHeight() - (screenshot.getHeight() / zoom));

						// screen moving

						if (x_offset == x_center) {
							// With the cursor exactly at centre the drag pans the crop; hitting 0
							// or max_offset_x restarts the drag from the finger and nudges the
							// cursor one pixel off centre, so later moves drive the cursor toward
							// that edge.
							screen_x_offset = Math.round((screen_x_offset_last + x_change));

							if (screen_x_offset > max_offset_x) {
								screen_x_offset = max_offset_x;
								screen_x_offset_down = Math.round(event.getX());
								x_offset_last = x_center;
								x_offset = x_center + 1;
							} else if (screen_x_offset < 0) {
								screen_x_offset = 0;
								screen_x_offset_down = Math.round(event.getX());
								x_offset_last = x_center;
								x_offset = x_center - 1;
							}
						} else if (x_offset > x_center) {
							// Right of centre the drag moves the cursor up to the image's right
							// edge; dragging back past centre snaps it to centre and sets the pan
							// start to max_offset_x, so panning resumes from the right limit.
							x_offset = x_offset_last + x_change;
							if (x_offset > x_max + canvas_x_offset)
								x_offset = x_max + canvas_x_offset;
							else if (x_offset < x_center) {
								x_offset = x_center;
								screen_x_offset_down = Math.round(event.getX());
								x_offset_last = x_center;
								screen_x_offset_last = max_offset_x;
							}
						} else {
							// Mirror case left of centre: the cursor stops at canvas_x_offset, and
							// coming back to centre resumes panning from 0.
							x_offset = x_offset_last + x_change;
							if (x_offset < canvas_x_offset)
								x_offset = canvas_x_offset;

							else if (x_offset > x_center) {
								x_offset = x_center;
								screen_x_offset_down = Math.round(event.getX());
								x_offset_last = x_center;
								screen_x_offset_last = 0;
							}
						}

						// The vertical axis follows the same rules, with bounds 0 and y_max and
						// limit max_offset_y.
						if (y_offset == y_center) {
							screen_y_offset = Math.round((screen_y_offset_last + y_change));

							if (screen_y_offset > max_offset_y) {
								screen_y_offset = max_offset_y;
								screen_y_offset_down = Math.round(event.getY());
								y_offset_last = y_center;
								y_offset = y_center + 1;
							} else if (screen_y_offset < 0) {
								screen_y_offset = 0;
								screen_y_offset_down = Math.round(event.getY());
								y_offset_last = y_center;
								y_offset = y_center - 1;
							}
						} else if (y_offset > y_center) {
							y_offset = y_offset_last + y_change;
							if (y_offset > y_max)
								y_offset = y_max;
							else if (y_offset < y_center) {
								y_offset = y_center;
								screen_y_offset_down = Math.round(event.getY());
								y_offset_last = y_center;
								screen_y_offset_last = max_offset_y;
							}
						} else {
							y_offset = y_offset_last + y_change;
							if (y_offset < 0)
								y_offset = 0;
							else if (y_offset > y_center) {
								y_offset = y_center;
								screen_y_offset_down = Math.round(event.getY());
								y_offset_last = y_center;
								screen_y_offset_last = 0;
							}
						}
						updateCursor();
					}

					touching = true;
					break;
				// Any other action, such as second-finger events, ends touching, which also stops
				// a pending long press from firing.
				default :
					touching = false;

			}
			redrawView();

			return true;
		}

	}

	DrawView drawView;

	/**
	 * Swaps so that width is always the longer side of the measured container, which
	 * getScreenPosition divides by.
	 */
	private void setScreenDimensions() {
		display_width = img_screen.getMeasuredWidth();
		display_height = img_screen.getMeasuredHeight();
		if (display_width < display_height) {
			int tmp = display_height;
			display_height = display_width;
			display_width = tmp;
		}
		display_height_real = display_height;
		display_width_real = display_width;
	}

	int display_width, display_height;

	int display_width_real, display_height_real;

	/**
	 * Scales a coordinate to 0..255 of display_width and casts it to byte; values above 127 come
	 * out negative but keep the same bits, e.g. 800 on a width of 1000 gives 204, sent as -52.
	 */
	private byte getScreenPosition(float value) {
		return (byte) ((value * 255) / display_width);
	}

	/**
	 * Fires 700 ms after a press; if the finger is still down outside a scroll and has moved less
	 * than 5 px on both axes, it sends the press feedback and marks cursor_isDown for the release.
	 */
	private Runnable mLongClickTask = new Runnable() {
		@Override
		public void run() {
			if (touching && !scrolling) {
				int x_change = screen_x_offset_down - screen_x_offset_down_last;
				int y_change = screen_y_offset_down - screen_y_offset_down_last;
				byte tolerance = 5;
				if (!(x_change < tolerance && x_change > -tolerance && y_change < tolerance && y_change > -tolerance)) {
					// touched for become long tap but moved over tolerance
				} else {
					// mouse down
					global.network.sendTcpFeedback(getActivity().getApplication(), 1);
					cursor_isDown = true;
				}
			}

			mHandler.removeCallbacks(mLongClickTask);
		}
	};
	private Handler mHandler = new Handler();
	/**
	 * Cancels any pending check before posting, so only the newest press can trigger a long press.
	 */
	public void timerLongClickStart(int delay) {
		mHandler.removeCallbacks(mLongClickTask);
		mHandler.postDelayed(mLongClickTask, delay);
	}

	/**
	 * True when the view is wider, relative to its height, than the frame, so onDraw narrows x_max
	 * and centres the image.
	 */
	private boolean fixRatio() {
		// Resize Width to ratio
		float ratio_screenshot = (float) screenshot.getWidth() / (screenshot.getHeight());
		float ratio_view = (float) drawView.getMeasuredWidth() / y_max;
		if (ratio_view > ratio_screenshot)
			fix_ratio = true;
		else
			fix_ratio = false;

		return fix_ratio;
	}

	/**
	 * Uses keyboardVisible and not the real keyboard state, so a keyboard closed by other means
	 * needs two presses to show again.
	 */
	private void toggleKeyboard() {
		if (!keyboardVisible)
			showKeyboard();
		else
			hideKeyboard();
	}

	@SuppressLint("NewApi")
	private void showKeyboard() {
		// Home is disabled while the keyboard shows and enabled again in hideKeyboard.
		actionBar.setHomeButtonEnabled(false);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		keyboardVisible = true;
	}

	@SuppressLint("NewApi")
	private void hideKeyboard() {
		actionBar.setHomeButtonEnabled(true);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_focus.getWindowToken(), 0);
		keyboardVisible = false;
	}

	/**
	 * isFullscreen tracks which of the two states was set last.
	 */
	public void toggleFullscreen() {
		if (isFullscreen)
			showControls();
		else
			hideControls();
	}

	public void showControls() {
		isFullscreen = false;
		controls.setVisibility(View.VISIBLE);
		try {
			if (actionBar != null)
				actionBar.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hides the control strip and the action bar and asks the activity to enter fullscreen;
	 * showControls restores the strip and the bar.
	 */
	public void hideControls() {
		isFullscreen = true;
		controls.setVisibility(View.GONE);
		try {
			((RemotesActivity) getActivity()).enterFullscreen();
			if (actionBar != null)
				actionBar.hide();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ScaleGestureDetector mScaleDetector;

	/**
	 * Adjusts zoom and shifts the pan so the zoom stays centred.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			cursor_allowMove = false;
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			cursor_allowMove = true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Resize Width to ratio
			float scale_x = screenshot.getHeight() * x_max / y_max;
			float scale_y = screenshot.getHeight();
			int max_offset_x_old = Math.round((scale_x / zoom));
			int max_offset_y_old = Math.round((scale_y / zoom));

			// A pinch factor f adds 4*(f-1), so 1.05 adds 0.2; results under 1.1 snap to 1 and
			// above 2.5 stop at 2.5, so from zoom 1 a single event needs f of at least 1.025 to
			// zoom in.
			float new_scale = 4 * (detector.getScaleFactor() - 1);
			zoom += new_scale;
			if (zoom < 1.1)
				zoom = 1;
			else if (zoom > 2.5)
				zoom = 2.5f;

			int max_offset_x = Math.round((scale_x / zoom));
			int max_offset_y = Math.round((screenshot.getHeight() / zoom));

			// keep the zoom centered
			int new_offset_x = Math.round((max_offset_x - max_offset_x_old) / 2);
			int new_offset_y = Math.round((max_offset_y - max_offset_y_old) / 2);

			screen_x_offset -= new_offset_x;
			screen_y_offset -= new_offset_y;

			redrawView();
			return true;
		}
	}
}
