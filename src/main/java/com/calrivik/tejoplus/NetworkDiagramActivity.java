package com.calrivik.tejoplus;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Screen showing the network diagram image in a pinch-to-zoom view, capped at four times
 * magnification.
 */
public class NetworkDiagramActivity extends BaseActivity {
	
	private final static String TAG = TejoPlusApplication.class.getSimpleName() + "/" + NetworkDiagramActivity.class.getSimpleName();
	/**
	 * Analytics reports the plain class name, without the application prefix, as the screen name.
	 */
	private final static String SCREEN_NAME = NetworkDiagramActivity.class.getSimpleName();

	TejoPlusApplication app;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_diagram);
		
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
		// Get the application variable
		app = (TejoPlusApplication) getApplication();
		
		// Create a new pinch to zoom "TouchImageView"
		TouchImageView img = new TouchImageView(this);
		// Set the image resource
		img.setImageResource(R.drawable.transtejo_network_diagram);
		// Set Maximum zoom scale in float
		img.setMaxZoom(4f);
		// Get the layout
		FrameLayout networkDiagramLayout = (FrameLayout) findViewById(R.id.network_diagram_layout);
		// Add the TouchImageView to the layout
		networkDiagramLayout.addView(img);		
	}
		
	
	/**
	 * Runs on every return to the screen, so each resume counts as a new screen view and reloads
	 * the footer ad.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Tell Analytics what is the screen name
		mTracker.setScreenName(SCREEN_NAME);
        // Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Load the footer ad
		loadAdFooter();
	}
	

	/**
	 * Loads the footer ad
	 */
	private void loadAdFooter() {
		FrameLayout footerLayout = (FrameLayout) findViewById(R.id.frameLayoutFooterAds);
		CommonAdFooter.getInstance(this, footerLayout).setFooter(this);
	}
	
	
}
