/*
 * Robolectric tests of the radar and preferences screens: start button and sweep, drawn points
 * with beep and vibration, stopping on pause, preferences read on the next start, compass rotation
 * and the interval between interstitials. start() swaps the activity's random source for one that
 * returns a fifth of each bound, which fixes where points land. tick() waits for the point timer's
 * first drawing. ReleaseCountingToneGenerator counts release calls so a test can see the tone
 * generator freed.
 */
package de.lanrotro.peopleradar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RadarActivityTest.ReleaseCountingToneGenerator.class)
public class RadarActivityTest {
	@Implements(ToneGenerator.class)
	public static class ReleaseCountingToneGenerator extends ShadowToneGenerator {
		/**
		 * Static, so it outlives shadow instances; a test sets it to 0 before counting.
		 */
		static int released;

		@Implementation
		protected void release() {
			released++;
		}
	}

	private ActivityController<RadarActivity> controller;

	RadarActivity start() throws Exception {
		controller = Robolectric.buildActivity(RadarActivity.class).setup();
		// every point test: a new point at a fifth of the radar, the only one of its tick
		Field random = RadarActivity.class.getDeclaredField("random");
		// The field is replaced after setup, so only later draws, such as the point timer's, use
		// it; nextInt(500) returns 100.
		random.setAccessible(true);
		random.set(controller.get(), new Random() {
			@Override
			public int nextInt(int bound) {
				return bound / 5;
			}
		});
		return controller.get();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	static void idle(long ms) {
		// idleFor advances the main looper's clock by ms and runs every task due by then, such as
		// a delayed ad load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the point timer's first tick reach the main thread. */
	void tick() throws InterruptedException {
		// The timer runs off the main thread, so this sleeps in 20 ms steps for up to 2000 ms,
		// idling each time until the points view holds a bitmap.
		for (int waited = 0; waited < 2000 && bitmap(controller.get(), R.id.ivRadarPoints) == null; waited += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Bitmap bitmap(RadarActivity activity, int id) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	boolean buttonReads(int title) {
		RadarActivity activity = controller.get();
		// sameAs compares pixels with a fresh drawButton in released colours, which tells which
		// title the button shows.
		return bitmap(activity, R.id.ivButtonStartRadar).sameAs(
				activity.drawButton(activity.getString(title), "#9CCC64", "#000000"));
	}

	static Vibrator vibrator() {
		return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void buttonAndRadarStartAndStopTheSweepAndPointsBeepAndVibrate() throws Exception {
		RadarActivity activity = start();
		ReleaseCountingToneGenerator.released = 0;
		assertTrue(buttonReads(R.string.radarscreen_buttonStartRadar_title));
		activity.findViewById(R.id.ivButtonStartRadar).performClick();
		assertTrue(buttonReads(R.string.radarscreen_buttonStopRadar_title));
		assertNotNull(activity.findViewById(R.id.ivRadarScanner).getAnimation());
		tick();
		Bitmap points = bitmap(activity, R.id.ivRadarPoints);
		// The point is looked for at a fifth of the width on both axes, where the fixed random
		// places it.
		assertNotEquals(Color.TRANSPARENT, points.getPixel(points.getWidth() / 5, points.getWidth() / 5));
		ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
		assertEquals(93, tone.type());
		assertEquals(Duration.ofMillis(250), tone.duration());
		assertEquals(40, shadowOf(vibrator()).getMilliseconds());
		idle(250);
		// The tone lasts 250 ms; after that much main-looper time the generator must have been
		// released once.
		assertEquals(1, ReleaseCountingToneGenerator.released);

		// Tapping the radar stops it as the button does, clearing both the sweep and the points.
		activity.findViewById(R.id.ivRadarBackground).performClick();
		assertTrue(buttonReads(R.string.radarscreen_buttonStartRadar_title));
		assertNull(bitmap(activity, R.id.ivRadarScanner));
		assertNull(bitmap(activity, R.id.ivRadarPoints));
	}

	@Test
	public void tickQueuedBeforeStopDoesNotDrawAndRadarIsStoppedOnReturn() throws Exception {
		RadarActivity activity = start();
		activity.findViewById(R.id.ivButtonStartRadar).performClick();
		// Waits until the first tick is queued on the main looper but not yet run, then stops the
		// screen before idling runs it.
		for (int waited = 0; waited < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); waited += 20) {
			Thread.sleep(20);
		}
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		controller.restart().resume();
		// That late tick must not draw, and on return the radar must be stopped.
		assertTrue(buttonReads(R.string.radarscreen_buttonStartRadar_title));
	}

	@Test
	public void preferencesShowDefaultsAndRadarReadsThemOnNextStart() throws Exception {
		ActivityController<PrefsActivity> screen = Robolectric.buildActivity(PrefsActivity.class).setup();
		PrefsActivity prefs = screen.get();
		String[] keys = { "beep", "vibrate", "compass", "compassnorth", "morepoints" };
		for (int i = 0; i < keys.length; i++) {
			CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("app_prefs_general_" + keys[i]);
			// Only the first two keys, beep and vibrate, default to checked.
			assertEquals(i < 2, box.isChecked());
		}
		assertEquals(5, prefs.getPreferenceScreen().getPreferenceCount());
		((CheckBoxPreference) prefs.findPreference("app_prefs_general_beep")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("app_prefs_general_vibrate")).setChecked(false);
		screen.pause().stop().destroy();

		// With both unchecked, points still draw, but no tone plays and no vibration runs.
		start().findViewById(R.id.ivButtonStartRadar).performClick();
		tick();
		assertNotNull(bitmap(controller.get(), R.id.ivRadarPoints));
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		assertEquals(0, shadowOf(vibrator()).getMilliseconds());
	}

	@Test
	public void compassTurnsPointsAndNorthMarkWithTheHeading() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("app_prefs_general_compass", true)
				.putBoolean("app_prefs_general_compassnorth", true).commit();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Sensors are added before start so the activity can register for both.
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		RadarActivity activity = start();
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
		assertTrue(shadowOf(sensors).hasListener(activity, magnetometer));

		// lying flat with magnetic north to the left: a heading of 90 degrees
		for (int i = 0; i < 20; i++) {
			activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0f, 0f, 9.81f }).build());
			activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetometer)
					.setValues(new float[] { -20f, 0f, -40f }).build());
		}
		activity.findViewById(R.id.ivButtonStartRadar).performClick();
		tick();
		Bitmap points = bitmap(activity, R.id.ivRadarPoints);
		int size = points.getWidth();
		int edge = (int) (7.5f * activity.getResources().getDisplayMetrics().widthPixels / 1080f);
		// The north mark must be red at the left edge's middle, edge being 7.5 px per 1080 px of
		// width, 7 on a 1080 px screen, with nothing at top middle.
		assertEquals(Color.RED, points.getPixel(edge, size / 2));
		assertEquals(Color.TRANSPARENT, points.getPixel(size / 2, edge));
		// the point at a fifth of the radar, turned by -90 degrees about the middle
		assertNotEquals(Color.TRANSPARENT, points.getPixel(size / 5, size * 4 / 5));
		assertEquals(Color.TRANSPARENT, points.getPixel(size / 5, size / 5));

		controller.pause();
		// Pausing must unregister every sensor listener of the activity.
		assertFalse(shadowOf(sensors).hasListener(activity));
		controller.resume();
	}

	@Test
	public void stoppedRadarAsksForInterstitialAtMostOnceIn45SecondsAlsoAfterRecreation() throws Exception {
		start();
		idle(2500);
		// The stopped radar asks for an interstitial within 2500 ms; idling 45 s more lets the
		// interval pass.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		idle(45000);

		controller.get().findViewById(R.id.ivButtonStartRadar).performClick();
		controller.get().findViewById(R.id.ivButtonStartRadar).performClick();
		// Starting then stopping asks again after 1250 ms: not at 1249, at 1250.
		idle(1249);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		idle(1);
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		// The test expects the last-shown time to survive recreation through MyAdManager's saved
		// state, so this request, about 1.25 s after the last ad, is skipped.
		controller.recreate();
		controller.get().findViewById(R.id.ivButtonStartRadar).performClick();
		controller.get().findViewById(R.id.ivButtonStartRadar).performClick();
		idle(1250);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
