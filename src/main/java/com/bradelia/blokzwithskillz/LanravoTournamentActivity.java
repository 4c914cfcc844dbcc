/*
 * Runs the game's tournament screen: it measures the display, sorts the device into phone or
 * tablet, and creates the OpenGL game view with a banner ad laid over its bottom edge. The view
 * talks back through a Handler that calls LanravoTournamentDialog on the UI thread. That method
 * starts, aborts or scores the Lanravo match, and for the first two outcomes it also closes the
 * activity. Digit, letter, star, pound and delete keys go to the view. A flag makes sure the next
 * key-up goes to the view as well.
 */
package com.bradelia.blokzwithskillz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;

import java.math.BigDecimal;
import java.util.Map;

public class LanravoTournamentActivity extends Activity {

	private AppGLSurfaceView iGLView;
	public static int iDisplayWidth;
	public static int iDisplayHeight;
	/**
	 * Holds 1 when the diagonal worked out in onCreate is over 6 inches, otherwise 0. It is static
	 * so other code can read it without holding this activity.
	 */
	public static int iDisplayIsTablet;
	public static int iPrivacyReqd;
	/**
	 * Set when onKeyDown forwards a key to the view, so that the next onKeyUp is forwarded too.
	 */
	private boolean iDispatchedKeyToView;
	
	private PublisherAdView iAdmobBannerAd;
	/**
	 * Layout that holds the banner and is laid over the GL view. removeAdsFromDisplay hides it.
	 */
	RelativeLayout iDummyMadness;
	
	// Ad unit id of the banner shown at the bottom of the screen
	private String iAdmobBannerId = new String ("ca-app-pub-0000000000000000/0000000000");
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.i("LanravoTournament", "onCreate");
	    
	    // if we don't set this the phone's volume keys don't modify the music volume
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Display.getSize needs API 13, so older devices use the deprecated getWidth and
		// getHeight.
		if(Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			iDisplayWidth = size.x;
			iDisplayHeight = size.y;
		} else {
			iDisplayWidth = display.getWidth();
			iDisplayHeight = display.getHeight();
		}
	    
	    // First we are going to work out what type of device this is
	    // We base this on screen size, anything over 6 inches is a tablet
	    DisplayMetrics dm=new DisplayMetrics();
	    display.getMetrics(dm);
	    // Pixels divided by dpi gives inches per side. For example, 1080x1920 at 480 dpi gives x =
	    // 2.25 and y = 4, a diagonal of about 4.59, so the device counts as a phone.
	    double x=(double)dm.widthPixels/(double)dm.densityDpi;
	    double y=(double)dm.heightPixels/(double)dm.densityDpi;
	    double screenInches = Math.sqrt(x*x+y*y);
	    if(screenInches > 6)
			iDisplayIsTablet = 1;
	    else
	    	iDisplayIsTablet = 0;
		// Always 0 here. It is passed to the view along with the tablet flag.
		iPrivacyReqd = 0;
		
		iDispatchedKeyToView = false;
		// The view posts messages to this handler so that LanravoTournamentDialog runs on the UI
		// thread. Only what 0 is acted on, with arg1 as the dialog id and arg2 as its parameter.
		iGLView = new AppGLSurfaceView(this, new Handler() 
		{			
			@Override
			public void handleMessage(Message aMessage) 
			{
				switch (aMessage.what)
				{
				case 0: 
					LanravoTournamentDialog(aMessage.arg1, aMessage.arg2);
					break;
					
				default:
					break;
				}
			}
		},
		AdSize.SMART_BANNER.getWidthInPixels(this),
		AdSize.SMART_BANNER.getHeightInPixels(this),
		iDisplayIsTablet, iPrivacyReqd);

		// setPreserveEGLContextOnPause exists from API 11. It keeps the GL context, and the
		// textures in it, across onPause, so they need not be rebuilt.
		if (Build.VERSION.SDK_INT >= 11)
			iGLView.setPreserveEGLContextOnPause(true);
		
		setContentView(iGLView);

		iAdmobBannerAd = new PublisherAdView(this);
		iAdmobBannerAd.setAdSizes(AdSize.SMART_BANNER);
		iAdmobBannerAd.setAdUnitId(iAdmobBannerId);
		iDummyMadness = new RelativeLayout(this);		
		iDummyMadness.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams moreCrap = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		moreCrap.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iAdmobBannerAd.setLayoutParams(moreCrap);
		iDummyMadness.addView(iAdmobBannerAd);
		
