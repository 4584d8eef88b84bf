package com.cyletra.global;

import android.util.Log;

/**
 * Watchdog that calls OnTimeout on its own thread unless cancelled. With ms=1000 it fires after 11
 * ticks of 100 ms, about 1100 ms; KickDog restarts the count.
 */
public class SPDog {

	// Written by the caller's thread and read by the watchdog's.
	volatile int mElps;
	volatile boolean bCancel=false;
	int mMs;
	Thread timeTh;
	OnTimeoutListener clnt;

	public SPDog(int ms, OnTimeoutListener l) {
		Log.e("SPDog", "SPDog init ms:" + ms);
		mMs = ms;
		bCancel = false;
		clnt = l;
		timeTh = new Thread(new Runnable() {
			@Override
			public void run() {
				mElps = mMs;
				while (!bCancel) {
					if (mElps < 0)
						break;
					// Under the same lock as KickDog, so a kick is not lost to this decrement.
					synchronized (SPDog.this) {
						mElps -= 100;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
				if ((!bCancel) && (clnt != null)) {
					clnt.OnTimeout();
				}
			}
		});
		timeTh.start();
	}

	public synchronized void KickDog() {
		mElps = mMs;
	}

	public void cancel() {
		bCancel = true;
	}

	public static interface OnTimeoutListener {
		public void OnTimeout();
	}
}
