/*
 * Implements a full-screen radar screen that draws concentric circles and a rotating sweep, and
 * shows points that are generated at random, not taken from any sensor or network input. A
 * start/stop toggle (the button or a tap on the radar) starts the scanner animation and a Timer.
 * Both run on the same period, so points are updated once per sweep. Each timer tick is posted to
 * the main thread, where it ages, moves, spawns and redraws points, then plays a tone and
 * vibrates. When the compass preference is on, filtered accelerometer and magnetometer readings
 * set azimuthLast, which rotates the drawn points. Lifecycle calls are also forwarded to
 * MyAdManager.
 */
package de.lanrotro.peopleradar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.peopleradar.helper.MyAdManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the activity and as its own sensor listener, so onResume and onPause register and
 * unregister it directly.
 */
public class RadarActivity extends Activity implements SensorEventListener
{

	// static tags
	private final static String APP_TAG = "de.lanrotro.peopleradar";

	// timenow
	private final Integer timeNow = (int) (System.currentTimeMillis() / 1000);

	/**
	 * Loaded in onResume from the bundled Roboto asset, falling back to Typeface.DEFAULT when
	 * loading throws; drawButton uses it for the label.
	 */
	private Typeface layoutFontFace; // layout type face
	private DisplayMetrics displayMetrics = new DisplayMetrics(); // app display
	private int displayWidth, displayHeight; // display width & height
	/**
	 * Screen width divided by 1080, so every pixel constant below is laid out for a 1080-wide
	 * screen; at 720 px wide it is about 0.667.
	 */
	private float displayScale; // general scale

	// [layout]
	// [layout] Button
	private String layoutButtonUpColor = "#9CCC64";
	/**
	 * Pressed-state colors used by the touch listener; the up colors are used for the normal
	 * state.
	 */
	private String layoutButtonDownColor = "#97EC28";
	private String layoutButtonUpBgcolor = "#000000";
	private String layoutButtonDownBgcolor = "#000000";

	// [radar] radar size + colors   
	private int radarSize;	
	/**
	 * Circle color is shared by the background rings, the middle dot and the scanner gradient.
	 */
	private int radarCircleColor = Color.parseColor("#9CCC64");
	private int radarPointColor = Color.parseColor("#97EC28");
	/**
	 * Used only for the north marker, which is drawn only when the compass and the north
	 * preference are both on.
	 */
	private int radarNorthColor = Color.parseColor("#FF0000");

	// radar view elements
	private ImageView ivTitle = null;	
	/**
	 * All six views are looked up again in onResume, because onStop recycles their bitmaps and
	 * sets these fields to null.
	 */
	private ImageView ivRadarBackground = null;
	private ImageView ivRadarPoints = null;	
	private ImageView ivRadarScanner = null;
	private ImageView ivRadarMiddlePoint = null;
	private ImageView ivButtonStartRadar = null;

	// radar properties
	private boolean isRadarRunning;	
	/**
	 * Kept so that a restart or a stop can cancel the running animation.
	 */
	private RotateAnimation rotateAnimationRadar = null;
	/**
	 * Non-null while points are being updated; setRadarPointer creates it only when it is null, so
	 * repeated starts do not stack timers.
	 */
	private Timer radarPointTimer = null;
	/**
	 * Time of the last point update in milliseconds, or 0 while stopped; the tick subtracts the
	 * difference from each point's lifetime.
	 */
	private long radarTimerTick = 0;
	/**
	 * Both the duration of one scanner turn and the timer period, so each point update falls once
	 * per sweep.
	 */
	private final int radarRoundTime = 2500;

	// prefs	
	private boolean playBeep;	
	/**
	 * Read from the default shared preferences in onCreate; changes there take effect only on the
	 * next onCreate.
	 */
	private boolean doVibrate;
	private boolean useCompass;
	private boolean showCompassNorth;
	private boolean showMorePoints;

	// [random] each point: lifetime in ms, x, y, step x, step y
	private int[][] radarPoints = { {0,0,0,0,0}, {0,0,0,0,0}, {0,0,0,0,0} };
	/**
	 * Shared by spawn chance, lifetime, position and step generation in the timer tick.
	 */
	private final Random random = new Random();

	// [sensor] compass
	private SensorManager sensorManager = null;
	/**
	 * Set only when the compass preference is on; sensorManager stays null otherwise, which is
	 * what onResume and onPause test.
	 */
	private Sensor sensorAccelerometer;
	private Sensor sensorMagnetometer;
	/**
	 * Azimuth is recomputed only once this time has passed; it moves 100 ms ahead after each
	 * accepted change.
	 */
	private long nextSensorTick = 0;
	/**
	 * Low-pass filtered copies of the raw readings, starting at zero, which feed
	 * getRotationMatrix.
	 */
	private float[] sensorValueGravity = new float[3];
	private float[] sensorValueGeomagnetic = new float[3];
	private float azimuth = 0f;
	/**
	 * Last accepted heading in degrees [0, 360); bitmapRadarPoints rotates by it, while azimuth
	 * holds the newest computed value.
	 */
	private float azimuthLast = 0f;

