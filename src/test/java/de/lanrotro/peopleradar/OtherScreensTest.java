/*
 * Robolectric tests of the About and more-apps screens and of MyAdManager's rules: banners, the
 * delayed ad, the exit ad on back, dropping delayed ads on stop, and ignoring ad types a screen
 * did not enable. Shown ads are counted through ShadowDialog, and each test's controller is kept
 * for @After to destroy.
 */
package de.lanrotro.peopleradar;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.lanrotro.peopleradar.helper.MyAdManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	private ActivityController<? extends Activity> controller;

	<T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		controller = started;
		return started.get();
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	static void back(Activity activity) {
		// Both down and up are sent, so the screen's back handling runs as for a real key press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aboutShowsSizedTextAndAdsAndBackLoadsExitAd() {
		AboutActivity about = start(AboutActivity.class, null);
		assertNotNull(((ImageView) about.findViewById(R.id.ivTitle)).getDrawable());
		int width = about.getResources().getDisplayMetrics().widthPixels;
		// Expected size: 48 sp scaled by screen width over 1080, truncated to int before
		// conversion; a 540 px wide screen gives 24 sp.
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (int) (48f * width / 1080f),
				about.getResources().getDisplayMetrics());
		assertEquals(size, ((TextView) about.findViewById(R.id.tvAbout)).getTextSize(), 0.01f);
		assertTrue(MainActivityTest.bannerShown(about));
		// After 1250 ms of main-looper time the screen's delayed ad has been shown once.
		RadarActivityTest.idle(1250);
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		Menu menu = new PopupMenu(about, about.findViewById(R.id.ivTitle)).getMenu();
		about.onCreateOptionsMenu(menu);
		about.onOptionsItemSelected(menu.findItem(R.id.menu_rateapp));
		assertEquals(MainActivityTest.MARKET, shadowOf(about).getNextStartedActivity().getDataString());

		back(about);
		// Back shows the exit ad as a second dialog and finishes the screen.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(about.isFinishing());
	}

	@Test
	public void delayedAdIsDroppedWhenScreenStops() {
		start(AboutActivity.class, null);
		// onStop removes every pending handler callback of MyAdManager, so no ad appears even
		// after 2000 ms.
		controller.pause().stop();
		RadarActivityTest.idle(2000);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void moreAppsShowsDeveloperPageOrOfflinePageAndBackLoadsAdAndCloses() {
		MoreGamesActivity moreApps = start(MoreGamesActivity.class, null);
		WebView browser = moreApps.findViewById(R.id.wvBrowser);
		assertEquals(moreApps.getString(R.string.app_moreappsbydeveloper), shadowOf(browser).getLastLoadedUrl());
		// A load error for the current URL must switch to the offline asset page and toast a
		// notice.
		shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "offline", shadowOf(browser).getLastLoadedUrl());
		assertEquals("file:///android_asset/html/offline.html", shadowOf(browser).getLastLoadedUrl());
		assertEquals(moreApps.getString(R.string.app_moreappsbydeveloper_offline), ShadowToast.getTextOfLatestToast());

		// a type the screen did not enable is not loaded
		MyAdManager ads = new MyAdManager(moreApps);
		// Only the exit type is enabled, so onCreate builds no banner; loadAd(0) and loadAd(1)
		// return at the initAdTypes check, which also keeps banner.load off null.
		ads.initAdTypes[2] = true;
		ads.onCreate();
		ads.loadAd(0);
		ads.loadAd(1);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		back(moreApps);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(moreApps.isFinishing());
	}

	@Test
	public void moreAppsReachedByQuittingPreloadsAdAndTakesDefaultBack() {
		Intent intent = new Intent().putExtra("QuitApp", true);
		MoreGamesActivity moreApps = start(MoreGamesActivity.class, intent);
		// Arriving with QuitApp, the screen shows an ad at once, and back finishes without a
		// second one.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		back(moreApps);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(moreApps.isFinishing());
	}
}
