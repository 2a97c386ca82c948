package de.lanrotro.peopleradar.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stubs.adnetwork.BannerView;
import stubs.adnetwork.Interstitial;

/**
 * Runs the ads of one screen: 0 banner, 1 interstitial, 2 exit ad (an interstitial shown at once).
 * The screen enables the types in initAdTypes before onCreate() and hands on its lifecycle calls.
 */
public class MyAdManager {
	private static final String APP_TAG = "de.lanrotro.peopleradar";
	private static final String STATE_LAST_INTERSTITIAL = "myAdManagerLastInterstitial";

	public boolean[] initAdTypes = { false, false, false };

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BannerView banner = null;
	private Interstitial interstitial = null;
	// elapsed realtime in ms of the last interstitial this manager showed, 0: none yet
	private long lastInterstitialShown = 0;

	public MyAdManager(Activity activity) {
		this.activity = activity;
	}

	public void onCreate() {
		if (initAdTypes[0]) {
			banner = new BannerView(activity);
			activity.addContentView(banner, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		if (initAdTypes[1] || initAdTypes[2]) {
			interstitial = new Interstitial(activity);
		}
	}

	public void loadAd(int type) {
		loadAd(type, 0, 0);
	}

	public void loadAd(int type, long delayMs) {
		loadAd(type, delayMs, 0);
	}

	/**
	 * Loads and shows ad type after delayMs; an interstitial only when at least minSeconds have
	 * passed since this manager last showed one.
	 */
	public void loadAd(final int type, long delayMs, final int minSeconds) {
		if (!initAdTypes[type]) {
			Log.w(APP_TAG, "loadAd: ad type " + type + " is not enabled");
			return;
		}
		Runnable load = new Runnable() {
			public void run() {
				if (type == 0) {
					banner.load();
					return;
				}
				long now = SystemClock.elapsedRealtime();
				if (lastInterstitialShown > 0 && now - lastInterstitialShown < minSeconds * 1000L) {
					Log.d(APP_TAG, "loadAd: interstitial skipped, last one less than " + minSeconds + " s ago");
					return;
				}
				lastInterstitialShown = now;
				interstitial.show(type == 1 ? "interstitial" : "exit");
			}
		};
		if (delayMs > 0) {
			handler.postDelayed(load, delayMs);
		} else {
			load.run();
		}
	}

	public void onResume() {
		if (banner != null) {
			banner.resume();
		}
	}

	public void onPause() {
		if (banner != null) {
			banner.pause();
		}
	}

	public void onStop() {
		// delayed loads not yet due are dropped
		handler.removeCallbacksAndMessages(null);
	}

	public void onDestroy() {
		if (banner != null) {
			banner.destroy();
		}
		if (interstitial != null) {
			interstitial.destroy();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(STATE_LAST_INTERSTITIAL, lastInterstitialShown);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		lastInterstitialShown = savedInstanceState.getLong(STATE_LAST_INTERSTITIAL, 0);
	}
}