	// [vibrate-beep] <class> 
	private Vibrator vibrator;

	/**
	 * My Ad Manager
	 */
	private Context context = this; // context
	/**
	 * Created with this activity during field initialization, before onCreate runs.
	 */
	private MyAdManager myAdManager = new MyAdManager(this); // Init AdManager

	////////////////////////////////////////////////////////////////////////////
	// [GLOBAL]
	//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the window, the ad manager and the preferences; the views are built later in
		// onResume.
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate RadarActivity");

		// The title feature must be removed before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display on while the radar is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.radar_activity);

		// init Ads
		myAdManager.initAdTypes[0] = true; // Banner
		myAdManager.initAdTypes[1] = true; // Interstitial

		// onCreate
		myAdManager.onCreate();

		/**		 
		 * GET Prefs
		 */
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Beep and vibration default to on, and the compass, north marker and extra points default
		// to off.
		playBeep = prefs.getBoolean("app_prefs_general_beep", true);
		doVibrate = prefs.getBoolean("app_prefs_general_vibrate", true);
		useCompass = prefs.getBoolean("app_prefs_general_compass", false);
		showCompassNorth = prefs.getBoolean("app_prefs_general_compassnorth", false);
		showMorePoints = prefs.getBoolean("app_prefs_general_morepoints", false);

		// Compass
		if(useCompass) {
			// Only the sensors are looked up here; listeners are registered in onResume, so
			// readings arrive only while the activity is resumed.
			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}

