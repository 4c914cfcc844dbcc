/*
 * Connects an Android GLSurfaceView render thread to a native game engine through JNI. Surface and
 * frame callbacks go to JNIInit, JNIResize and JNIRender. Key, pointer and lifecycle events go to
 * their own native entry points, each passed the shared iPixels array. The native side calls back
 * into the fromJNI methods to reserve fonts, rasterise single characters into iPixels, upload
 * drawable resources as GL textures, fetch localized strings, play sounds and post dialog or
 * marketplace requests to the UI thread's Handler. The constructor must run first, because it
 * allocates the font and player arrays. onSurfaceCreated must come before any character drawing or
 * bitmap loading, since it creates the canvas, the pixel buffer and the GL handle those methods
 * use.
 */
package com.bradelia.blokzwithskillz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AppRenderer implements GLSurfaceView.Renderer {
	private static final int KGooglePlayCloudSlotId = 0;
	
	// Animation pause flags
	private static final int KAnimPausedWindowFocus	 = 0x01;
	/**
	 * Each cause of pausing has its own bit in iAnimationPaused, so losing window focus and an app
	 * pause can overlap; clearing one bit leaves the other set.
	 */
	private static final int KAnimPausedAppLifeCycle = 0x02;
	
	// Used by "fromJNIGetInteger" function
	private static final int EJniGetIntIsSignedIn   = 0;
		
	// Whether Google Play services are connected
	public static boolean iGooglePlayServicesConnected = false;
		
	// Used for easy access to Google client api
	public static GoogleApiClient iGoogleClientCopy = null;
	    
	// Used to communicate values between different threads
	public static final int EJniMsgShowDialog         = 0;
	/**
	 * These values go into Message.what, so the receiving Handler can tell a dialog request from a
	 * marketplace request; the dialog id or parameter travels in arg1 and arg2.
	 */
	public static final int EJniMsgLaunchMarketPlace  = 1;
	
	// Used in order to display dialogs correctly
	private static final int EJniShowDialogSignInSignOut      = 0x00;
	/**
	 * Native dialog ids as passed to fromJNIDisplayDialog, which turns each into the code the UI
	 * thread handles. Any id without a constant here, such as 0x0d or 0x0e, matches no case and no
	 * message is sent.
	 */
	private static final int EJniShowDialogShareScore         = 0x01;
	private static final int EJniShowDialogGetIAPPrices       = 0x02;
	private static final int EJniShowDialogPurchaseIAPItem    = 0x03;
	private static final int EJniShowDialogAppStarted         = 0x04;
	private static final int EJniShowDialogBackgroundMusicAllowed = 0x05;
	private static final int EJniShowDialogInterstitialAd     = 0x06;
	private static final int EJniShowDialogRemoveAdverts      = 0x07;
	private static final int EJniShowDialogExitRequested      = 0x08;
	private static final int EJniShowDialogUpdateLeaderboard  = 0x09;
	private static final int EJniShowDialogDisplayLeaderboard = 0x0a;
	private static final int EJniShowDialogPrivacyDetails     = 0x0b;
	private static final int EJniShowDialogRateApplication    = 0x0c;
	private static final int EJniShowDialogLaunchLanravo = 0x0f;
	private static final int EJniShowDialogCancelLanravo = 0x10;
	private static final int EJniShowDialogCompleteLanravo = 0x11;
	
	/**
	 * Set once in the constructor; used for resources, the files directory, the audio service and
	 * creating the media players.
	 */
	private Context iThreadContext = null; 	
	/**
	 * The canvas draws into iCanvasBitmap, a 128x128 ARGB_8888 scratch image that holds one
	 * character at a time; both are created in onSurfaceCreated.
	 */
	private Canvas iThreadCanvas = null; 	
	private Bitmap iCanvasBitmap = null;
	
	/**
	 * Banner size in pixels, packed into one int for JNIResize in onSurfaceChanged.
	 */
	private int iBannerWidth;
	private int iBannerHeight;
	/**
	 * Any positive value of iIsTablet or iPrivacyRequired sets its own bit in the flags given to
	 * JNIInit.
	 */
	private int iIsTablet;
	private int iPrivacyRequired ;
	/**
	 * Bitmask of the KAnimPaused bits; onHandleCommand sets and clears the lifecycle bit and
	 * handleWindowFocusChanged the focus bit.
	 */
	private int iAnimationPaused;
	/**
	 * Reset to zero in initialise and incremented once per onDrawFrame.
	 */
	private int iRenderCount;
	
	// Used for handling on board messages
	private Handler iMessageHandler;
	
	// Sound effect playing
	private MediaPlayer[] iMediaPlayers;
	
	// Used for background music
	private static int iBackgroundMusicPaused = 0;
	
	// Used in order to allow for background music to be disabled
	public static final int ESoundFlagDisableVideoAd     = 0x01;	
	/**
	 * Separate bits so several reasons to silence background music can be held in one int at once.
	 */
	public static final int ESoundFlagDisableUserSetting = 0x02;	
	public static final int ESoundFlagDisableAppPaused   = 0x04;	
	public static final int ESoundFlagDisableLoopingRequired = 0x08;
	
	// Fonts used to draw characters
	private Paint[] iFontList;
	/**
	 * A negative entry marks the matching Paint as free; a taken slot holds its own index.
	 */
	private int[] iFontListItemUsed;
	
	// Pixel buffer shared with native code
	private int[] iPixels;
	
	// Used to handle textures
	private GL10 iGl;	
	/**
	 * One-element array that receives each name from glGenTextures; every load overwrites it, so
	 * only the latest name is kept here, after it has been passed to JNISetBitmapInfo.
	 */
	private int iTextureList[] = new int[1];
	
	// Used to display dialogs correctly
	public String iDialogText;
	
	/**
	 * Sound ids index iMediaPlayers. Ids 0 to 2 never get a player in initialise, so
	 * fromJNIPlaySound does nothing for them.
	 */
	private static final int ESoundIdBackground   = 0;
	private static final int ESoundIdDialogArrive = 1;
	private static final int ESoundIdDialogRemove = 2;

	private static final int ESoundIdPiecePlaced = 3;
	private static final int ESoundIdRowsRemoved = 4;
	private static final int ESoundIdGameOver = 5;

	/**
	 * Length of iMediaPlayers and the exclusive upper bound fromJNIPlaySound checks ids against.
	 */
	private static final int ELastSoundEffect = 6;

	/**
	 * These equal case labels 100 and 104 in fromJNILoadBitmap; ids 101 and 102 are also handled
	 * there without a named constant.
	 */
	private static final int EMbmFont1 = 100;
	private static final int EMbmFont2 = 104;

	
	/**
	 * Texture ids 2 to 6 select the texture drawables in fromJNILoadBitmap.
	 */
	private static final int EMbmTexture1 = 2;
	private static final int EMbmTexture2 = 3;
	private static final int EMbmTexture3 = 4;
	private static final int EMbmTexture4 = 5;
	private static final int EMbmTexture5 = 6;

	private static final int ELastMbmTexture = 7;
	
	/**
	 * Size of the scratch bitmap and of iPixels. A character taller than 128 rows cannot be copied
	 * out whole by fromJNIDrawCharacter.
	 */
	private static final int KMaxCharacterWidth  = 128;
	private static final int KMaxCharacterHeight = 128;
	/**
	 * Number of Paint slots fromJNILoadFont can hand out; the first is taken by initialise.
	 */
	private static final int KMaxFontListEntries = 24;

	// Used to quickly identify ID for resource strings
	private static final int R_STR_OPTIONS = 0;  
	/**
	 * fromJNILoadString matches the integer it receives against these values, so renumbering one
	 * changes which text the engine gets for that id.
	 */
	private static final int R_STR_OK = 1;
	private static final int R_STR_CANCEL = 2;
	private static final int R_STR_RETRY = 3;
	private static final int R_STR_SONGS = 4;  
	private static final int R_STR_EXIT = 5;
	private static final int R_STR_RESET = 6;  
	private static final int R_STR_BACK = 7;
	private static final int R_STR_CHANGE = 8;  
	private static final int R_STR_DONE = 9;
	private static final int R_STR_PLAY = 10;  
	private static final int R_STR_NEW_GAME = 11;
	private static final int R_STR_DELETE_GAME = 12;  
	private static final int R_STR_GAME_DETAILS = 13;
	private static final int R_STR_REGISTER = 14;  
	private static final int R_STR_HELP = 15;
	private static final int R_STR_VERSION = 16;  
	private static final int R_STR_ABOUT = 17;
	private static final int R_STR_NEXT_GAME = 18;  
	private static final int R_STR_REPLAY_GAME = 19;
	private static final int R_STR_SWITCH_BOARDS = 20;  
	private static final int R_STR_SWITCH_PIECES = 21;
	private static final int R_STR_SWITCH_BACKGROUND = 22;  
	private static final int R_STR_SWITCH_VIEW = 23;
	private static final int R_STR_HIGH_SCORES = 24;  
	private static final int R_STR_STATISTICS = 25;
	private static final int R_STR_PREFERENCES = 26;  
	private static final int R_STR_OFF = 27;
	private static final int R_STR_ON = 28;
	private static final int R_STR_NO  = 29;
	private static final int R_STR_YES = 30;
	private static final int R_STR_MOVE = 31;
	private static final int R_STR_HINT = 32;
	private static final int R_STR_PLAY_HINT = 33;
	private static final int R_STR_HINT_PLAY_HINT = 34;
	private static final int R_STR_UNDO = 35;
	private static final int R_STR_REDO = 36;
	private static final int R_STR_UNDO_ALL = 37;
	private static final int R_STR_REDO_ALL = 38;
	private static final int R_STR_CANCEL_UNDO = 39;
	private static final int R_STR_VIEW = 40;
	private static final int R_STR_SHOW_LEGAL_MOVES = 41;
	private static final int R_STR_PLAYER_NAME = 42;
	private static final int R_STR_TOOLTIP_SWITCH_VIEW = 43;
	private static final int R_STR_TOOLTIP_SWITCH_BOARDS = 44;
	private static final int R_STR_TOOLTIP_SWITCH_PIECES = 45;
	private static final int R_STR_TOOLTIP_SWITCH_BACKGROUND = 46;
	private static final int R_STR_SOUNDS = 47;
	private static final int R_STR_SOUNDS_OFF = 48;
	private static final int R_STR_SOUNDS_LOW = 49;
	private static final int R_STR_SOUNDS_MEDIUM = 50;
	private static final int R_STR_SOUNDS_HIGH = 51;

	// These are used for game information...could be a single item with some switch statements
	private static final int R_STR_PIECE_INFO = 52;
	/**
	 * Numbering continues in one sequence across the groups below; each id maps to exactly one
	 * string resource of the same name.
	 */
	private static final int R_STR_GAME_INFO = 53;
	private static final int R_STR_ADVERT_TEXT = 54;
	private static final int R_STR_LANGUAGE_CODE = 55;

	// Used in the highscores screen
	private static final int R_STR_PLAYER = 56;
	/**
	 * Six name and six score ids, indexes 0 to 5, for the rows of the high score table.
	 */
	private static final int R_STR_PERSON_NO_NAME = 57;
	private static final int R_STR_PERSON_NAME_DIALOG_PROMPT = 58;
	private static final int R_STR_HIGHSCORE_NAME_0 = 59;
	private static final int R_STR_HIGHSCORE_NAME_1 = 60;
	private static final int R_STR_HIGHSCORE_NAME_2 = 61;
	private static final int R_STR_HIGHSCORE_NAME_3 = 62;
	private static final int R_STR_HIGHSCORE_NAME_4 = 63;
	private static final int R_STR_HIGHSCORE_NAME_5 = 64;
	private static final int R_STR_HIGHSCORE_SCORE_0 = 65;
	private static final int R_STR_HIGHSCORE_SCORE_1 = 66;
	private static final int R_STR_HIGHSCORE_SCORE_2 = 67;
	private static final int R_STR_HIGHSCORE_SCORE_3 = 68;
	private static final int R_STR_HIGHSCORE_SCORE_4 = 69;
	private static final int R_STR_HIGHSCORE_SCORE_5 = 70;

	// Used in dialogs
	private static final int R_STR_GAME_OVER = 71;
	/**
	 * Ids 71 to 84 fetch texts used inside game-over, reset and resign dialogs.
	 */
	private static final int R_STR_GAME_OVER_GENERAL = 72;
	private static final int R_STR_GAME_OVER_HIGHSCORE = 73;
	private static final int R_STR_GAME_OVER_NEW_PB = 74;
	private static final int R_STR_GAME_OVER_AVG_UP = 75;
	private static final int R_STR_GAME_OVER_AVG_DOWN = 76;
	private static final int R_STR_GAME_OVER_AVG_SAME = 77;
	private static final int R_STR_GAME_OVER_LOSE = 78;

	private static final int R_STR_RESET_HIGHSCORES_DIALOG_TITLE = 79;
	private static final int R_STR_RESET_HIGHSCORES_DIALOG_INFO = 80;
	private static final int R_STR_RESET_STATISTICS_DIALOG_TITLE = 81;
	private static final int R_STR_RESET_STATISTICS_DIALOG_INFO = 82;
	private static final int R_STR_RESIGN_GAME_TITLE = 83;
	private static final int R_STR_RESIGN_GAME_MESSAGE = 84;
	
	/**
	 * Ids 85 to 88 fetch move-related messages.
	 */
	private static final int R_STR_INVALID_MOVE       = 85; 
	private static final int R_STR_NO_FURTHER_MOVES   = 86;
	private static final int R_STR_NO_PIECE_ONSQ      = 87; 
	private static final int R_STR_NO_LEGALMOVES      = 88; 
		
	/**
	 * Ids 89 to 97 fetch texts for promotion, purchase and invite screens.
	 */
	private static final int R_STR_CROSS_PROMO_HEADER = 89;	
	private static final int R_STR_CROSS_PROMO_FOOTER = 90;	
	private static final int R_STR_BUY_NOW            = 91;	
	private static final int R_STR_RESTORE            = 92;	
	private static final int R_STR_REMOVE_ADVERTS     = 93;
	private static final int R_STR_PRODUCT_PRICE      = 94;
	private static final int R_STR_INVITE_TO_DOWNLOAD = 95;	
	private static final int R_STR_INVITE_TO_DOWNLOAD_DIALOG_TITLE = 96;	
	private static final int R_STR_INVITE_TO_DOWNLOAD_DIALOG_INFO  = 97;	
		
	/**
	 * Ids 98 to 105 fetch leaderboard labels.
	 */
	private static final int R_STR_LEADERBOARD = 98;
	private static final int R_STR_LB_SCORE = 99;
	private static final int R_STR_SUBMIT = 100;
	private static final int R_STR_WORLD = 101;
	private static final int R_STR_COUNTRY = 102;
	private static final int R_STR_24HRS = 103;
	private static final int R_STR_FRIENDS = 104;
	private static final int R_STR_NO_SCORES_AVAILABLE = 105;
		
    /**
     * Fifteen consecutive ids, 106 to 120, one per cross-promotion string resource.
     */
    private static final int R_STR_CROSS_PROMO_APP_1 = 106;
    private static final int R_STR_CROSS_PROMO_APP_2 = 107;
    private static final int R_STR_CROSS_PROMO_APP_3 = 108;
    private static final int R_STR_CROSS_PROMO_APP_4 = 109;
    private static final int R_STR_CROSS_PROMO_APP_5 = 110;
    private static final int R_STR_CROSS_PROMO_APP_6 = 111;
    private static final int R_STR_CROSS_PROMO_APP_7 = 112;
    private static final int R_STR_CROSS_PROMO_APP_8 = 113;
    private static final int R_STR_CROSS_PROMO_APP_9 = 114;
    private static final int R_STR_CROSS_PROMO_APP_10 = 115;
    private static final int R_STR_CROSS_PROMO_APP_11 = 116;
    private static final int R_STR_CROSS_PROMO_APP_12 = 117;
    private static final int R_STR_CROSS_PROMO_APP_13 = 118;
    private static final int R_STR_CROSS_PROMO_APP_14 = 119;
    private static final int R_STR_CROSS_PROMO_APP_15 = 120;
		
    /**
     * Ids 121 to 133 close the sequence; R_STR_APP_TITLE is also the text returned for any unknown
     * id.
     */
    private static final int R_STR_APP_TITLE = 121;  
    private static final int R_STR_APP_VERSION_INFO = 122;
    private static final int R_STR_RATE_APP = 123;
    private static final int R_STR_SCORE = 124;
    private static final int R_STR_BEST = 125;
    
    private static final int R_STR_GAME_COMPLETE_INFO_1 = 126;
    private static final int R_STR_GAME_COMPLETE_INFO_2 = 127;
    private static final int R_STR_GAME_COMPLETE_INFO_3 = 128;
    private static final int R_STR_GAME_COMPLETE_INFO_4 = 129;
    private static final int R_STR_GAME_COMPLETE_INFO_5 = 130;
    
	private static final int R_STR_DETAILS = 131;
	private static final int R_STR_PRIVACY_1 = 132;
	private static final int R_STR_PRIVACY_2 = 133;
	
	
	
	/**
	 * Called only from the constructor, after the font and player arrays are allocated. It readies
	 * every Paint slot, reserves one default font and creates players for the effects that have a
	 * sound resource.
	 */
	private void initialise() {
		int loop;
		
		// Loop through each font in font list
		for (loop = 0; loop < KMaxFontListEntries; loop++ ) {
			// Every slot gets a Paint here, so fromJNILoadFont and fromJNIDrawCharacter can use
			// any slot without a null check.
			iFontList[loop] = new Paint();			
			iFontList[loop].setAntiAlias(true);
			// Mark the slot free; fromJNILoadFont looks for negative entries.
			iFontListItemUsed[loop] = (-1);
		}
		
		// Create an "default" font to be used for wrapped text
		fromJNILoadFont(56, 4, 0);
		
		// The loop above has marked all slots free, so the default font loaded just before this
		// takes slot 0.
		iRenderCount = 0;
		
		// Setup sound effects		
		for (loop = 0; loop < ELastSoundEffect; loop++) {
			// Only three ids get a resource. Every other slot keeps the null it received when the
			// constructor allocated the array.
			switch (loop) {
				case ESoundIdPiecePlaced: iMediaPlayers[loop] = MediaPlayer.create(iThreadContext, R.raw.placepiece); break;
				case ESoundIdRowsRemoved: iMediaPlayers[loop] = MediaPlayer.create(iThreadContext, R.raw.animatingpiece); break;
				case ESoundIdGameOver:    iMediaPlayers[loop] = MediaPlayer.create(iThreadContext, R.raw.gamecomplete); break;
			}
			
			// MediaPlayer.create returns null when it cannot prepare the resource, so a failed
			// load only silences that one effect.
			if (iMediaPlayers[loop] != null) {
				// The background slot is the only one that would loop; effects are set to play
				// once so a later start() replays them from the start.
				if (loop == ESoundIdBackground) {
					iBackgroundMusicPaused = ESoundFlagDisableLoopingRequired;
				} else {
					iMediaPlayers[loop].setLooping(false);
				}
				// Play on the music stream so the effects follow the media volume, not the ringer
				// volume.
				iMediaPlayers[loop].setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				// Listener left empty; a finished player simply stays in its completed state until
				// the next start().
				iMediaPlayers[loop].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer aPlayer) {
					}
				});
	            
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener for it.
				iMediaPlayers[loop].setOnErrorListener(new MediaPlayer.OnErrorListener() { 
					 
					public boolean onError(MediaPlayer mp, int what, int extra) { 
						// Consume the event in all cases.
						return true; 
					} 
				});
			}			
		}		
	}
	  
	/**
	 * Runs only when the garbage collector finalizes this object, at no fixed time. Releasing each
	 * player returns its native media resources.
	 */
	protected void finalize() {
		int loop;
		
		for (loop = 0; loop < KMaxFontListEntries; loop++) {
			iFontList[loop] = null;
		}
		
		for (loop = 0; loop < ELastSoundEffect; loop++) {
			if (iMediaPlayers[loop] != null) {
				// Only non-null slots are released; the slot is nulled either way.
				iMediaPlayers[loop].release();
			}
			iMediaPlayers[loop] = null;
		}
		
		iPixels = null;
		iThreadCanvas = null; 	
		iCanvasBitmap = null;
	}
	
	
	  
	
	/**
	 * Stores the display and configuration values, then allocates the font and player arrays
	 * before initialise fills them.
	 */
	public AppRenderer(Context context, Handler aMessageHandler, int aBannerWidth, int aBannerHeight, int aIsTablet, int aPrivacy) {
		iThreadContext = context;					
		iMessageHandler = aMessageHandler;
		iBannerWidth = aBannerWidth;
		iBannerHeight = aBannerHeight;
		iIsTablet = aIsTablet;
		iPrivacyRequired = aPrivacy;

		// No pause cause is set at first, so animation starts unpaused.
		iAnimationPaused = 0;
		
		iFontList = new Paint[KMaxFontListEntries];
		iFontListItemUsed = new int[KMaxFontListEntries];
		iMediaPlayers = new MediaPlayer[ELastSoundEffect];
				
		// Must come after the arrays are allocated, because initialise writes into all three.
		initialise();
	}		
	
	/**
	 * Runs on the GL thread whenever a new GL surface is created. It keeps the GL handle used for
	 * texture uploads, builds the character scratch buffers and starts the native engine with two
	 * file paths and a flags word.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		String serverFile;
		String resourceFile; 
		int appInitFlags;
		
		// Kept for fromJNILoadBitmap, which uploads textures through this handle when the native
		// side asks for a bitmap.
		iGl = gl;

		// ARGB_8888 gives one 32-bit pixel per int, so getPixels can copy straight into iPixels.
		iCanvasBitmap = Bitmap.createBitmap(KMaxCharacterWidth, KMaxCharacterHeight, Bitmap.Config.ARGB_8888);
		iThreadCanvas = new Canvas(iCanvasBitmap);
		
		// Initialise pixel buffer
		iPixels = new int[KMaxCharacterWidth * KMaxCharacterHeight];
		// Every element gets the same fixed opaque value before the buffer first reaches native
		// code.
		Arrays.fill(iPixels, 0, KMaxCharacterWidth * KMaxCharacterHeight, 0xFF123456 );		
		// Parent of the app's files directory, so both data files sit directly in the app's
		// private data folder.
		String parentPath = iThreadContext.getFilesDir().getParent();

    	parentPath += File.separator;

    	// Full path of the game session file given to JNIInit as aGamePath.
    	String savePath = parentPath;
    	savePath += "GameSessionZ.bin";
    	
    	// Full path of the server file given to JNIInit as aServerPath.
    	serverFile = parentPath;
    	serverFile += "ZmGameServerZ.bin";
		
		// Bit 1 is always set, bit 2 marks a tablet and bit 4 marks that privacy handling is
		// required. A tablet that needs privacy handling gives 1 | 2 | 4 = 7; a phone without it
		// gives 1.
		appInitFlags = 1;
		
		// Tablet device
		if (iIsTablet > 0) {
			appInitFlags |= 2;
		}
		
		// Privacy required
		if (iPrivacyRequired > 0) {
			appInitFlags |= 4;
		}
		
		// Must run before any render or input call, because it is the first native call on each
		// new surface.
		JNIInit(serverFile, savePath, appInitFlags, iPixels);
	}

	/**
	 * Packs width in the low 16 bits and height in the high 16 bits of one int, and does the same
	 * for the banner. A 1080x1920 surface gives (1920 << 16) + 1080 = 125830200. A 320x50 banner
	 * gives 320 + (50 << 16) = 3277120. Widths must stay below 65536 or they spill into the height
	 * bits.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
    	int screenSize;
    	int bannerSize;

		screenSize = (height << 16) + width;
		bannerSize = iBannerWidth + (iBannerHeight << 16);
    	
    	// Called on every surface size change, including the first after onSurfaceCreated.
    	JNIResize(screenSize, bannerSize, iPixels);    	
	}
	
	/**
	 * Runs once per frame on the GL thread; all game logic and drawing happens inside JNIRender.
	 */
	public void onDrawFrame(GL10 gl) {
		// Handle per frame processing		
		JNIRender();
		
		// Counts frames handed to the native engine since initialise.
		iRenderCount++;
	}
	

	/**
	 * Passes the key event type and code through unchanged, together with the shared pixel buffer.
	 */
	public void onKeyEvent(int aType, int aCode) {
		JNIKeyEvent(aType, aCode, iPixels);
	}
	
	/**
	 * Passes the pointer event type and coordinates through unchanged.
	 */
	public void onPointerEvent(int aType, int aX, int aY) {
		JNIPointerEvent(aType, aX, aY, iPixels);
	}

	/**
	 * Command 200 is turned into native command 2 and command 201 into native command 3. Each also
	 * updates the lifecycle pause bit. Every other value goes to native code as is and leaves the
	 * pause bits alone.
	 */
	public void onHandleCommand(int aCommand) {
		if (aCommand == 200) {
			// Pausing: suspend the game and save its state
			JNIHandleCommand(2, iPixels);
			// Saved after command 2 has been handled, so the stored state is the suspended game.
			JNIExternalize();
			// Set after saving; the lifecycle bit stays set until command 201 clears it.
			iAnimationPaused |= KAnimPausedAppLifeCycle;
		} else if (aCommand == 201) {
			// Resuming the suspended game
			JNIHandleCommand(3, iPixels);
			// Clears only the lifecycle bit, so animation stays paused while the window lacks
			// focus.
			iAnimationPaused &= (~KAnimPausedAppLifeCycle);
		} else {
			// Values 2 and 3 passed directly reach native code without touching iAnimationPaused.
			JNIHandleCommand(aCommand, iPixels);
		}
	}
	
	
	/**
	 * Sets the focus bit when the window loses focus and clears it when focus returns, leaving the
	 * lifecycle bit as it is.
	 */
	public void handleWindowFocusChanged(boolean hasWindowFocus) {
		  
		if (hasWindowFocus) {
			iAnimationPaused &= (~KAnimPausedWindowFocus);
		} else {
			iAnimationPaused |= KAnimPausedWindowFocus;
		}
	}
		

	// Callback functions called from JNI classes	
	public void fromJNIDeleteFont(int aFontId) {
		// Frees the slot by marking it -1. The Paint and its size settings remain and are
		// overwritten when the slot is handed out again. aFontId must be 0 to 23, or an
		// ArrayIndexOutOfBoundsException is thrown.
		iFontListItemUsed[aFontId] = -1;
	}
	
	/**
	 * First-fit search over the slots. It returns the lowest free index after setting its text
	 * size and stroke width, or -1 when all 24 are taken. With slot 0 held by the default font,
	 * the first native request gets 1; freeing slot 1 and asking again returns 1 again.
	 */
	public int  fromJNILoadFont(int aSize, int aWidth, int aStyle) {
		int fontLoop;
		int fontItem;
		
		fontItem = -1;
		
		// Loop through each font in font list looking for free item
		for (fontLoop = 0; fontLoop < KMaxFontListEntries; fontLoop++ ) {
			// Any negative value counts as free, matching the -1 written by initialise and
			// fromJNIDeleteFont.
			if (iFontListItemUsed[fontLoop] < 0) {
				fontItem = fontLoop;

				iFontList[fontItem].setTextSize(aSize);

				iFontList[fontItem].setStrokeWidth(aWidth);
				
				// Storing the index itself makes the slot non-negative and so taken.
				iFontListItemUsed[fontItem] = fontItem;
				
				// Stop at the first free slot so only one slot is claimed per call.
				break;			
			}
		}
		return fontItem;
	}
	
	/**
	 * Rasterises only the first char of aText in white into the scratch bitmap, then copies the
	 * top rows into iPixels for native code to read. It returns (height << 16) + width. With
	 * ascent -40 and descent 10, height is 50 + 1 = 51 and the baseline sits at y 40; a width of
	 * 28 gives (51 << 16) + 28 = 3342364.
	 */
	public int fromJNIDrawCharacter(char[] aText, int aFontId) {
		int clearColor = 0;
		int textLen = 1;
		float xPos = 0.0f;
		float yPos;

		int width = 0;
		int height;
		
		// aFontId is used unchecked and should be a slot returned by fromJNILoadFont.
		Paint font = iFontList[aFontId];

		PorterDuff.Mode theMode = PorterDuff.Mode.CLEAR;
		
		// Line height from the font metrics, truncated to an int; one extra row is added so the
		// truncation does not cut off the lowest pixel row.
		height = (int) (font.descent() - font.ascent());
		height++;

		// Putting the baseline at -ascent places the top of the tallest glyph at row 0 of the
		// bitmap.
		yPos = -font.ascent();
		
		// textLen is 1, so only aText[0] is measured and drawn.
		width = (int) font.measureText(aText, 0, textLen);
				
		// When the character measures zero width, nothing is drawn and iPixels keeps its previous
		// contents. The height is still returned in the packed result.
		if (width > 0) {
			// CLEAR mode sets every pixel of the 128x128 bitmap to fully transparent, so no part
			// of the previous character remains.
			iThreadCanvas.drawColor(clearColor, theMode);
			
			int fontColor = Color.WHITE;
			
			font.setColor(fontColor);
			iThreadCanvas.drawText(aText, 0, textLen, xPos, yPos, font);
			
			// Copies rows 0 to height-1 at full bitmap width with a stride of 128, matching the
			// layout of iPixels. The height must not exceed 128, or getPixels throws because the
			// rows run past the bitmap.
			iCanvasBitmap.getPixels(iPixels, 0, KMaxCharacterWidth, 0, 0, KMaxCharacterWidth, height);
		}
		
		return (height << 16) + width;
	}
	
	
	/**
	 * Decodes the drawable chosen by aWhichBitmap, uploads it as a new GL texture and reports the
	 * texture name and pixel size to native code. It uses iGl from onSurfaceCreated, so that must
	 * have run and a GL context must be current on the calling thread. An id with no case decodes
	 * nothing, so no texture is made and JNISetBitmapInfo is not called.
	 */
	public void fromJNILoadBitmap(int aWhichBitmap) {
		int width;
		int height;
		BitmapFactory.Options stopMadness;
		
		Resources res;
		Bitmap bmp = null;

		res = iThreadContext.getResources();
		stopMadness = new BitmapFactory.Options();
		// Turning off density scaling keeps the decoded size equal to the image's own pixel size,
		// so the width and height sent to native code match the file.
		stopMadness.inScaled = false;
		
		switch( aWhichBitmap )	{
			case 100: bmp = BitmapFactory.decodeResource(res, R.drawable.font2_1024x1024_0, stopMadness); break;
			case 101: bmp = BitmapFactory.decodeResource(res, R.drawable.font2_1024x1024_1, stopMadness); break;
			case 102: bmp = BitmapFactory.decodeResource(res, R.drawable.font2_1024x1024_2, stopMadness); break;
			
			case 104: bmp = BitmapFactory.decodeResource(res, R.drawable.font2_48_1024x1024_0, stopMadness); break;
			
			case EMbmTexture1: bmp = BitmapFactory.decodeResource(res, R.drawable.texture1_2048x2048, stopMadness); break;
			case EMbmTexture2: bmp = BitmapFactory.decodeResource(res, R.drawable.texture2_2048x2048, stopMadness); break;
			case EMbmTexture3: bmp = BitmapFactory.decodeResource(res, R.drawable.texture3_1024x1024, stopMadness); break;
			case EMbmTexture4: bmp = BitmapFactory.decodeResource(res, R.drawable.texture4_1024x1024, stopMadness); break;
			case EMbmTexture5: bmp = BitmapFactory.decodeResource(res, R.drawable.texture5_1024x1024, stopMadness); break;
		}

		if (bmp != null) {		
			width = (int) bmp.getWidth();
			height = (int) bmp.getHeight();			
			
			// Each call generates a new texture name; iTextureList[0] holds only the latest one.
			iGl.glGenTextures(1, iTextureList, 0);
			iGl.glBindTexture(GL10.GL_TEXTURE_2D, iTextureList[0]);
			// Nearest filtering in both directions with no mipmap level generated, so the texture
			// is complete with only level 0 uploaded.
			iGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			iGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		    // Uploads the bitmap as mip level 0 of the bound texture, using the bitmap's own
		    // format.
		    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		    
		    // Native code learns the texture name and size only through this call.
		    JNISetBitmapInfo(aWhichBitmap, iTextureList[0], width, height);
						
		    // GL has its own copy of the pixels after the upload, so the Java bitmap memory is
		    // freed at once.
		    bmp.recycle();
		}				
	}
	
	
	/**
	 * Turns a native dialog id into a UI code and posts it to iMessageHandler with what =
	 * EJniMsgShowDialog, arg1 = the code and arg2 = aParam. The Handler handles it later on its
	 * own thread, not during this call. EJniShowDialogRemoveAdverts, 0x07, is posted with arg1 =
	 * 105.
	 */
	public void fromJNIDisplayDialog(int aWhichDialog, int aParam) {
		int responseStatus;
		
		// Use iMessageHandler to send the message
		Message msg = iMessageHandler.obtainMessage();
			
		if (msg != null) {
			msg.what = EJniMsgShowDialog;
			// -1 stays when the id matches no case; that value is the signal to skip sending.
			responseStatus = -1;
			
			// Map the native dialog id to the id handled by the UI thread
			switch (aWhichDialog) {
				case EJniShowDialogSignInSignOut:          responseStatus = 0; break;
				case EJniShowDialogShareScore:             responseStatus = 1; break;
				case EJniShowDialogGetIAPPrices:           responseStatus = 100; break;
				case EJniShowDialogPurchaseIAPItem:        responseStatus = 101; break;
				case EJniShowDialogAppStarted:             responseStatus = 102; break;
				case EJniShowDialogBackgroundMusicAllowed: responseStatus = 103; break;
				case EJniShowDialogInterstitialAd:         responseStatus = 104; break;
				case EJniShowDialogRemoveAdverts:          responseStatus = 105; break;
				case EJniShowDialogExitRequested:          responseStatus = 106; break;
				case EJniShowDialogUpdateLeaderboard:      responseStatus = 107; break;
				case EJniShowDialogDisplayLeaderboard:     responseStatus = 108; break;
				case EJniShowDialogPrivacyDetails:         responseStatus = 109; break;
				case EJniShowDialogRateApplication:        responseStatus = 110; break;
				case EJniShowDialogLaunchLanravo:           responseStatus = 111; break;
				case EJniShowDialogCancelLanravo:           responseStatus = 112; break;
				case EJniShowDialogCompleteLanravo:         responseStatus = 113; break;
			}		
			
			// Unmapped ids send nothing, so the Handler never sees an unknown code.
			if (responseStatus != -1) {
				msg.arg1 = responseStatus;
				msg.arg2 = aParam;
			
				iMessageHandler.sendMessage(msg);
			}
		}
		
	}
	
	
	/**
	 * Replaces iDialogText with a new String built from the whole char array.
	 */
	public void fromJNIDialogMessage(char[] aText, int aLen) {		
		iDialogText = new String(aText);
	}
	
	
	/**
	 * Posts what = EJniMsgLaunchMarketPlace with aParam in arg1; arg2 is fixed at -1 because no
	 * second value is needed.
	 */
	public void fromJNIDisplayMarketPlace(int aParam) {
		// Use iMessageHandler to send the message
		Message msg = iMessageHandler.obtainMessage();
			
		if (msg != null) {
			msg.what = EJniMsgLaunchMarketPlace;
			msg.arg1 = aParam;
			msg.arg2 = -1;
			
			iMessageHandler.sendMessage(msg);
		}
	}
	
	public void handlePauseResumeBackgroundMusic(int aIsPausingPlayback, int aIsResumingPlayback) {
	}

	
	/**
	 * Plays only when the ringer mode is normal, so silent and vibrate modes mute every effect.
	 * The id must lie in 0 to ELastSoundEffect - 1 and have a loaded player. Calling start() on a
	 * player that has completed plays it again from the beginning.
	 */
	public void fromJNIPlaySound(int aWhichSound) {
		boolean allowSound = true;
		AudioManager audioManager;		
 
		audioManager = (AudioManager) iThreadContext.getSystemService(Context.AUDIO_SERVICE);
			
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			allowSound = false;
		}

		if (allowSound) {
			// The range check keeps ids outside the array from throwing.
			if ((aWhichSound >= 0) && (aWhichSound < ELastSoundEffect)) {
				if (iMediaPlayers[aWhichSound] != null) {
					iMediaPlayers[aWhichSound].start();
				}
			}			
		}
	}
	
	
	/**
	 * Answers integer queries from native code. Id 0 returns 1 when iGooglePlayServicesConnected
	 * is true and 0 otherwise; any other id returns -1.
	 */
	public int fromJNIGetInteger(int aWhichInt) {
		int responseValue;
		
		responseValue = -1;
		
		switch (aWhichInt) {
			case EJniGetIntIsSignedIn :
				if (iGooglePlayServicesConnected) {
					responseValue = 1;
				} else {
					responseValue = 0;	
				}
				
				break;
		}
		
		return responseValue;
	}	
	
	
	public void fromJNIExternalize(byte[] aData) {
	}	 

	
	
	
	
	
	
	/**
	 * Maps a native string id to its localized string resource. Any id with no case falls to the
	 * default and returns the app title, so the engine never gets a null string.
	 */
	public String fromJNILoadString(int aWhichString) {
		StringBuffer theBuffer;
		CharSequence theString;
		Resources res;

		theBuffer = new StringBuffer(" ");
		
		res = iThreadContext.getResources();
		
		switch (aWhichString) {
			case R_STR_OPTIONS: theString = res.getText(R.string.R_STR_OPTIONS); break;
			case R_STR_OK: theString = res.getText(R.string.R_STR_OK); break;
			case R_STR_CANCEL: theString = res.getText(R.string.R_STR_CANCEL); break; 
			case R_STR_RETRY: theString = res.getText(R.string.R_STR_RETRY); break; 
			case R_STR_SONGS: theString = res.getText(R.string.R_STR_SONGS); break; 
			case R_STR_EXIT: theString = res.getText(R.string.R_STR_EXIT); break;
			case R_STR_RESET: theString = res.getText(R.string.R_STR_RESET); break;
			case R_STR_BACK: theString = res.getText(R.string.R_STR_BACK); break;
			case R_STR_CHANGE: theString = res.getText(R.string.R_STR_CHANGE); break;
			case R_STR_DONE: theString = res.getText(R.string.R_STR_DONE); break;
			case R_STR_PLAY: theString = res.getText(R.string.R_STR_PLAY); break;
			case R_STR_NEW_GAME: theString = res.getText(R.string.R_STR_NEW_GAME); break;
			case R_STR_DELETE_GAME: theString = res.getText(R.string.R_STR_DELETE_GAME); break;
			case R_STR_GAME_DETAILS: theString = res.getText(R.string.R_STR_GAME_DETAILS); break;
			case R_STR_REGISTER: theString = res.getText(R.string.R_STR_REGISTER); break;
			case R_STR_HELP: theString = res.getText(R.string.R_STR_HELP); break;
			case R_STR_VERSION: theString = res.getText(R.string.R_STR_VERSION); break;
			case R_STR_ABOUT: theString = res.getText(R.string.R_STR_ABOUT); break;
			case R_STR_NEXT_GAME: theString = res.getText(R.string.R_STR_NEXT_GAME); break;
			case R_STR_REPLAY_GAME: theString = res.getText(R.string.R_STR_REPLAY_GAME); break;
			case R_STR_SWITCH_BOARDS: theString = res.getText(R.string.R_STR_SWITCH_BOARDS); break;
			case R_STR_SWITCH_PIECES: theString = res.getText(R.string.R_STR_SWITCH_PIECES); break;
			case R_STR_SWITCH_BACKGROUND: theString = res.getText(R.string.R_STR_SWITCH_BACKGROUND); break;
			case R_STR_SWITCH_VIEW: theString = res.getText(R.string.R_STR_SWITCH_VIEW); break;
			case R_STR_HIGH_SCORES: theString = res.getText(R.string.R_STR_HIGH_SCORES); break;
			case R_STR_STATISTICS: theString = res.getText(R.string.R_STR_STATISTICS); break;
			case R_STR_PREFERENCES: theString = res.getText(R.string.R_STR_PREFERENCES); break;
			case R_STR_OFF: theString = res.getText(R.string.R_STR_OFF); break;
			case R_STR_ON: theString = res.getText(R.string.R_STR_ON); break;
			case R_STR_NO:  theString = res.getText(R.string.R_STR_NO); break;
			case R_STR_YES: theString = res.getText(R.string.R_STR_YES); break;
			case R_STR_MOVE: theString = res.getText(R.string.R_STR_MOVE); break;
			case R_STR_HINT: theString = res.getText(R.string.R_STR_HINT); break;
			case R_STR_PLAY_HINT: theString = res.getText(R.string.R_STR_PLAY_HINT); break;
			case R_STR_HINT_PLAY_HINT: theString = res.getText(R.string.R_STR_HINT_PLAY_HINT); break;
			case R_STR_UNDO: theString = res.getText(R.string.R_STR_UNDO); break;
			case R_STR_REDO: theString = res.getText(R.string.R_STR_REDO); break;
			case R_STR_UNDO_ALL: theString = res.getText(R.string.R_STR_UNDO_ALL); break;
			case R_STR_REDO_ALL: theString = res.getText(R.string.R_STR_REDO_ALL); break;
			case R_STR_CANCEL_UNDO: theString = res.getText(R.string.R_STR_CANCEL_UNDO); break;
			case R_STR_VIEW: theString = res.getText(R.string.R_STR_VIEW); break;
			case R_STR_SHOW_LEGAL_MOVES: theString = res.getText(R.string.R_STR_SHOW_LEGAL_MOVES); break;
			case R_STR_PLAYER_NAME: theString = res.getText(R.string.R_STR_PLAYER_NAME); break;
			case R_STR_TOOLTIP_SWITCH_VIEW: theString = res.getText(R.string.R_STR_TOOLTIP_SWITCH_VIEW); break;
			case R_STR_TOOLTIP_SWITCH_BOARDS: theString = res.getText(R.string.R_STR_TOOLTIP_SWITCH_BOARDS); break;
			case R_STR_TOOLTIP_SWITCH_PIECES: theString = res.getText(R.string.R_STR_TOOLTIP_SWITCH_PIECES); break;
			case R_STR_TOOLTIP_SWITCH_BACKGROUND: theString = res.getText(R.string.R_STR_TOOLTIP_SWITCH_BACKGROUND); break;
			case R_STR_SOUNDS: theString = res.getText(R.string.R_STR_SOUNDS); break;
			case R_STR_SOUNDS_OFF: theString = res.getText(R.string.R_STR_SOUNDS_OFF); break;
			case R_STR_SOUNDS_LOW: theString = res.getText(R.string.R_STR_SOUNDS_LOW); break;
			case R_STR_SOUNDS_MEDIUM: theString = res.getText(R.string.R_STR_SOUNDS_MEDIUM); break;
			case R_STR_SOUNDS_HIGH: theString = res.getText(R.string.R_STR_SOUNDS_HIGH); break;

			// These are used for game information
			case R_STR_PIECE_INFO: theString = res.getText(R.string.R_STR_PIECE_INFO); break;
			case R_STR_GAME_INFO: theString = res.getText(R.string.R_STR_GAME_INFO); break;
			case R_STR_ADVERT_TEXT: theString = res.getText(R.string.R_STR_ADVERT_TEXT); break;
			case R_STR_LANGUAGE_CODE: theString = res.getText(R.string.R_STR_LANGUAGE_CODE); break;
				
			case R_STR_PLAYER: theString = res.getText(R.string.R_STR_PLAYER); break;
			case R_STR_PERSON_NO_NAME: theString = res.getText(R.string.R_STR_PERSON_NO_NAME); break;
			case R_STR_PERSON_NAME_DIALOG_PROMPT: theString = res.getText(R.string.R_STR_PERSON_NAME_DIALOG_PROMPT); break;
			case R_STR_HIGHSCORE_NAME_0: theString = res.getText(R.string.R_STR_HIGHSCORE_NAME_0); break;
				
			case R_STR_HIGHSCORE_NAME_1: theString = res.getText(R.string.R_STR_HIGHSCORE_NAME_1); break;
			case R_STR_HIGHSCORE_NAME_2: theString = res.getText(R.string.R_STR_HIGHSCORE_NAME_2); break;
			case R_STR_HIGHSCORE_NAME_3: theString = res.getText(R.string.R_STR_HIGHSCORE_NAME_3); break;
			case R_STR_HIGHSCORE_NAME_4: theString = res.getText(R.string.R_STR_HIGHSCORE_NAME_4); break;
			case R_STR_HIGHSCORE_NAME_5: theString = res.getText(R.string.R_STR_HIGHSCORE_NAME_5); break;
			case R_STR_HIGHSCORE_SCORE_0: theString = res.getText(R.string.R_STR_HIGHSCORE_SCORE_0); break;
			case R_STR_HIGHSCORE_SCORE_1: theString = res.getText(R.string.R_STR_HIGHSCORE_SCORE_1); break;
			case R_STR_HIGHSCORE_SCORE_2: theString = res.getText(R.string.R_STR_HIGHSCORE_SCORE_2); break;
			case R_STR_HIGHSCORE_SCORE_3: theString = res.getText(R.string.R_STR_HIGHSCORE_SCORE_3); break;
			case R_STR_HIGHSCORE_SCORE_4: theString = res.getText(R.string.R_STR_HIGHSCORE_SCORE_4); break;
			case R_STR_HIGHSCORE_SCORE_5: theString = res.getText(R.string.R_STR_HIGHSCORE_SCORE_5); break;

			// Various dialogs
			case R_STR_GAME_OVER: theString = res.getText(R.string.R_STR_GAME_OVER); break;
			case R_STR_GAME_OVER_GENERAL: theString = res.getText(R.string.R_STR_GAME_OVER_GENERAL); break;
			case R_STR_GAME_OVER_HIGHSCORE: theString = res.getText(R.string.R_STR_GAME_OVER_HIGHSCORE); break;
			case R_STR_GAME_OVER_NEW_PB: theString = res.getText(R.string.R_STR_GAME_OVER_NEW_PB); break;
			case R_STR_GAME_OVER_AVG_UP: theString = res.getText(R.string.R_STR_GAME_OVER_AVG_UP); break;
			case R_STR_GAME_OVER_AVG_DOWN: theString = res.getText(R.string.R_STR_GAME_OVER_AVG_DOWN); break;
			case R_STR_GAME_OVER_AVG_SAME: theString = res.getText(R.string.R_STR_GAME_OVER_AVG_SAME); break;
			case R_STR_GAME_OVER_LOSE: theString = res.getText(R.string.R_STR_GAME_OVER_LOSE); break;

			case R_STR_RESET_HIGHSCORES_DIALOG_TITLE: theString = res.getText(R.string.R_STR_RESET_HIGHSCORES_DIALOG_TITLE); break;
			case R_STR_RESET_HIGHSCORES_DIALOG_INFO: theString = res.getText(R.string.R_STR_RESET_HIGHSCORES_DIALOG_INFO); break;
			case R_STR_RESET_STATISTICS_DIALOG_TITLE: theString = res.getText(R.string.R_STR_RESET_STATISTICS_DIALOG_TITLE); break;
			case R_STR_RESET_STATISTICS_DIALOG_INFO: theString = res.getText(R.string.R_STR_RESET_STATISTICS_DIALOG_INFO); break;
			case R_STR_RESIGN_GAME_TITLE: theString = res.getText(R.string.R_STR_RESIGN_GAME_TITLE); break;
			case R_STR_RESIGN_GAME_MESSAGE: theString = res.getText(R.string.R_STR_RESIGN_GAME_MESSAGE); break;
			
			case R_STR_INVALID_MOVE: theString = res.getText(R.string.R_STR_INVALID_MOVE); break;
			case R_STR_NO_FURTHER_MOVES: theString = res.getText(R.string.R_STR_NO_FURTHER_MOVES); break;
			case R_STR_NO_PIECE_ONSQ: theString = res.getText(R.string.R_STR_NO_PIECE_ONSQ); break;
			case R_STR_NO_LEGALMOVES: theString = res.getText(R.string.R_STR_NO_LEGALMOVES); break;
				
			case R_STR_CROSS_PROMO_HEADER: theString = res.getText(R.string.R_STR_CROSS_PROMO_HEADER); break;
			case R_STR_CROSS_PROMO_FOOTER: theString = res.getText(R.string.R_STR_CROSS_PROMO_FOOTER); break;
			case R_STR_BUY_NOW: theString = res.getText(R.string.R_STR_BUY_NOW); break;
			case R_STR_RESTORE: theString = res.getText(R.string.R_STR_RESTORE); break;
			case R_STR_REMOVE_ADVERTS: theString = res.getText(R.string.R_STR_REMOVE_ADVERTS); break;
			case R_STR_PRODUCT_PRICE: theString = res.getText(R.string.R_STR_PRODUCT_PRICE); break;
			
			case R_STR_LEADERBOARD: theString = res.getText(R.string.R_STR_LEADERBOARD); break;
			case R_STR_LB_SCORE: theString = res.getText(R.string.R_STR_LB_SCORE); break;
			case R_STR_SUBMIT: theString = res.getText(R.string.R_STR_SUBMIT); break;							
			case R_STR_WORLD: theString = res.getText(R.string.R_STR_WORLD); break;							
			case R_STR_COUNTRY: theString = res.getText(R.string.R_STR_COUNTRY); break;							
			case R_STR_24HRS: theString = res.getText(R.string.R_STR_24HRS); break;							
			case R_STR_FRIENDS: theString = res.getText(R.string.R_STR_FRIENDS); break;							
			case R_STR_NO_SCORES_AVAILABLE: theString = res.getText(R.string.R_STR_NO_SCORES_AVAILABLE); break;							
			
            case R_STR_CROSS_PROMO_APP_1: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_1); break;         
            case R_STR_CROSS_PROMO_APP_2: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_2); break;         
            case R_STR_CROSS_PROMO_APP_3: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_3); break;         
            case R_STR_CROSS_PROMO_APP_4: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_4); break;         
            case R_STR_CROSS_PROMO_APP_5: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_5); break;         
            
            case R_STR_CROSS_PROMO_APP_6: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_6); break;         
            case R_STR_CROSS_PROMO_APP_7: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_7); break;         
            case R_STR_CROSS_PROMO_APP_8: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_8); break;         
            case R_STR_CROSS_PROMO_APP_9: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_9); break;         
            case R_STR_CROSS_PROMO_APP_10: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_10); break;      

            case R_STR_CROSS_PROMO_APP_11: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_11); break;            
            case R_STR_CROSS_PROMO_APP_12: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_12); break;           
            case R_STR_CROSS_PROMO_APP_13: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_13); break;            
            case R_STR_CROSS_PROMO_APP_14: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_14); break;            
            case R_STR_CROSS_PROMO_APP_15: theString = res.getText(R.string.R_STR_CROSS_PROMO_APP_15); break;            

            case R_STR_APP_TITLE: theString = res.getText(R.string.R_STR_APP_TITLE); break;           
            case R_STR_APP_VERSION_INFO: theString = res.getText(R.string.R_STR_APP_VERSION_INFO); break;         
            case R_STR_RATE_APP: theString = res.getText(R.string.R_STR_RATE_APP); break;          
            case R_STR_SCORE: theString = res.getText(R.string.R_STR_SCORE); break;         
            case R_STR_BEST: theString = res.getText(R.string.R_STR_BEST); break;            

            case R_STR_GAME_COMPLETE_INFO_1: theString = res.getText(R.string.R_STR_GAME_COMPLETE_INFO_1); break;            
            case R_STR_GAME_COMPLETE_INFO_2: theString = res.getText(R.string.R_STR_GAME_COMPLETE_INFO_2); break;            
            case R_STR_GAME_COMPLETE_INFO_3: theString = res.getText(R.string.R_STR_GAME_COMPLETE_INFO_3); break;            
            case R_STR_GAME_COMPLETE_INFO_4: theString = res.getText(R.string.R_STR_GAME_COMPLETE_INFO_4); break;            
            case R_STR_GAME_COMPLETE_INFO_5: theString = res.getText(R.string.R_STR_GAME_COMPLETE_INFO_5); break;            

            case R_STR_DETAILS: theString = res.getText(R.string.R_STR_DETAILS); break;            
            
            case R_STR_PRIVACY_1: theString = res.getText(R.string.R_STR_PRIVACY_1); break;            
            case R_STR_PRIVACY_2: theString = res.getText(R.string.R_STR_PRIVACY_2); break;            

            // Unknown ids, including negative ones, return the app title text.
            default: theString = res.getText(R.string.R_STR_APP_TITLE); break;            
		}

		// toString drops any styling spans the resource text carries and returns plain text.
		return theString.toString();
	}
	
  

	// Native JNI interface
	private native void JNIInit(String aServerPath, String aGamePath, int aFlags, int[] aPixels);
	/**
	 * Each native call that takes an int[] receives the same iPixels array, the buffer
	 * fromJNIDrawCharacter writes into.
	 */
	private native void JNIResize(int aScreenSize, int aBannerSize, int[] aPixels);
	private native void JNIRender();

	private native void JNIKeyEvent(int aType, int aValue, int[] aPixels);
	private native void JNIPointerEvent( int aType, int aX, int aY, int[] aPixels );
	
	private native void JNIHandleCommand(int aCommand, int[] aPixels);
	/**
	 * The only way bitmap texture names and sizes reach native code; called from fromJNILoadBitmap
	 * after each upload.
	 */
	private native void JNISetBitmapInfo(int aWhichBitmap, int aTexture, int aWidth, int aHeight);	

	private native void JNIUpdateLocalGameState(byte[] aData);
	/**
	 * Called by onHandleCommand right after native command 2 when the app pauses.
	 */
	private native void JNIExternalize();		
}
