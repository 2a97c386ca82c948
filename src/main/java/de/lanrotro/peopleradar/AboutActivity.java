/*
 * Shows an about screen whose title image and text are sized from the screen width, and forwards
 * each lifecycle callback to a MyAdManager. onResume measures the display and sets a freshly
 * scaled title bitmap each time the activity comes to the front. onStop detaches and recycles that
 * bitmap and clears ivTitle, so the image appears again only after the next onResume. An options
 * menu opens other apps, the store link or a share chooser.
 */
package de.lanrotro.peopleradar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanrotro.peopleradar.helper.MyAdManager;

public class AboutActivity extends Activity {

	// app tag
	private static final String	APP_TAG		= "de.lanrotro.peopleradar";

	// screen metrics
	private DisplayMetrics		displayMetrics	= new DisplayMetrics();
	/**
	 * Filled in onResume; displayHeight is stored but not used for any sizing here.
	 */
	private int displayWidth;
	private int displayHeight;
	private float displayScale;

	// title
	private ImageView			ivTitle			= null;

	// ad manager
	private MyAdManager			myAdManager		= new MyAdManager(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate AboutActivity");

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_activity);

		// (re)init ad manager and (re)load ads
		myAdManager.initAdTypes[0] = true;
		// All three slots are flagged before myAdManager.onCreate() runs; slots 0 and 1 are loaded
		// right away and slot 2 only when the back key is pressed.
		myAdManager.initAdTypes[1] = true;
		myAdManager.initAdTypes[2] = true;
		myAdManager.onCreate();
		myAdManager.loadAd(0);
		myAdManager.loadAd(1, 1250, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume AboutActivity");

		// get display details
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// Sizes below scale from a 1080 px layout; for a 540 px wide screen the scale is 0.5,
		// giving a 487x65 logo, margins of 62 (62.5 truncated) and text size 24.
		displayScale = displayWidth / 1080f; // reference width 1080

		// resize logo
		ivTitle = findViewById(R.id.ivTitle);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, (int) (125f * displayScale), 0, (int) (125f * displayScale));
		params.gravity = Gravity.CENTER_HORIZONTAL;
		// Decodes the full resource and keeps a scaled copy; that copy is the bitmap onStop later
		// recycles.
		Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.title), (int) (974f * displayScale), (int) (130f * displayScale), true);
		ivTitle.setImageBitmap(b);
		ivTitle.setLayoutParams(params);

		// set text size
		TextView tvAbout = findViewById(R.id.tvAbout);
		// setTextSize with one argument reads the value as scaled pixels (sp), and the cast
		// truncates it to a whole number.
		tvAbout.setTextSize((int) (48f * displayScale));

		// start advertisement
		myAdManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause AboutActivity");

		// pause advertisement
		myAdManager.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop AboutActivity");

		// stop advertisement
		myAdManager.onStop();

		// recycle title bitmap
		if (ivTitle != null) {
			BitmapDrawable oldDrawable = (BitmapDrawable) ivTitle.getDrawable();
			// The view drops its image before the bitmap is recycled, so it never draws a recycled
			// bitmap.
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			ivTitle = null;

			if (oldDrawable != null) {
				Bitmap b = oldDrawable.getBitmap();
				if (b != null) {
					if (!b.isRecycled()) {
						b.recycle();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy AboutActivity");

		// destroy advertisement
		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		Log.i(APP_TAG, "onSaveInstanceState AboutActivity");

		// save ads
		myAdManager.onSaveInstanceState(bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Ad state is handed to the manager before the framework restores the view state.
		Log.i(APP_TAG, "onRestoreInstanceState AboutActivity");

		// and restore ads
		myAdManager.onRestoreInstanceState(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_moreapps:
			// The one Intent variable is reused by every menu case.
			Intent i = new Intent(AboutActivity.this, MoreGamesActivity.class);
			startActivity(i);
			break;
		case R.id.menu_rateapp:
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(
					R.string.app_marketlink)));
			startActivity(i);
			break;
		case R.id.menu_sharefriends:
			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.share_app_subject));
			i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
			// Sends plain text with a subject through a chooser whose title comes from share_via.
			startActivity(Intent.createChooser(i,
					getResources().getString(R.string.share_via)));
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back loads ad slot 2, then finishes; returning false keeps the event from reaching the
		// default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myAdManager.loadAd(2);
			finish(); // finalize activity
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
