/*
 * Shows a web page, named by a string resource, in a full-screen WebView and forwards each
 * lifecycle step to a MyAdManager. onCreate sets up the layout and the ad manager and reads the
 * QuitApp extra. onResume configures the WebView and loads the page, switching to a bundled
 * offline page on a load error. The QuitApp flag, shared by onCreate and onKeyDown, decides
 * whether ad 2 is loaded at start or when Back is pressed.
 */
package de.lanrotro.peopleradar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lanrotro.peopleradar.helper.MyAdManager;

public class MoreGamesActivity extends Activity {
	private static final String APP_TAG = "de.lanrotro.peopleradar";
	/**
	 * Alias for the activity, so the anonymous WebViewClient below can pass it to Toast, where a
	 * plain this would be the client.
	 */
	private Context context = this;
	private MyAdManager myAdManager = new MyAdManager(this);
	/**
	 * Set from the QuitApp extra; stays false when there are no extras or the key is absent.
	 */
	private boolean isQuitApp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(APP_TAG, "onCreate MoreGamesActivity");
                
		// hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Must follow requestWindowFeature, because Android only accepts window features requested
		// before content is set.
		setContentView(R.layout.webview_activity);
		
		// The flag at index 2 is set before myAdManager.onCreate() runs.
		myAdManager.initAdTypes[2] = true;
		myAdManager.onCreate();
		
		Intent caller = getIntent();
		Bundle caller_extras = caller.getExtras();
		if(caller_extras != null) {
			isQuitApp = caller_extras.getBoolean("QuitApp", false);
		}
		
		// pre-load the ad if this activity has been started while quitting the app
		if(isQuitApp) {
			myAdManager.loadAd(2);
		}
    }
    
    @Override
	public void onResume() {
		super.onResume();
		
		Log.i(APP_TAG, "onResume MoreGamesActivity");
		
		WebView wvBrowser = findViewById(R.id.wvBrowser);
		// Client and settings are applied, and the page reloaded, on every resume, not just on
		// creation.
		wvBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d(APP_TAG, "webview-error: " + errorCode);
				// if the load process fails, load the offline page
				view.loadUrl("file:///android_asset/html/offline.html");
				// show a small alert as well
				Toast.makeText(context, getResources().getString(R.string.app_moreappsbydeveloper_offline), Toast.LENGTH_LONG).show();
			}
		});

		wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); 		// use cached js
		wvBrowser.getSettings().setJavaScriptEnabled(true);						// allow javascript
		wvBrowser.getSettings().setSupportMultipleWindows(false);				// don't support multiple windows
		wvBrowser.getSettings().setSupportZoom(false);							// don't support zooming
		wvBrowser.setScrollbarFadingEnabled(true);								// fade scrollbars
		wvBrowser.setVerticalScrollBarEnabled(false);							// don't use vertical scrollbar
		wvBrowser.getSettings().setUserAgentString(APP_TAG);					// set webview-identifier
		wvBrowser.loadUrl(getResources().getString(R.string.app_moreappsbydeveloper));
		
		myAdManager.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.i(APP_TAG, "onPause MoreGamesActivity");
		
		myAdManager.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.i(APP_TAG, "onStop MoreGamesActivity");
		
		myAdManager.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.i(APP_TAG, "onDestroy MoreGamesActivity");
		
		myAdManager.onDestroy();
			
		return;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.i(APP_TAG, "onSaveInstanceState MoreGamesActivity");
		
		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState MoreGamesActivity");
		
		myAdManager.onRestoreInstanceState(savedInstanceState);
		
		// The ad manager reads its state before the superclass restores view state.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(!isQuitApp) {
					// preload next ad
					myAdManager.loadAd(2);
					// rc stays false here, so the Back press is reported as not handled even
					// though the activity closes.
					finish();
				} else {
					// When started while quitting, Back gets default handling and no ad is loaded
					// here, since onCreate already requested one.
					rc = super.onKeyDown(keyCode, event);
				}
				
				break;

			default:
				rc = super.onKeyDown(keyCode, event);
				break;
		}
		
		return rc;
	}
}
