/*
 * Runs the app's start screen. onCreate counts launches in the "app_prefs" preferences, asks once
 * for cookie consent before loading the first ad, and offers a rating prompt on the 10th, 20th and
 * 30th start; on other starts it may run a daily check for new apps. onResume scales a title image
 * and six drawn text buttons to the display width, and touch listeners swap pressed and normal
 * images made by drawButton. onStop detaches and recycles those bitmaps and clears the view
 * fields, so each onResume must build them again. Every lifecycle callback is forwarded to the ad
 * manager, and both the back key and the Exit button lead to the quit dialog in quitApp.
 */
package de.lanrotro.peopleradar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.peopleradar.helper.MyAdManager;
import de.lanrotro.peopleradar.helper.MyHelper;
import de.lanrotro.peopleradar.helper.MyNewAppsChecker;

public class MainActivity extends Activity
{
	private static final String APP_TAG = "de.lanrotro.peopleradar";
	
	/**
	 * Minimum gap, in seconds, between new-app checks; it is compared against timeNow, which is
	 * also in seconds.
	 */
	private static final int newAppCheckDelay = 86400;    // 60*60*24 = 1 day
	/**
	 * Seconds since the epoch, taken once when the activity object is built, so every timestamp
	 * written during this launch has the same value; the cast narrows the long seconds value to
	 * int.
	 */
	private final Integer timeNow = (int)(System.currentTimeMillis() / 1000);            // current UNIX timestamp
	
	private Typeface layoutFontFace;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Width and height in pixels, refreshed in each onResume; displayScale is the width divided by
	 * a 1080 px reference, and every layout size below is given for that reference width and
	 * multiplied by it.
	 */
	private int displayWidth;
	private int displayHeight;
	private float displayScale;
	/**
	 * Outline and text colors for the normal (up) and pressed (down) button images; both
	 * background colors are identical, so pressing changes only the outline and label color. Each
	 * string must be a format Color.parseColor accepts.
	 */
	private String layoutButtonUpColor = "#9CCC64";
	private String layoutButtonDownColor = "#97EC28";
	private String layoutButtonUpBgcolor = "#000000";
	private String layoutButtonDownBgcolor = "#000000";
	
	/**
	 * All of these are looked up again in every onResume; ivTitle, buttonStart, buttonMoreApps,
	 * buttonAbout, buttonRate and buttonExit are set to null in onStop after their bitmaps are
	 * recycled.
	 */
	private ImageView ivTitle = null;
	private ImageView buttonStart = null;
	private ImageView buttonPreferences = null;
	private ImageView buttonMoreApps = null;
	private ImageView buttonAbout = null;
	private ImageView buttonRate = null;
	private ImageView buttonExit = null;
	
	/** Activity context for use in listeners */
	private Context context = this;
	
	/**
	 * Created with the activity object, before onCreate runs; each lifecycle callback below
	 * forwards to the matching method on it.
	 */
	private MyAdManager myAdManager = new MyAdManager(this);
	
	// #######################################################################
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before setContentView, because the platform accepts window features only
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        Log.i(APP_TAG, "onCreate MainActivity");
        
        setContentView(R.layout.main_activity);
        
        // ##################### create MyHelper
        MyHelper myHelper = new MyHelper(this);
        
        // ... show ads (banner) ...
    	myAdManager.initAdTypes[0] = true;
        
        // The first initAdTypes flag is set before onCreate is forwarded; loadAd(0) is called
        // later, only once cookie consent is known.
        myAdManager.onCreate();
        
        /* Read Preferences */
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // Missing keys read as 0 or false, so a first launch looks like counter 0, no first-start
        // time, no earlier new-app check and no cookie consent.
        int prefsStartCounter = prefs.getInt("appStartCounter", 0);
        int prefsStartFirst = prefs.getInt("appStartFirst", 0);
        int prefsLastNewAppCheck = prefs.getInt("appLastNewMsg", 0);
        boolean prefsAcceptCookies = prefs.getBoolean("appAcceptCookies", false);
        
        // Counts this launch. On the very first start the stored 0 becomes 1, which keeps the
        // new-app check below (it needs 2 or more) from running.
        prefsStartCounter++;
        
