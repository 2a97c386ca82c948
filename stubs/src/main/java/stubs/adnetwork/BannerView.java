/*
 * Stand-in for the ad network's banner, which is a service that is not rebuilt here: a plain bar
 * with the word "Ad". No network, no ad content.
 */
package stubs.adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerView extends TextView {
	public BannerView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.parseColor("#FFD54F"));
		setVisibility(View.GONE);
	}

	/** Shows the bar, as a loaded banner would. */
	public void load() {
		Log.i("AdNetworkStandIn", "banner loaded");
		setVisibility(View.VISIBLE);
	}

	public void resume() {
		Log.i("AdNetworkStandIn", "banner resumed");
	}

	public void pause() {
		Log.i("AdNetworkStandIn", "banner paused");
	}

	public void destroy() {
		setVisibility(View.GONE);
	}
}
