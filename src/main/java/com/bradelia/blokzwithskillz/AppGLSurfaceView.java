package com.bradelia.blokzwithskillz;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The game's GL view. It draws through AppRenderer and passes the player's input, the life cycle
 * and the tournament set-up to it, each on the GL thread where the native game runs.
 */
class AppGLSurfaceView extends GLSurfaceView {

	// Key event types beyond KeyEvent.ACTION_DOWN and ACTION_UP: the tournament set-up values
	private static final int KKeyTypeLanravoSeed = 100;
	private static final int KKeyTypeLanravoNumCards = 101;

	// Commands AppRenderer maps onto the native suspend and resume
	private static final int KCommandPause = 200;
	private static final int KCommandResume = 201;

	static {
		System.loadLibrary("blokz");
	}

	private final AppRenderer iRenderer;

	public AppGLSurfaceView(Context aContext, Handler aMessageHandler, int aBannerWidth, int aBannerHeight, int aIsTablet, int aPrivacy) {
		super(aContext);
		iRenderer = new AppRenderer(aContext, aMessageHandler, aBannerWidth, aBannerHeight, aIsTablet, aPrivacy);
		setRenderer(iRenderer);
	}

	/**
	 * Passes the match seed and the hand count on to the game as two set-up events.
	 */
	public void setLanravoInfo(final int aSeed, final int aNumCards) {
		queueEvent(new Runnable() {
			public void run() {
				iRenderer.onKeyEvent(KKeyTypeLanravoSeed, aSeed);
				iRenderer.onKeyEvent(KKeyTypeLanravoNumCards, aNumCards);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		final int action = aEvent.getActionMasked();
		final int x = (int) aEvent.getX();
		final int y = (int) aEvent.getY();
		queueEvent(new Runnable() {
			public void run() {
				iRenderer.onPointerEvent(action, x, y);
			}
		});
		return true;
	}

	/**
	 * Every key the activity passes on goes to the game, back included, so all are handled.
	 */
	@Override
	public boolean onKeyDown(final int aKeyCode, KeyEvent aEvent) {
		queueEvent(new Runnable() {
			public void run() {
				iRenderer.onKeyEvent(KeyEvent.ACTION_DOWN, aKeyCode);
			}
		});
		return true;
	}

	@Override
	public boolean onKeyUp(final int aKeyCode, KeyEvent aEvent) {
		queueEvent(new Runnable() {
			public void run() {
				iRenderer.onKeyEvent(KeyEvent.ACTION_UP, aKeyCode);
			}
		});
		return true;
	}

	/**
	 * The pause command is queued before the GL thread pauses, so the game saves its state first.
	 */
	@Override
	public void onPause() {
		queueEvent(new Runnable() {
			public void run() {
				iRenderer.onHandleCommand(KCommandPause);
			}
		});
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		queueEvent(new Runnable() {
			public void run() {
				iRenderer.onHandleCommand(KCommandResume);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(final boolean aHasWindowFocus) {
		super.onWindowFocusChanged(aHasWindowFocus);
		queueEvent(new Runnable() {
			public void run() {
				iRenderer.handleWindowFocusChanged(aHasWindowFocus);
			}
		});
	}
}