		// addContentView stacks the banner layout on top of the GL view that setContentView
		// installed, rather than replacing it.
		addContentView(iDummyMadness, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		iAdmobBannerAd.setBackgroundColor(Color.TRANSPARENT);
		
		
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
				.addKeyword("sports")
				.addKeyword("games")
				.addKeyword("spa")
				.addKeyword("phone")
				.addKeyword("camera")
				.addKeyword("shoes")
				.addKeyword("clothes")
				.addKeyword("jewellery")
				.addKeyword("cars")
				.addKeyword("gadgets")
				.addKeyword("food")
				.addKeyword("resturants")
				.addKeyword("offers")
				.build();
		iAdmobBannerAd.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() 
	{
		// removeAdsFromDisplay may already have destroyed the banner and set it to null.
		if (iAdmobBannerAd != null)
			iAdmobBannerAd.destroy();
		Log.i("LanravoTournament", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		Log.i("LanravoTournament", "onStart");
	}

	@Override
	protected void onStop() 
	{
		Log.i("LanravoTournament", "onStop");
		super.onStop();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		Log.i("LanravoTournament", "onPause");
		// Pauses the view's render thread. onResume restarts it.
		iGLView.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.i("LanravoTournament", "onResume");
		iGLView.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity unless the view consumes it. Digits, letters, pound,
		// star and delete go to the view. Any other key goes to the base Activity.
		boolean res = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!iGLView.onKeyDown(keyCode, event))
				// Just finish
				finish();
			else
				res = true;
		}
		//Note: KEYCODE_0‐9 = 7‐16 
		else if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9){
			iDispatchedKeyToView = true;
			res = iGLView.onKeyDown(keyCode, event);            
		}
		//Note: KEYCODE_A‐Z = 29‐54 
		else if(keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z){
			iDispatchedKeyToView = true;
			res = iGLView.onKeyDown(keyCode, event);
		}
		else if(keyCode == KeyEvent.KEYCODE_POUND || 
				keyCode == KeyEvent.KEYCODE_STAR ||
				keyCode == KeyEvent.KEYCODE_DEL){
			iDispatchedKeyToView = true;
			res = iGLView.onKeyDown(keyCode, event);            
		}
		else {
			res = super.onKeyDown(keyCode, event);
		}
		
		return res;
	}
	
	@Override 
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		boolean res;
		// The flag is cleared on the first key-up after a forwarded key-down, whatever that
		// key-up's code is.
		if(iDispatchedKeyToView){
			iDispatchedKeyToView = false;
			res = iGLView.onKeyUp(keyCode, event);
		}
		else
			res = super.onKeyUp(keyCode, event);

		return res;
	}
	
	/**
	 * Hides the layout, destroys the banner and sets it to null, so onDestroy skips it and
	 * repeated calls do nothing.
	 */
	private void removeAdsFromDisplay()
	{
		if (iAdmobBannerAd != null)
		{
			iDummyMadness.setVisibility(View.GONE);
			iAdmobBannerAd.destroy();
			iAdmobBannerAd = null;
		}
	}
	
	/**
	 * Called only through the view's Handler message with what 0.
	 */
	private void LanravoTournamentDialog(int aDialogId, int aParam1)
	{
		switch(aDialogId)
		{
			case 102: // tournament configuration
			{
				// Stays 4 when the rules have no handCount, or when its value is not an int. For
				// example, "6" gives 6 and "six" gives 4.
				int numCards = 4;
				Lanravo.startMatch(LanravoTournamentActivity.this);
				Map<String, String> matchRules = Lanravo.getMatchRules();
				if (matchRules.containsKey("handCount"))
				{
					try {
					    numCards = Integer.parseInt(matchRules.get("handCount"));
					} catch(NumberFormatException e) {
					    numCards = 4;
					}
				}
				int matchSeed;
				try {
				    // A numeric match id is used as the seed so the deal can be repeated. When the
				    // id is not an int, a random seed from Lanravo is used instead.
				    matchSeed = Integer.parseInt(LanravoContext.getCurrentMatch().getId());
				} catch(NumberFormatException e) {
				    matchSeed = Lanravo.getRandom().nextInt();
				}
				// Hands the seed and hand size to the view.
				iGLView.setLanravoInfo(matchSeed, numCards);
				// aParam1 is non-zero if ads should be disabled
				if(aParam1 != 0)
					removeAdsFromDisplay();
				break;
			}
			case 112: // tournament cancelled
			{
				Lanravo.abortMatch(LanravoTournamentActivity.this);
				// The activity closes once the match is aborted.
				finish();
				break;
			}
			case 113: // final score
			{
				// The score is an int, so the BigDecimal has scale 0. For example, 1500 is
				// reported as 1500.
				BigDecimal displayScore = new BigDecimal(aParam1);
				Lanravo.reportScore(LanravoTournamentActivity.this, displayScore);
				finish();
				break;
			}
			default:
			{
				// Unknown ids are only logged. Nothing else changes.
				Log.i("LanravoTournamentDialog", "invalidDialogId");
			}
		}
	}
}
