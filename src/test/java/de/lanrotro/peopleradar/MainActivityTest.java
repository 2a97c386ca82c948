/*
 * Robolectric tests of the start screen: start counters, the cookie, rate and quit dialogs, button
 * drawing and navigation, bitmap recycling on stop, and the new-apps check against a local HTTP
 * server. Tests share the app_prefs preferences through prefs() and seed them with startedBefore.
 * start() keeps every controller, so destroyStarted can destroy each one and stop the server.
 * serve and waitForCheck let the background request reach a real socket and let its answer reach
 * the main looper.
 */
package de.lanrotro.peopleradar;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	static final String MARKET = "market://details?id=de.lanrotro.peopleradar";
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);
	}

	/** Stores the starts so far, with cookies accepted, so no dialog but the one looked for shows. */
	static void startedBefore(int count) {
		// commit writes synchronously, so the next start() reads the values; count 8 makes the
		// next start the ninth.
		prefs().edit().putInt("appStartCounter", count).putBoolean("appAcceptCookies", true).commit();
	}

	MainActivity start() {
		// setup runs create, start, post-create, resume and visible; idling then runs work the
		// activity posted, such as dialogs.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private HttpServer site = null;
	private final AtomicInteger requests = new AtomicInteger();

	@After
	public void destroyStarted() {
		for (ActivityController<MainActivity> controller : started) {
			controller.destroy();
		}
		if (site != null) {
			site.stop(0);
		}
	}

	/** Serves body at every path of the site that app_newjson names. */
	void serve(byte[] body) throws Exception {
		// The port comes from app_newjson, so the app's own request reaches this server; binding
		// fails if the port is taken.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_newjson)).getPort();
		site = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// The context for / matches every path; each exchange counts itself and sends status 200
		// with the exact body length.
		site.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
	}

	/** Lets the check's thread run and its answer reach the main thread. */
	static void waitForCheck(int ms) throws InterruptedException {
		// Polls every 50 ms until a dialog exists or ms pass, so 5000 allows 100 rounds; each idle
		// runs a posted runOnUiThread task.
		for (int waited = 0; waited < ms && ShadowAlertDialog.getLatestAlertDialog() == null; waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int pixel(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Samples the middle of the top row; a drawable that is not a BitmapDrawable makes the
		// cast throw.
		return bitmap.getPixel(bitmap.getWidth() / 2, 0);
	}

	@Test
	public void startCountersAndDrawnMenu() {
		MainActivity first = start();
		int firstStart = prefs().getInt("appStartFirst", 0);
		// The first start records its time and a count of 1; a later start keeps appStartFirst and
		// moves the count and appStartLast.
		assertTrue(firstStart > 0);
		assertEquals(1, prefs().getInt("appStartCounter", 0));
		assertNotNull(((ImageView) first.findViewById(R.id.ivTitle)).getDrawable());
		assertEquals(Color.parseColor("#9CCC64"), pixel(first.findViewById(R.id.ivButtonExit)));

		start();
		assertEquals(2, prefs().getInt("appStartCounter", 0));
		assertEquals(firstStart, prefs().getInt("appStartFirst", 0));
		assertTrue(prefs().getInt("appStartLast", 0) >= firstStart);
	}

	@Test
	public void cookieDialogOkStoresAcceptanceAndLoadsBanner() {
		MainActivity activity = start();
		// Empty preferences mean cookies are not accepted, so the first start asks.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_acceptcookies_question), shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("appAcceptCookies", false));
		assertTrue(bannerShown(activity));

		ShadowAlertDialog.reset();
		MainActivity later = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(bannerShown(later));
	}

	static boolean bannerShown(android.app.Activity activity) {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		// addContentView appends the banner, so it is the content frame's last child; BannerView
		// is a TextView reading Ad, GONE until load, and isShown needs every ancestor visible.
		android.view.View banner = content.getChildAt(content.getChildCount() - 1);
		return banner instanceof android.widget.TextView && banner.isShown()
				&& "Ad".contentEquals(((android.widget.TextView) banner).getText());
	}

	@Test
	public void rateDialogOnlyOnTenthStartAndYesOpensMarket() {
		startedBefore(8);
		// Eight earlier starts make this the ninth, which must not ask for a rating.
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		MainActivity tenth = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tenth.getString(R.string.dialog_ratemarket_question), shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(tenth).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MARKET, intent.getDataString());
	}

	@Test
	public void buttonRedrawsInDownColoursOnPressAndUpColoursOnRelease() {
		startedBefore(0);
		ImageView button = start().findViewById(R.id.ivButtonStart);
		long now = SystemClock.uptimeMillis();
		// obtain takes down time, event time, action, x, y and meta state; down must redraw in
		// #97EC28 at once, up back to #9CCC64.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(Color.parseColor("#97EC28"), pixel(button));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(Color.parseColor("#9CCC64"), pixel(button));
	}

	@Test
	public void menuButtonsOpenTheirScreensAndRateAndMenuItems() {
		startedBefore(0);
		MainActivity activity = start();
		int[] buttons = { R.id.ivButtonStart, R.id.ivButtonPreferences, R.id.ivButtonMoreApps, R.id.ivButtonAbout };
		Class<?>[] screens = { RadarActivity.class, PrefsActivity.class, MoreGamesActivity.class, AboutActivity.class };
		// buttons and screens pair by index; getNextStartedActivity removes the intent it returns,
		// so each check sees only the latest start.
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		activity.findViewById(R.id.ivButtonRate).performClick();
		assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());

		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.ivTitle)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_sharefriends));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_moreapps));
		assertEquals(MoreGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_rateapp));
		assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void quitDialogButtons() {
		startedBefore(0);
		MainActivity activity = start();
		activity.findViewById(R.id.ivButtonExit).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.ivButtonExit).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The first activity has finished, so back is tried on a fresh one; positive quits through
		// MoreGamesActivity with the QuitApp extra.
		MainActivity other = start();
		other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(other).getNextStartedActivity();
		assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("QuitApp", false));
		assertTrue(other.isFinishing());
	}

	@Test
	public void stopRecyclesBitmapsAndResumeDrawsThemAgain() {
		startedBefore(0);
		// Built without start(), so the looper is not idled, yet still added to started for
		// destruction.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		ImageView title = controller.get().findViewById(R.id.ivTitle);
		Bitmap bitmap = ((BitmapDrawable) title.getDrawable()).getBitmap();
		// Stopping must recycle the title bitmap and clear the view; restart then resume must draw
		// a new one.
		controller.pause().stop();
		assertTrue(bitmap.isRecycled());
		assertNull(title.getDrawable());
		controller.restart().resume();
		assertFalse(((BitmapDrawable) title.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void newAppsCheckOnSecondStartShowsMessageAndStoresTime() throws Exception {
		serve(Files.readAllBytes(Paths.get("stubs/site/news.json")));
		// One earlier start makes this the second, on which the check runs.
		startedBefore(1);
		MainActivity activity = start();
		waitForCheck(5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New from Lanrotro", shadowOf(dialog).getTitle().toString());
		assertEquals("A new app by the developer is out.", shadowOf(dialog).getMessage().toString());
		// showIfNew stores the current seconds before comparing, so the value must be within a
		// minute of now.
		assertTrue(prefs().getInt("appLastNewMsg", 0) >= System.currentTimeMillis() / 1000 - 60);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:8765/moreapps.html", intent.getDataString());
	}

	@Test
	public void newAppsCheckSendsNoRequestWithinADayOrWithoutNetwork() throws Exception {
		serve(Files.readAllBytes(Paths.get("stubs/site/news.json")));
		startedBefore(1);
		// A last check an hour ago must keep the start from sending a request.
		prefs().edit().putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000) - 3600).commit();
		start();
		prefs().edit().putInt("appLastNewMsg", 0).commit();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With the last check cleared but no active network info, the start must again send
		// nothing; 500 ms gives a stray request time to arrive.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start();
		waitForCheck(500);
		assertEquals(0, requests.get());
	}

	@Test
	public void newAppsCheckShowsNothingWhenSiteDownJsonBadOrMessageOld() throws Exception {
		startedBefore(1);
		// No server listens yet, so the connection fails and is only logged.
		start();
		waitForCheck(2000);
		serve("no json".getBytes());
		start();
		waitForCheck(2000);
		// Only the second start reached the server; its body is not JSON, parsing throws before
		// showIfNew, so appLastNewMsg stays 0.
		assertEquals(1, requests.get());
		assertEquals(0, prefs().getInt("appLastNewMsg", 0));
		site.stop(0);

		serve(Files.readAllBytes(Paths.get("stubs/site/news.json")));
		// The served message's time is not later than this last check, so showIfNew shows nothing
		// yet still moves the stored time to now.
		prefs().edit().putInt("appLastNewMsg", 1780000001).commit();
		start();
		waitForCheck(2000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(prefs().getInt("appLastNewMsg", 0) > 1780000001);
	}
}
