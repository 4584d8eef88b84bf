/*
 * Receives media button broadcasts and turns each key press or release into a start request to
 * SPService, carrying a "cmd" extra (pressed or released) and, for presses, a "code" extra for the
 * key. Intents without a key event are dropped, as are auto-repeats. After handling,
 * abortBroadcast is called so later receivers of an ordered delivery do not get the broadcast.
 */
package com.cyletra.starpodcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class HeadSetButtonController extends BroadcastReceiver {
	boolean headsetConnected = true;

	final static String LOG_TAG = "SP Remocon";

	/**
	 * Values for the "code" extra. Play, pause, play-pause and the headset hook all map to
	 * RMT_CODE_FUNC.
	 */
	static final int RMT_CODE_FUNC = 1;
	static final int RMT_CODE_FB = 2;
	static final int RMT_CODE_FF = 3;
	static final int RMT_CODE_NEXT_SONG = 4;
	static final int RMT_CODE_PREV_SONG = 5;
	
	/**
	 * Values for the "cmd" extra, which SPService.onStart switches on.
	 */
	static final int CMD_RMT_PRESSED = 500;
	static final int CMD_RMT_RELEASED = 502;


	@Override
	public void onReceive(Context context, Intent intent) {


		Log.e(LOG_TAG, "Remote Con:" + this);

		Log.e(LOG_TAG, "Remote Con." + intent.getAction());
		
		Intent newintent = new Intent(context, SPService.class);

		if (intent.getAction().equalsIgnoreCase(
				Intent.ACTION_MEDIA_BUTTON)) {

			KeyEvent event = intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}

			// Only the first down or up of a press passes. Without this check, holding the key
			// would send a stream of toggles to the service.
			if (event.getRepeatCount() > 0) {
				return;
			}

			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {
				
				newintent.putExtra("cmd", CMD_RMT_PRESSED);
				
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						
						newintent.putExtra("code", RMT_CODE_FUNC);
						break;
						
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						newintent.putExtra("code", RMT_CODE_NEXT_SONG);
						break;
						
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						newintent.putExtra("code", RMT_CODE_PREV_SONG);
						break;
						
					case KeyEvent.KEYCODE_MEDIA_REWIND:
						newintent.putExtra("code", RMT_CODE_FB);
						break;
						
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						newintent.putExtra("code", RMT_CODE_FF);
						break;
						
					case KeyEvent.KEYCODE_MEDIA_STOP:
						newintent.putExtra("code", CMD_RMT_PRESSED);
						break;
						
				}//case

			} else if (action == KeyEvent.ACTION_UP) {
				Log.i(LOG_TAG, "SVC ACTION_MEDIA_BUTTON ACTION_UP Key:");	
				
				// Releases carry no "code" extra, only the "cmd".
				newintent.putExtra("cmd", CMD_RMT_RELEASED);

			}


			context.startService(newintent);

		}
		else if (intent.getAction().equalsIgnoreCase(
                "android.intent.action.UMS_CONNECTED")) {
			Log.i(LOG_TAG, "SVC Intent UMS_CONNECTED state:%d" + intent.getIntExtra("state",0));
        }			
		
		// Reached for media button and UMS intents alike, but not after either early return above.
		this.abortBroadcast();

	}
}