		// load Ads		
		myAdManager.loadAd(0); // Banner AD
		// Per its comment, the first argument selects the ad type set up above, and the second is
		// a delay in ms.
		myAdManager.loadAd(1, 2500); // Interstitial AD with 2500ms delay		
	}

	/**
	 * Rebuilds every view and bitmap from scratch, because onStop recycled them, and always starts
	 * in the stopped state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume RadarActivity");

		// At 1080 px wide the scale is 1 and radarSize is 1080 - 142 = 938; at 720 px it is 0.667
		// and radarSize is (int)(720 - 94.67) = 625.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		displayScale = displayWidth / 1080f; // base scale is on HD 1080p
		radarSize = (int)(displayWidth - 142f * displayScale);

		// get font and default linespace
		try {
			// set font
			layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		} catch (Exception e) {
			Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
			// A missing or broken font asset falls back to the default typeface, so button drawing
			// still works.
			layoutFontFace = Typeface.DEFAULT;
		}

		// init  
		isRadarRunning = false;

		//////////////////////////////////////////////////////////////////////
		// view elements & listener

		// Title
		ivTitle = this.findViewById(R.id.ivTitle);
		LinearLayout.LayoutParams layoutParamsLogo = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Title margins and bitmap size scale with the width; at scale 1 the title bitmap is 974 x
		// 130 px.
		layoutParamsLogo.setMargins(
				0, // left
				(int)(90 * displayScale), // top
				0, // right
				(int)(100 * displayScale)); // bottom
		layoutParamsLogo.gravity = Gravity.CENTER_HORIZONTAL;
		Bitmap bitmapTitle = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.title),
				(int)(974 * displayScale),
				(int)(130 * displayScale),
				true);
		ivTitle.setImageBitmap(bitmapTitle);
		ivTitle.setLayoutParams(layoutParamsLogo);

		// Radar background
		ivRadarBackground = this.findViewById(R.id.ivRadarBackground);		
		// The rings are drawn once per resume at radarSize; points, scanner and middle dot use
		// bitmaps of the same size, so their coordinates line up.
		ivRadarBackground.setImageBitmap(bitmapRadarBackground(radarSize));
		// Tapping the radar does the same as the start button: it toggles the state, stamps the
		// start time, updates the animation and timer, and redraws the button label.
		ivRadarBackground.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) 
			{
				isRadarRunning = !isRadarRunning;
				// Reading the time on start makes the first tick age points by almost nothing; 0
				// on stop tells the tick to skip aging.
				radarTimerTick = (isRadarRunning) ? System.currentTimeMillis() : 0; // set new time
				setRadarRotation(); 
				setRadarPointer(); 
				
				// reset startbutton
				ivButtonStartRadar.setImageBitmap(
						drawButton(
								getResources().getString(
										(isRadarRunning) 
										? R.string.radarscreen_buttonStopRadar_title // stop
										: R.string.radarscreen_buttonStartRadar_title), // start
										layoutButtonUpColor, // default color
										layoutButtonUpBgcolor)); // default background color
				
				// load Interstitial ad
				if(isRadarRunning == false) {
					// Requested only on a stop, never on a start.
					myAdManager.loadAd(1, 1250, 45); // Interstitial AD with 1250ms delay
				}				
			}
		});

		ivRadarPoints = this.findViewById(R.id.ivRadarPoints);		
		ivRadarScanner = this.findViewById(R.id.ivRadarScanner);
		// The scanner stays empty until setRadarRotation draws it on start.
		ivRadarScanner.setImageBitmap(null);

		// Button start radar
		LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsButton.setMargins(
				0, // left
				(int)(85 * displayScale), // top
				0, // right
				0); // bottom		

		layoutParamsButton.gravity = Gravity.CENTER_HORIZONTAL;
		// Text is chosen from isRadarRunning, which onResume has just set to false, so the label
		// always reads start here.
		ivButtonStartRadar = this.findViewById(R.id.ivButtonStartRadar);
		ivButtonStartRadar.setLayoutParams(layoutParamsButton);			
		ivButtonStartRadar.setImageBitmap(
				drawButton(
						getResources().getString(
								(isRadarRunning) 
								? R.string.radarscreen_buttonStopRadar_title // stop
								: R.string.radarscreen_buttonStartRadar_title), // start
								layoutButtonUpColor, // default color
								layoutButtonUpBgcolor)); // default background color

		// Button start radar
		ivButtonStartRadar.setOnClickListener(new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{
				isRadarRunning = !isRadarRunning;
				radarTimerTick = (isRadarRunning) ? System.currentTimeMillis() : 0; // set new time
				setRadarRotation();				
				setRadarPointer();					
				
				// reset startbutton
				ivButtonStartRadar.setImageBitmap(
						drawButton(
								getResources().getString(
										(isRadarRunning) 
										? R.string.radarscreen_buttonStopRadar_title // stop
										: R.string.radarscreen_buttonStartRadar_title), // start
										layoutButtonUpColor,
										layoutButtonUpBgcolor));
				
				// load Interstitial ad
				if(isRadarRunning == false) {
					myAdManager.loadAd(1, 1250, 45); // Interstitial AD with 1250ms delay
				}
			}
		});

		// Button touch listener
		ivButtonStartRadar.setOnTouchListener(new View.OnTouchListener()
		{
			// Only repaints the pressed or released look; returning false leaves the event
			// unconsumed, so the click listener still runs on release.
			public boolean onTouch(View v, MotionEvent event) 
			{
				// set button down/up color
				final int buttonTextID = (isRadarRunning) 
						? R.string.radarscreen_buttonStopRadar_title // stop
								: R.string.radarscreen_buttonStartRadar_title; // start

				if(event.getAction() == MotionEvent.ACTION_DOWN) {						
					ivButtonStartRadar.setImageBitmap(
							drawButton(
									getResources().getString(buttonTextID),
									layoutButtonDownColor, // down
									layoutButtonDownBgcolor));						
				}
				else if(event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					ivButtonStartRadar.setImageBitmap(
							drawButton(
									getResources().getString(buttonTextID),
									layoutButtonUpColor, // default
									layoutButtonUpBgcolor));
				}

				// Returning true here would swallow the event and the toggle would never fire.
				return false;
			}
		});

		ivRadarMiddlePoint = this.findViewById(R.id.ivRadarMiddlePoint);
		// A filled dot of radius size/50 at the center, 18.76 px when radarSize is 938.
		ivRadarMiddlePoint.setImageBitmap(bitmapRadarMiddlePoint(radarSize));

		// register sensor manager
		if(sensorManager!=null) {
			// Both sensors report to onSensorChanged at game rate; the filter there smooths the
			// readings.
			sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, sensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);
		}

		// onResume
		myAdManager.onResume();
	}

	/**
	 * Stops the sensor updates but leaves the timer and animation to onStop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause RadarActivity");

		// onPause
		myAdManager.onPause();

		// unregister sensor manager		
		if(sensorManager!=null) {
			// Removes this listener from both sensors at once.
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Stops the animation, timer and vibration, then frees every view bitmap. Each view field is
	 * set to null, so any later use before onResume must check for null.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop RadarActivity");

		// stop Ad
		myAdManager.onStop();

		// clean; a tick already posted to the main thread sees the radar stopped and draws nothing
		isRadarRunning = false;
		if(radarPointTimer != null) {
			radarPointTimer.cancel();
			radarPointTimer = null;
		}
		if(vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		if(rotateAnimationRadar != null) {
			rotateAnimationRadar.cancel();
			rotateAnimationRadar = null;
		}
		if(ivTitle != null) {
			// The drawable is taken before it is detached from the view, so the bitmap can still
			// be recycled afterwards; the same pattern repeats for each view below.
			BitmapDrawable tmpBitmapDrawable = ((BitmapDrawable)ivTitle.getDrawable());
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			ivTitle = null;
			if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
		if(ivRadarPoints != null) {
			BitmapDrawable tmpBitmapDrawable = ((BitmapDrawable)ivRadarPoints.getDrawable());
			ivRadarPoints.setImageBitmap(null);
			ivRadarPoints.setImageDrawable(null);
			ivRadarPoints = null;
			if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
		if(ivRadarScanner != null) {
			BitmapDrawable tmpBitmapDrawable = ((BitmapDrawable)ivRadarScanner.getDrawable());
			ivRadarScanner.setImageBitmap(null);
			ivRadarScanner.setImageDrawable(null);
			ivRadarScanner = null;
			if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
		if(ivRadarBackground != null) {
			BitmapDrawable tmpBitmapDrawable = ((BitmapDrawable)ivRadarBackground.getDrawable());
			ivRadarBackground.setImageBitmap(null);
			ivRadarBackground.setImageDrawable(null);
			ivRadarBackground = null;
			if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
		if(ivButtonStartRadar != null) {
			BitmapDrawable tmpBitmapDrawable = ((BitmapDrawable)ivButtonStartRadar.getDrawable());
			ivButtonStartRadar.setImageBitmap(null);
			ivButtonStartRadar.setImageDrawable(null);
			ivButtonStartRadar = null;
			if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
		if(ivRadarMiddlePoint != null) {
			BitmapDrawable tmpBitmapDrawable = ((BitmapDrawable)ivRadarMiddlePoint.getDrawable());
			ivRadarMiddlePoint.setImageBitmap(null);
			ivRadarMiddlePoint.setImageDrawable(null);
			ivRadarMiddlePoint = null;
			if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
	}

	/**
	 * Only logs and forwards to the ad manager; cleanup has already run in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy RadarActivity");

		// onDestroy
		myAdManager.onDestroy();
	}

	/**
	 * Lets the ad manager add its own entries to the saved state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState RadarActivity");

		// onSaveInstanceState
		myAdManager.onSaveInstanceState(outState);
	}

	/**
	 * The ad manager restores its state before the framework's default restore runs.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		Log.i(APP_TAG, "onRestoreInstanceState RadarActivity");

		// onRestoreInstanceState
		myAdManager.onRestoreInstanceState(savedInstanceState);

		// Called after the ad manager has restored its state.
		super.onRestoreInstanceState(savedInstanceState);
	}

	///////////////////////////////////////////////////////////////////////
	// Sensor listener
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	/**
	 * Smooths each sensor's vector, then at most every 100 ms after a change it derives the
	 * heading and accepts it only if it moved by at least one degree.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		synchronized (this)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				// low-pass filter factor
				final float alpha = 0.97f;
				
				// Each reading moves the filtered value by 3%: from 0 with a sample of 9.81, one
				// step gives 0.294, so the filter needs many events to settle.
				sensorValueGravity[0] = sensorValueGravity[0] * alpha + event.values[0] * (1-alpha);
				sensorValueGravity[1] = sensorValueGravity[1] * alpha + event.values[1] * (1-alpha);
				sensorValueGravity[2] = sensorValueGravity[2] * alpha + event.values[2] * (1-alpha);				
			}

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				// low-pass filter factor
				final float alpha = 0.97f;
				
				sensorValueGeomagnetic[0] = sensorValueGeomagnetic[0] * alpha + event.values[0] * (1-alpha);
				sensorValueGeomagnetic[1] = sensorValueGeomagnetic[1] * alpha + event.values[1] * (1-alpha);
				sensorValueGeomagnetic[2] = sensorValueGeomagnetic[2] * alpha + event.values[2] * (1-alpha);				
			}

			// nextSensorTick only moves forward after an accepted change; until then the heading
			// is recomputed on every event.
			if(System.currentTimeMillis() >= nextSensorTick) {
				float R[] = new float[9];
				float I[] = new float[9];

				// When the two vectors do not yield a rotation matrix, getRotationMatrix returns
				// false and the heading keeps its last value.
				boolean success = SensorManager.getRotationMatrix(R, I, sensorValueGravity, sensorValueGeomagnetic);
				if(success) {
					float orientation[] = new float[3];
					SensorManager.getOrientation(R, orientation);

					// getOrientation gives radians in [-π, π]; converting to degrees, adding 360
					// and taking modulo 360 maps -90° to 270° and 45° to 45°.
					azimuth = (float)((Math.toDegrees(orientation[0]) + 360)%360);

					// Changes under one degree are ignored to damp jitter; across north, 359.5 to
					// 0.2 still counts as a change, because the plain difference is used.
					if(azimuth >= (azimuthLast + 1) || azimuth <= (azimuthLast - 1)) {
						// set last
						azimuthLast = azimuth;
						// new tick
						nextSensorTick = System.currentTimeMillis() + 100L;
					}					
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////
	// OWN METHODES
	//

	/**
	 * @param String buttonText: Text of the button 
	 * @param String bordercolor: border and text color
	 * @param String backgroundcolor: background color
	 * @return Bitmap with the drawn button
	 */
	public Bitmap drawButton(
			String buttonText,			 
			String bordercolor,
			String backgroundcolor) 
	{
		// Builds a new bitmap on every call, including every touch down and up. At scale 1 it is
		// 970 x 120 px, and the label is centered with its baseline at 84 px.
		final Bitmap bitmap = Bitmap.createBitmap(
				displayWidth - (int)(110 * displayScale), // maxsize       
				(int)(120 * displayScale), // maxsize
				Bitmap.Config.ARGB_8888);

		// canvas
		Canvas c = new Canvas(bitmap);

		// paint
		Paint paint = new Paint();		 
		paint.setTypeface(layoutFontFace); // set typeface
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		// The border comes from filling the whole rounded rect in the border color, then filling a
		// rect inset by 1 px in the background color, which leaves a 1-px outline.
		paint.setColor(Color.parseColor(bordercolor));
		// draw border
		c.drawRoundRect(
				new RectF(
						0,
						0,
						bitmap.getWidth(),
						bitmap.getHeight()), 12f, 12f, paint);
		// background
		paint.setColor(Color.parseColor(backgroundcolor));
		// draw background
		c.drawRoundRect(
				new RectF(
						1,
						1,
						bitmap.getWidth()-1,
						bitmap.getHeight()-1), 12f, 12f, paint);
		// text
		paint.setColor(Color.parseColor(bordercolor));
		// The label is drawn in the border color, partly transparent.
		paint.setAlpha(200);		
		paint.setTextSize(72 * displayScale);
		paint.setFakeBoldText(false);
		// The x coordinate is the center because the text align is CENTER; y is the text baseline,
		// not its top.
		c.drawText(buttonText, bitmap.getWidth() / 2, 84 * displayScale, paint);

		return bitmap;
	}	

	/**
	 * @param int size: size of the bitmap for the radar background
	 * @return Bitmap with the radar circles
	 */
	private Bitmap bitmapRadarBackground(int size) 
	{
		// Six rings share one center. With size 938 and scale 1, the center is 469, the stroke is
		// 3, and the ring step is (469 - 6) / 6 ≈ 77.2, so the outer ring has radius ≈ 463 and its
		// stroke stays inside the bitmap.
		final Bitmap bitmap = Bitmap.createBitmap(
				size,
				size,
				Bitmap.Config.ARGB_8888);

		// canvas
		Canvas c = new Canvas(bitmap);

		// paint
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		final float circlePointRadius = size / 2f;
		// The stroke width scales with the screen, and twice it is kept free at the edge so the
		// outer ring is not clipped.
		final float circleLineWidth = 3f * displayScale;
		// set generell properties
		paint.setColor(radarCircleColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(circleLineWidth);

		int circleCount = 6;
		// Ring i has radius i times this step, for i from 1 to 6.
		float circleRadius = (circlePointRadius - circleLineWidth*2) / circleCount;

		// draw circles
		for(int i=1; i <= circleCount; i++) {
			c.drawCircle(
					circlePointRadius, circlePointRadius, // point x/y
					i * circleRadius, // radius
					paint); // paint
		}

		return bitmap;
	}

	/**
	 * @param int size: size of the bitmap for the radar middle point
	 * @return Bitmap with the radar middle point
	 */
	private Bitmap bitmapRadarMiddlePoint(int size) 
	{
		Log.d(APP_TAG, "setRadarMiddlePoint()");

		final Bitmap bitmap = Bitmap.createBitmap(
				size,
				size,
				Bitmap.Config.ARGB_8888);

		// canvas
		Canvas c = new Canvas(bitmap);

		// paint
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		final float circlePointRadius = size / 2f;
		// The dot is one twenty-fifth of the half size, the same radius bitmapRadarPoints uses for
		// points.
		final float circleRadius = circlePointRadius / 25f;

		// set generell properties
		paint.setColor(radarCircleColor);
		paint.setStyle(Paint.Style.FILL);
		// draw circle
		c.drawCircle(circlePointRadius, circlePointRadius, circleRadius, paint);

		return bitmap;
	}

	/**
	 * @param int size: size of the bitmap for the radar scanner
	 * @return Bitmap with scalable elements: radarScanner
	 */
	private Bitmap bitmapRadarScanner(int size) 
	{
		Log.d(APP_TAG, "setRadarScanner()");

		final Bitmap bitmap = Bitmap.createBitmap(
				size,
				size,
				Bitmap.Config.ARGB_8888);

		// canvas
		Canvas c = new Canvas(bitmap);

		// paint
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// The gradient runs clockwise from fully transparent at 3 o'clock to the circle color just
		// before 3 o'clock, so one edge is sharp and the tail fades out.
		final float areaPointRadius = size / 2f;
		// set generell properties
		paint.setAlpha(100);
		// The paint alpha of 100 dims the whole gradient over the rings.
		paint.setStyle(Paint.Style.FILL);

		// create shader
		SweepGradient shader = new SweepGradient(
				areaPointRadius, areaPointRadius, 
				0, 
				radarCircleColor);
		// The shader supplies the colors of the filled full-circle arc below.
		paint.setShader(shader);

		// init rectangle
		RectF cRect = new RectF();
		// The rect covers the whole bitmap, so the arc is the full inscribed circle.
		cRect.set(0, 0, size, size);

		// draw the arc
		c.drawArc(cRect, 0, 360, true, paint);

		// The paint is reset even though it is discarded right after.
		paint.setShader(null);
		paint.setAlpha(255);

		return bitmap;
	}

	/**
	 * @param int size: size of the bitmap for the radar points
	 * @return Bitmap with the current radar points
	 */
	private Bitmap bitmapRadarPoints(int size) 
	{
		Log.d(APP_TAG, "bitmapRadarPoints()");

		final Bitmap bitmap = Bitmap.createBitmap(
				size,
				size,
				Bitmap.Config.ARGB_8888);

		// canvas + paint
		Canvas c = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// compass on/off
		if(useCompass) {
			// With the compass on, the canvas is turned by the negative heading around the center.
			// Facing east (90°), the top of the radar frame moves to the left, so the north marker
			// appears at the left.
			c.save(Canvas.MATRIX_SAVE_FLAG);
			// The same rotation applies to the points and the north marker, and the restore below
			// undoes it.
			c.rotate(-azimuthLast, size/2, size/2);
		}

		final float areaPointRadius = size / 2f;
		final float circleRadius = areaPointRadius / 25f;

		// get areas
		paint.setColor(radarPointColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(200);
		for(int i=0; i < radarPoints.length; i++) {
			// Only slots with a positive lifetime and positive coordinates are drawn; free slots
			// hold all zeros.
			if(radarPoints[i][0]>= 1 
					&& radarPoints[i][1]>= 1 
					&& radarPoints[i][2]>= 1) {
				// A point that has drifted out of the circle is not drawn, even before the next
				// tick resets it.
				if(isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) {
					c.drawCircle(radarPoints[i][1], radarPoints[i][2], circleRadius, paint);
				}
			}
		}

		// set north border mark
		if(useCompass) {			
			// The marker sits at the top middle of the rotated frame, so it shows the direction of
			// north.
			if(showCompassNorth) {
				// The y offset is 3 × 2.5 × scale = 7.5 px at scale 1, with a radius of 10 ×
				// scale.
				final float radarSizeStroke = 3f;
				
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(radarNorthColor);
				paint.setAlpha(255);
				// top middle
				c.drawCircle(
						size / 2f, 
						radarSizeStroke * 2.5f * displayScale, // + radius & circle size
						10 * displayScale, 
						paint);
			}
			// restore canvas when using compass
			c.restore();
		}
		return bitmap;
	}

	/**
	 * Starts or stops the scanner rotation depending on isRadarRunning
	 */
	private void setRadarRotation()
	{
		// On start it draws a fresh scanner bitmap and runs an endless linear 360° turn. On stop
		// it clears the animation and the image. Nothing happens while the view is null, for
		// example after onStop.
		Log.d(APP_TAG, "startRadarRotation()");

		if(ivRadarScanner != null) {			
			if(isRadarRunning) {
				// Bitmap with size original + padding
				ivRadarScanner.setImageBitmap(bitmapRadarScanner(radarSize));
				if(rotateAnimationRadar != null) {
					rotateAnimationRadar.cancel();
					rotateAnimationRadar = null;
				}
				// Turning from 270 to 630 degrees is one full turn that starts rotated 270°
				// clockwise, so the sharp gradient edge, drawn at 3 o'clock, begins each round at
				// the top.
				rotateAnimationRadar = new RotateAnimation(
						270, 630,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimationRadar.setInterpolator(new LinearInterpolator());
				// Keeps the final transform when the animation ends; with infinite repeats it
				// mainly matters after cancel.
				rotateAnimationRadar.setFillAfter(true);
				rotateAnimationRadar.setRepeatMode(Animation.RESTART);				
				// The 2500 ms turn matches the timer period in setRadarPointer, which is started
				// right after this in both click handlers.
				rotateAnimationRadar.setDuration(radarRoundTime);
				rotateAnimationRadar.setRepeatCount(Animation.INFINITE);				
				rotateAnimationRadar.start();
				ivRadarScanner.startAnimation(rotateAnimationRadar);
			} else {
				// The field is kept after cancel; a later start cancels it again and replaces it.
				if(rotateAnimationRadar != null) {
					rotateAnimationRadar.cancel();
				}
				ivRadarScanner.clearAnimation();
				ivRadarScanner.setImageBitmap(null);
			}
		}
	}

	/**
	 * SetRadarPointer
	 */
	private void setRadarPointer() 
	{
		// On start it creates one Timer that fires immediately and then every radarRoundTime ms.
		// Each firing only posts work to a Handler made here on the calling (main) thread, so the
		// points, views, sound and vibration are touched only there. On stop it cancels the timer
		// and clears the points image; radarPoints itself is not cleared, so a later start
		// continues with the points still in it.
		Log.d(APP_TAG, "setRadarPointer()");
		if(isRadarRunning) {
			// init handler for run() method			
			final Handler handler = new Handler();
			// A second start while a timer exists adds nothing, so only one timer ever feeds the
			// handler.
			if(radarPointTimer == null) {
				Log.d(APP_TAG, "setRadarPointer(TRUE)");
				// Runs on the Timer's own thread; it must not touch views, which is why it only
				// posts.
				final TimerTask radarPointTimerTask = new TimerTask() {
					public void run() {
						// post a runnable to the handler				
						handler.post(new Runnable()	{
							public void run() 
							{
								// The state may have changed between posting and running, so a
								// stopped radar makes the tick cancel the timer instead of
								// drawing.
								if(isRadarRunning == false) {
									if(radarPointTimer != null) {
										radarPointTimer.cancel();
										radarPointTimer = null;
									}
								} else {

									// One tick ages each live point by the time since the last
									// tick, moves it by its step, and frees it when expired or
									// outside the circle. It then may spawn points, redraws them,
									// and signals.
									final long currentTick = System.currentTimeMillis();
									boolean newPoint = false;

									// check points on radar
									if(radarTimerTick >= 1) {
										// Example: a point with lifetime 7000 goes to 4500 and
										// moves after the first 2500 ms tick, then to 2000 and
										// moves again, and is freed at -500 on the third.
										for(int i=0; i < radarPoints.length; i++) {
											// delta of lifetime
											radarPoints[i][0] -= (int)(currentTick - radarTimerTick);
											// set new position
											if(radarPoints[i][0] >= 1) {
												// Steps are never negative, so points only drift
												// right and down until they leave the circle.
												radarPoints[i][1] += radarPoints[i][3];
												radarPoints[i][2] += radarPoints[i][4];
											} 
											// reset point after lifetime or when outside radar circle
											if(radarPoints[i][0] <= 0 || isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize) == false) {
												// All five values go back to zero, which is what
												// marks the slot as free for the spawn loop and the
												// draw loop.
												radarPoints[i][0] = 0;
												radarPoints[i][1] = 0;
												radarPoints[i][2] = 0;
												radarPoints[i][3] = 0;
												radarPoints[i][4] = 0;
											}
										}
									}

									// set new point										
									if(random.nextInt((showMorePoints ? 10 : 20)) <= 4) {
										// The spawn chance per tick is 5 in 20 (25%), or 5 in 10
										// (50%) with more points on.
										Log.d(APP_TAG, "generate new RadarPoint");
										// The loop fills free slots in order until a random stop;
										// at most all three slots fill in one tick.
										boolean setNewPoint = true; // new point
										for(int i=0; i < radarPoints.length; i++) {											
											// fill free slots
											if(setNewPoint && radarPoints[i][0] == 0 && radarPoints[i][1] == 0 && radarPoints[i][2] == 0) {
												// set time generated min: 2500 max: 22499
												radarPoints[i][0] = random.nextInt(20000) + 2500;
												// random position, retried until inside the radar circle
												radarPoints[i][1] = random.nextInt(radarSize - (int)(50 * displayScale)) + (int)(25 * displayScale);
												// Each coordinate falls in [25s, radarSize - 25s)
												// for scale s, so 25 to 912 when radarSize is 938.
												// Corners of that square lie outside the circle,
												// which is why the loop below redraws until
												// isPointOnRadar holds.
												radarPoints[i][2] = random.nextInt(radarSize - (int)(50 * displayScale)) + (int)(25 * displayScale);
												// check inside radar
												while(isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize) == false) {
													radarPoints[i][1] = random.nextInt(radarSize - (int)(50 * displayScale)) + (int)(25 * displayScale);
													radarPoints[i][2] = random.nextInt(radarSize - (int)(50 * displayScale)) + (int)(25 * displayScale);
												}
												// The per-tick step is 0 to 49 px at scale 1; a step
												// of 0 leaves the point in place.
												radarPoints[i][3] = random.nextInt((int)(50 * displayScale));
												radarPoints[i][4] = random.nextInt((int)(50 * displayScale));
												// maybe stop adding further points
												if(random.nextInt((showMorePoints ? 15 : 10)) <= 7) {
													// After each spawned point, further spawning stops
													// with chance 8 in 10, or 8 in 15 with more points
													// on.
													setNewPoint = false;
												}
												newPoint = true; // beep new point
											}
										}
									}

									// draw the new points
									ivRadarPoints.setImageBitmap(bitmapRadarPoints(radarSize));

									// Sound
									if(newPoint == true) {
										// beeep
										if(playBeep) {
											// A new point gets the loudest and longest signal:
											// volume 80 for 250 ms, and a 40 ms vibration.
											final ToneGenerator tnGeneratorPoint = new ToneGenerator(AudioManager.STREAM_ALARM, 80);
											tnGeneratorPoint.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 250);
											// released once the tone has played, so generators do not pile up
											handler.postDelayed(new Runnable() {
												public void run() { tnGeneratorPoint.release(); }
											}, 250);
										}
										// vibrate
										if(doVibrate) {
											// The vibrator is fetched on first use; later uses
											// cancel any running pattern before the new pulse.
											if(vibrator == null) {
												vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
											} else {
												vibrator.cancel();
											}									
											vibrator.vibrate(40);
										}
									} else {									
										// Lifetimes are either zero or positive after the aging
										// loop, so a sum of at least 1 means at least one point is
										// still live.
										int checkSum = 0;
										for(int i=0; i < radarPoints.length; i++) {
											checkSum += radarPoints[i][0];
										}
										// points still on radar
										if(checkSum >= 1) {
											// Live points without a new one give a quieter 100 ms
											// tone at volume 60 and a 20 ms pulse.
											if(playBeep) {
												final ToneGenerator tnGeneratorScanner = new ToneGenerator(AudioManager.STREAM_ALARM, 60);
												tnGeneratorScanner.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
												// released once the tone has played, so generators do not pile up
												handler.postDelayed(new Runnable() {
													public void run() { tnGeneratorScanner.release(); }
												}, 100);
											}
											// vibrate
											if(doVibrate) {
												if(vibrator == null) {
													vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
												} else {
													vibrator.cancel();
												}									
												vibrator.vibrate(20);
											}
										// scanning	
										} else {
											// An empty radar gives only a faint 50 ms tone at
											// volume 40 and no vibration.
											if(playBeep) {
												final ToneGenerator tnGeneratorScanner = new ToneGenerator(AudioManager.STREAM_ALARM, 40);
												tnGeneratorScanner.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
												// released once the tone has played, so generators do not pile up
												handler.postDelayed(new Runnable() {
													public void run() { tnGeneratorScanner.release(); }
												}, 50);
											}
										}									
									}
									
									// set new time
									radarTimerTick = currentTick;
								}
							}
						});
					}
				};												
				// Init timer and set time intervall and run timer task
				radarPointTimer = new Timer();
				// Delay 0 runs the first tick at once; the period is the same as one scanner turn.
				radarPointTimer.schedule(radarPointTimerTask, 0, radarRoundTime);
			}
		// stop timer
		} else {
			// Clearing the image only when a timer existed means a stop with no timer leaves the
			// view as it was.
			if(radarPointTimer != null) {
				radarPointTimer.cancel();
				radarPointTimer = null;
				ivRadarPoints.setImageBitmap(null);
			}
		}
	}

	/**
	 * Checks whether a point lies inside the radar circle of the given bitmap size
	 */
	private boolean isPointOnRadar(int pointX, int pointY, int size) 
	{
		// Tests whether the squared distance from the center (size/2, size/2) is at most r². With
		// size 938, r = 469: (469, 100) gives 136161 ≤ 219961 and is inside, while (100, 100)
		// gives 272322 and is outside. Points on the edge count as inside.
		int r = size / 2;
		// Integer math is used throughout, so an odd size loses half a pixel of radius: 625 gives
		// r = 312.
		if (((r - pointX) * (r- pointX)) + ((r - pointY) * (r - pointY)) <= (r * r)) {
			return true;
		} else {
			return false;
		}
	}
}