        /* Write Preferences */
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("appStartCounter", prefsStartCounter);
        // The first-start time is written only while none is stored, so later launches keep the
        // original value.
        if (prefsStartFirst <= 0)
        	prefEditor.putInt("appStartFirst", this.timeNow);
        prefEditor.putInt("appStartLast", this.timeNow);
        // apply writes to disk in the background, but later reads of the same preferences see the
        // new values at once.
        prefEditor.apply();
        
        /* Accept Cookies? */
        if (prefsAcceptCookies == false) {
	        // The consent dialog has only a positive button. If it is closed any other way,
	        // nothing is stored, loadAd(0) is not called from here, and the dialog appears again
	        // on the next onCreate.
	        final AlertDialog.Builder dlgAcceptCookies = new AlertDialog.Builder(this);
	        
	        dlgAcceptCookies.setIcon(android.R.drawable.ic_dialog_alert);
	        dlgAcceptCookies.setTitle(getResources().getString(R.string.app_name));
	        dlgAcceptCookies.setMessage(getResources().getString(R.string.dialog_acceptcookies_question));
	        dlgAcceptCookies.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		/* Write Preferences */
            		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
                    // MODE_PRIVATE keeps them to the app and matches the mode used when the
                    // preferences were first read.
                    SharedPreferences.Editor prefEdit = prefs.edit();
                    // Once this flag is stored, later launches take the else branch below and load
                    // the ad without asking.
                    prefEdit.putBoolean("appAcceptCookies", true);
                    prefEdit.apply();
                    
                    // In this branch the ad is requested only from inside the click handler, that
                    // is, after consent.
                    myAdManager.loadAd(0);
                    
	        		dialog.dismiss();
	        	}
	        });
	        
	        final AlertDialog dialog = dlgAcceptCookies.create();
	        dialog.show();
        } else {
        	// Consent was given in an earlier launch, so the ad loads right away.
        	myAdManager.loadAd(0);
        }
        
        // 10, 20, 30 times app-start:
        if ((prefsStartCounter == 10) || (prefsStartCounter == 20) || (prefsStartCounter == 30)) {
	        // Offered on exactly the 10th, 20th and 30th launch. Because the new-app check sits in
	        // the else branch, those three launches skip it.
	        final AlertDialog.Builder dlgRateMarket = new AlertDialog.Builder(this);
	        
	        dlgRateMarket.setIcon(android.R.drawable.ic_dialog_alert);
	        dlgRateMarket.setTitle(getResources().getString(R.string.app_name));
	        dlgRateMarket.setMessage(getResources().getString(R.string.dialog_ratemarket_question));
	        dlgRateMarket.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		// Opens the store link from resources with ACTION_VIEW.
	        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
	        		startActivity(intent);
	        		dialog.dismiss();
	        	}
	        });
	        // No only closes the dialog and stores nothing, so the prompt comes back at the next
	        // milestone count.
	        dlgRateMarket.setNegativeButton(getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		dialog.dismiss();
	        	}
	        });
	        
	        final AlertDialog dialog = dlgRateMarket.create();
	        dialog.show();
        } else {
        	// Check for new apps or messages 
        	if (prefsStartCounter >= 2) {
		        // Runs only from the second launch on, and only when a network connection is
		        // reported.
		        if (myHelper.isNetworkConnected() == true) {
		        	// Both sides are in seconds. If the last check was stored at T, a new request
		        	// is made on the first launch at or after T + 86400. A stored 0 (never
		        	// checked) passes for any current time.
		        	if ((prefsLastNewAppCheck+MainActivity.newAppCheckDelay) <= this.timeNow) {
		        		MyNewAppsChecker myNewAppsChecker = new MyNewAppsChecker(this);
		        		// The request URL comes from the app_newjson string resource.
		        		myNewAppsChecker.doRequest(getResources().getString(R.string.app_newjson));
		        	}
		        }
        	}
        }
    }
    
    @Override
    public void onResume()
    {
        // The whole screen is rebuilt on each resume because onStop recycled the previous bitmaps
        // and cleared the view fields.
        super.onResume();
        
        Log.i(APP_TAG, "onResume MainActivity");
        
        /*
         * get width, height and scale
         */
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;
        // Scale relative to a 1080 px wide layout: 1080 px gives 1.0 and 720 px gives about 0.667.
        // Only the width is used, so heights scale with the width as well.
        displayScale = (float)displayWidth / 1080;
        
        /*
         * Set Typeface
         */
        try {
        	// If the font asset cannot be loaded, the exception is logged and the default typeface
        	// is used instead, so drawButton still has a typeface to set.
        	layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        } catch (Exception e) {
        	Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
        	layoutFontFace = Typeface.DEFAULT;
        }

        /* 
         * set title
         */
        ivTitle = findViewById(R.id.ivTitle);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        	LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins in reference pixels. At scale 0.667 the title gets about 66 px above it and 73
        // px below it after the int casts.
        layoutParams.setMargins(0, (int)(100*displayScale), 0, (int)(110*displayScale));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The decoded resource is redrawn at 974x130 reference pixels; at a 720 px width that
        // comes to 649x86 after the int casts.
        Bitmap logoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.title),
        		(int)(974*displayScale), (int)(130*displayScale), true);
        ivTitle.setImageBitmap(logoBitmap);
        ivTitle.setLayoutParams(layoutParams);
        
        /*
         * set buttons - start
         */
        buttonStart = findViewById(R.id.ivButtonStart);
        buttonPreferences = findViewById(R.id.ivButtonPreferences);
        buttonMoreApps = findViewById(R.id.ivButtonMoreApps);
        buttonAbout = findViewById(R.id.ivButtonAbout);
        buttonRate = findViewById(R.id.ivButtonRate);
        buttonExit = findViewById(R.id.ivButtonExit);
        
        // A single LayoutParams object is shared by all six buttons, so changing it later changes
        // the spacing of every button. The 60 px bottom margin becomes 40 px at scale 0.667.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, 0, 0, (int)(60*displayScale));
        buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        
        /* set buttons - start */
        buttonStart.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// context is the activity; inside the anonymous listener, this would refer to the
				// listener itself.
				Intent intent = new Intent(context, RadarActivity.class);
            	startActivity(intent);
			}
        });
        
        // Shows the pressed image on ACTION_DOWN and the normal image on ACTION_UP or
        // ACTION_CANCEL, drawing a new bitmap through drawButton on each swap. Returning false
        // leaves the event unconsumed, so the click listener above still fires.
        buttonStart.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	    	      if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	    	buttonStart.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonDownColor, layoutButtonDownBgcolor));
	    	      } else
	    	      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    	    	buttonStart.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonUpColor, layoutButtonUpBgcolor));
	    	      }
	    	      return false;
        	}
        });
        buttonStart.setLayoutParams(buttonLayoutParams);
        
        /* set buttons - preferences */
        buttonPreferences.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonPreferences.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PrefsActivity.class);
            	startActivity(intent);
			}
        });
        
        // Same pressed and normal image swap as the Start button, using the Preferences label.
        buttonPreferences.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	    	      if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	    	buttonPreferences.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonDownColor, layoutButtonDownBgcolor));
	    	      } else
	    	      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    	    	buttonPreferences.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonUpColor, layoutButtonUpBgcolor));
	    	      }
	    	      return false;
        	}
        });
        buttonPreferences.setLayoutParams(buttonLayoutParams);
        
        /* set buttons - more apps */
        buttonMoreApps.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonMoreApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreGamesActivity.class);
            	startActivity(intent);
			}
        });
        
        buttonMoreApps.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	    	      if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	    	buttonMoreApps.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonDownColor, layoutButtonDownBgcolor));
	    	      } else
	    	      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    	    	buttonMoreApps.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonUpColor, layoutButtonUpBgcolor));
	    	      }
	    	      return false;
        	}
        });
        buttonMoreApps.setLayoutParams(buttonLayoutParams);
        
        /* set buttons - about */
        buttonAbout.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, AboutActivity.class);
            	startActivity(intent);
			}
        });
        
        buttonAbout.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	    	      if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	    	buttonAbout.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonDownColor, layoutButtonDownBgcolor));
	    	      } else
	    	      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    	    	buttonAbout.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonUpColor, layoutButtonUpBgcolor));
	    	      }
	    	      return false;
        	}
        });
        buttonAbout.setLayoutParams(buttonLayoutParams);
        
        /* set buttons - rate */
        buttonRate.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the same store link as the rating prompt in onCreate.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
            	startActivity(intent);
			}
        });
        
        buttonRate.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	    	      if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	    	buttonRate.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonDownColor, layoutButtonDownBgcolor));
	    	      } else
	    	      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    	    	buttonRate.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonUpColor, layoutButtonUpBgcolor));
	    	      }
	    	      return false;
        	}
        });
        buttonRate.setLayoutParams(buttonLayoutParams);
        
        /* set buttons - exit */
        buttonExit.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Exit does not finish the activity directly; it opens the same confirmation
				// dialog as the back key.
				quitApp();
			}
        });
        
        buttonExit.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	    	      if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	    	buttonExit.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonDownColor, layoutButtonDownBgcolor));
	    	      } else
	    	      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    	    	buttonExit.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonUpColor, layoutButtonUpBgcolor));
	    	      }
	    	      return false;
        	}
        });
        buttonExit.setLayoutParams(buttonLayoutParams);
        
        // ... Anzeigen ...
		myAdManager.onResume();
    }
    
    @Override
    public void onPause()
    {
        // Pause and stop each call the platform method first and then forward to the ad manager.
        super.onPause();
        
        Log.i(APP_TAG, "onPause MainActivity");
        
		myAdManager.onPause();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        Log.i(APP_TAG, "onStop MainActivity");
        
		// The ad manager is stopped before the views are torn down.
		myAdManager.onStop();
		
		/* recycle image views */
        if (ivTitle != null) {
        	// The drawable is read before the view is cleared so its bitmap can still be reached.
        	// The view lets go of it before recycle, so it never draws a recycled bitmap. The cast
        	// holds because onResume set the image with setImageBitmap.
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable)ivTitle.getDrawable();
        	ivTitle.setImageBitmap(null);
        	ivTitle.setImageDrawable(null);
        	// Setting the field to null marks this view as handled, so the null check above skips
        	// it if onStop runs again before the next onResume.
        	ivTitle = null;
        	if (tmpBitmapDrawable != null) {
        		Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
        		if (tmpBitmap != null) {
        			if (tmpBitmap.isRecycled() == false) {
        				tmpBitmap.recycle();
        			}
        		}
        	}
        }
        
        // Each button goes through the same detach-then-recycle sequence as the title.
        if (buttonStart != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable)buttonStart.getDrawable();
        	buttonStart.setImageBitmap(null);
        	buttonStart.setImageDrawable(null);
        	buttonStart = null;
        	if (tmpBitmapDrawable != null) {
        		Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
        		if (tmpBitmap != null) {
        			if (tmpBitmap.isRecycled() == false) {
        				tmpBitmap.recycle();
        			}
        		}
        	}
        }
        
        if (buttonMoreApps != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable)buttonMoreApps.getDrawable();
        	buttonMoreApps.setImageBitmap(null);
        	buttonMoreApps.setImageDrawable(null);
        	buttonMoreApps = null;
        	if (tmpBitmapDrawable != null) {
        		Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
        		if (tmpBitmap != null) {
        			if (tmpBitmap.isRecycled() == false) {
        				tmpBitmap.recycle();
        			}
        		}
        	}
        }
        
        if (buttonRate != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable)buttonRate.getDrawable();
        	buttonRate.setImageBitmap(null);
        	buttonRate.setImageDrawable(null);
        	buttonRate = null;
        	if (tmpBitmapDrawable != null) {
        		Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
        		if (tmpBitmap != null) {
        			if (tmpBitmap.isRecycled() == false) {
        				tmpBitmap.recycle();
        			}
        		}
        	}
        }
        
        if (buttonAbout != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable)buttonAbout.getDrawable();
        	buttonAbout.setImageBitmap(null);
        	buttonAbout.setImageDrawable(null);
        	buttonAbout = null;
        	if (tmpBitmapDrawable != null) {
        		Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
        		if (tmpBitmap != null) {
        			if (tmpBitmap.isRecycled() == false) {
        				tmpBitmap.recycle();
        			}
        		}
        	}
        }
        
        if (buttonExit != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable)buttonExit.getDrawable();
        	buttonExit.setImageBitmap(null);
        	buttonExit.setImageDrawable(null);
        	buttonExit = null;
        	if (tmpBitmapDrawable != null) {
        		Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
        		if (tmpBitmap != null) {
        			if (tmpBitmap.isRecycled() == false) {
        				tmpBitmap.recycle();
        			}
        		}
        	}
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        Log.i(APP_TAG, "onDestroy MainActivity");
        
		// Last forward to the ad manager, made after the platform teardown call.
		myAdManager.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // super runs first, so the ad manager adds its entries to a bundle that already holds the
        // framework's view state.
        super.onSaveInstanceState(outState);
        
        Log.i(APP_TAG, "onSaveInstanceState MainActivity");
        
        // save current state
        myAdManager.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// On restore the order is reversed: the ad manager reads its state before super restores
    	// the view hierarchy.
    	Log.i(APP_TAG, "onRestoreInstanceState MainActivity");
    	
    	// restore last state
    	myAdManager.onRestoreInstanceState(savedInstanceState);
    	
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    // #######################################################################
    
    /*
     * drawButton
     */
    public Bitmap drawButton(String string, String bordercolor, String backgroundcolor) {
		// Precondition: onResume has already set displayWidth, displayScale and
		// layoutFontFace. Otherwise the width is 0 and createBitmap throws. On a 1080 px wide
		// display the button is 970x120 px; at 720 px wide the scale is 0.667, so the button is
		// 647x80 px.
		Bitmap bitmap = Bitmap.createBitmap(
		        (displayWidth-(int)(110 * displayScale)),
		        (int)(120 * displayScale), Bitmap.Config.ARGB_8888);
		// All drawing goes straight into the new ARGB_8888 bitmap, which the caller then owns and
		// shows in an ImageView.
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		paint.setTypeface(layoutFontFace);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor(bordercolor));
		// Fills the whole bitmap with the border color; the next fill, inset by 1 px in the
		// background color, leaves a 1 px outline. The corner radius of 12 is in raw pixels and is
		// not scaled.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 12, 12, paint);
		paint.setColor(Color.parseColor(backgroundcolor));
		canvas.drawRoundRect(new RectF(1, 1, bitmap.getWidth()-1, bitmap.getHeight()-1), 12, 12, paint);
		paint.setColor(Color.parseColor(bordercolor));
		// An alpha of 200 out of 255 makes the label slightly see-through against the background.
		paint.setAlpha(200);
		paint.setTextSize(72 * displayScale);
		paint.setFakeBoldText(false);
		// With center alignment, x is the midpoint of the text. y is the baseline, 84 of the 120
		// reference pixels down, which places the 72 px label near the vertical middle.
		canvas.drawText(string, (bitmap.getWidth() / 2), 84 * displayScale, paint);
		return bitmap;
    }
    
    /*
     * override onKeyDown
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// Back goes to the quit dialog and is not passed to super; every other key gets the
    	// default handling and returns its result.
    	boolean returnvalue = true;
    	
        switch (keyCode) {
        	case(KeyEvent.KEYCODE_BACK):
        		quitApp();
        		returnvalue = false;
        		break;
        	default:
    			returnvalue = super.onKeyDown(keyCode, event);
    			break;
        }
        
        return(returnvalue);
    }
    
    /*
     * quitApp function
     */
    public void quitApp() {
		// Offers three choices: Yes opens the more-apps screen with the QuitApp extra and closes
		// this one, No thanks only finishes this activity, and Cancel only logs.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_quitapp));
		alertDialogBuilder.setMessage(getResources().getString(R.string.dialog_quitapp_morequestion));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(APP_TAG, "load more apps (user clicked yes)");
				
				Intent intent = new Intent(context, MoreGamesActivity.class);
				intent.putExtra("QuitApp", true);
				startActivity(intent);
				// finish comes after startActivity so the more-apps screen replaces this one;
				// overridePendingTransition(0, 0) called right after it turns off the switch
				// animation.
				finish();
				overridePendingTransition(0, 0);
			}
		});
		alertDialogBuilder.setNeutralButton(getResources().getString(R.string.dialog_button_nothanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(APP_TAG, "quit app");
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// AlertDialog buttons dismiss the dialog on their own, so Cancel needs no further
				// step.
				Log.d(APP_TAG, "cancel quit");
			}
		});
		alertDialogBuilder.show();
    }
	
    /*
     * Menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.defaultmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returns true for every item, including ids not handled below.
	    switch (item.getItemId()) {
	        case R.id.menu_sharefriends:
				// Shares the app_sharelink string as plain text through the system chooser, with
				// share_app_subject as the subject.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
				sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
	            break;
	        case R.id.menu_moreapps:
	        	// Unlike the quit path, no QuitApp extra is set here, so this is a plain
	        	// navigation.
	        	Intent intent = new Intent(this, MoreGamesActivity.class);
	        	startActivity(intent);
	            break;
	        case R.id.menu_rateapp:
        		Intent intentRateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
        		startActivity(intentRateApp);
	            break;
	        default:
	            break;
	    }
	    
	    return true;
	}
}
