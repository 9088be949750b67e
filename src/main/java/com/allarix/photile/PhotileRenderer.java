package com.allarix.photile;

import static com.allarix.photile.PhotileApp.LGPref.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fields are read by the drawing code while backgroundLoad fills tile bitmaps on another thread.
 * Only the picLock blocks coordinate the two; drawSquares takes no lock itself, though reset,
 * which it calls, does.
 */
public class PhotileRenderer  {

	/**
	 * Keeps the context, which is used for resources and default preferences, and the drawer that
	 * refresh asks for a frame. It also prepares textPaint, which renderTo uses for the display
	 * name: white, left-aligned, 30px, with a black glow.
	 */
	public PhotileRenderer(Context ctx, FrameDrawer drawer) {
        ownerContext = ctx;
        frameDrawer = drawer;
        mEventQueue = new ConcurrentLinkedQueue<TouchEvent>();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setTextSize(30);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(3, 0, 0, Color.BLACK);
    
    }

    public static final int MAX_COLORS = 3;

    /**
     * Slide states. A shape in MOVING_STATE_IN travels toward its partner's spot. The partner sits
     * in MOVING_STATE_WAIT and is neither drawn nor advanced in its fade cycle until updatePhysics
     * finishes the swap.
     */
    static final int MOVING_STATE_NONE = 0;
    private static final int MOVING_STATE_IN = 1;
    private static final int MOVING_STATE_WAIT = 2;

    /**
     * Origin of the touch lookup grid, subtracted from a touch point before it is divided by
     * mTouchDivisorX/Y.
     */
    float mTouchOffsetX;
    float mTouchOffsetY;
    /**
     * Grid origin in screen pixels, set by continueLoading for the current shape type and moved
     * up-left when shadows are shown.
     */
    float offsetX;
    float offsetY;

    /**
     * Tiles indexed by id = numX*row + column. A finished slide swaps two entries, so ss[id]
     * always holds the shape currently sitting at that grid slot.
     */
    Shape[] ss;
    Path[] mIconPaths = null;
    ArrayList<Integer> mIconList = new ArrayList<Integer>();

    Random rand = new Random();
    
    /**
     * While below 1, refresh only discards the shapes and returns.
     */
    int surfaceW = -1;
    int surfaceH = -1;
        
    int squareWidth = 40;  //width of the square
    int squareSpace = 10;  //space between playing squares
    int squareTotal = squareWidth + squareSpace; //total occupied space
    
    int numX = 10;  //number of tiled columns 
    int numY = 16;  //number of tiled rows
    int numSquares = numX * numY;  //total tiles
        
    Paint mBackPaint = new Paint();
    /**
     * Opaque black. Used when the stored background color fails to parse, and replaced by a
     * sampled pixel when a random background is requested.
     */
    int mBackColorInt = 0xFF000000;
    Paint textPaint = new Paint();


    //slide variables
    boolean mSlideShapes = SHARED_PREFS_SLIDE_SHAPES.defBool;
    int mSlideFreq = SHARED_PREFS_SLIDE_FREQUENCY.defInt;  //frequency of slides  
    int mSlideTime = SHARED_PREFS_SLIDE_TIME.defInt; //frames to slide between positions
    boolean mSlideJumble = SHARED_PREFS_SLIDE_JUMBLE.defBool; //when slides occur,  if picture jumbles around, or stays in same position
    boolean mSlidePuzzle = SHARED_PREFS_SLIDE_PUZZLE.defBool;
    int mSlidePuzzleFreq = SHARED_PREFS_SLIDE_PUZZLE_FREQUENCY.defInt; 
    int mShapeType = SHARED_PREFS_SHAPE_TYPE.defInt; //0- rounded  1-square  2-hexagon 3-covered circle; 4 = covered circle hex 5 = vbars 6 = hbars
    
    boolean mUseTouch = SHARED_PREFS_TOUCH_ENABLED.defBool;
    int mTouchTime = SHARED_PREFS_TOUCH_EFFECT_TIME.defInt;  //frames to brighten
    boolean mTouchBrighten = SHARED_PREFS_TOUCH_LIGHT_UP.defBool;
    boolean mTouchWaves = SHARED_PREFS_TOUCH_WAVES_ENABLED.defBool;
    int mTouchWaveSpeed = SHARED_PREFS_TOUCH_WAVE_SPEED.defInt;
    int mTouchWaveDist = SHARED_PREFS_TOUCH_WAVE_DISTANCE.defInt;
    /**
     * Percent from 1 to 100 for how often raindrops fall; 0 turns rain off. It becomes a frame
     * count in mRainLimit.
     */
    private int mRaindropFreq = SHARED_PREFS_TOUCH_RAIN_FREQ.defInt;
    private boolean mShiftScreen = false;
    /**
     * Horizontal scroll shift from onOffsetsChanged. drawSquares translates by it, and
     * processTouchEvent subtracts it.
     */
    private float mShiftOffsetX = 0;
    private  int mShiftColumns = SHARED_PREFS_SHIFT_AMOUNT.defInt;
    private int mFramesPerCycleBase = SHARED_PREFS_FPC_BASE.defInt;
    private int mFramesPerCycleRange = SHARED_PREFS_FPC_RANGE.defInt;
    boolean mFadeTiles = SHARED_PREFS_FADE_TILES.defBool; 
    /**
     * Stored as a percent and converted to an alpha range of 0 to 255 when preferences are read.
     */
    private int mFadeLimit = SHARED_PREFS_FADE_LIMIT.defInt;
    boolean mShowShadows = SHARED_PREFS_SHOW_SHADOWS.defBool;
    private int mRoundRectRadius = SHARED_PREFS_ROUND_RECT_RADIUS.defInt;
    /**
     * Fraction by which a touched tile shrinks at the midpoint of its touch effect; 100 gives 1.0.
     */
    private float mTouchAmount = SHARED_PREFS_TOUCH_AMOUNT.defInt / 100.0f;

    /**
     * Percent preferences turned into fractions for BitmapUtil.cropAndScaleBitmapTo.
     */
    float mCropScale = SHARED_PREFS_CROP_SCALE.defInt / 100.0f;
    float mCropOffsetX = SHARED_PREFS_CROP_OFFSET_X.defInt / 100.0f;
    float mCropOffsetY = SHARED_PREFS_CROP_OFFSET_Y.defInt / 100.0f;

    /**
     * Preference key for the semicolon-separated colors sampled from the last loaded picture. A
     * change to this key alone is ignored by onSharedPreferenceChanged.
     */
    final public static String RANDOM_COLORS = "RANDOM_COLORS";
    /**
     * One-shot flag. When it is set, the next successful load makes one sampled pixel the
     * background color and clears the flag.
     */
    final public static String PREF_CHOOSE_RANDOM_COLOR = "PREF_CHOOSE_RANDOM_COLOR";
    
    /**
     * Touch frame at which touchCount wraps back to 0. It is the larger of the effect length and
     * the wave speed, so a tile keeps counting long enough both to animate and to pass the wave
     * on.
     */
    int mTouchWaveMaxTime = -1;
    
    int mFps = 60;
    long lastTime = 0;
    
    public final static String TAG = "TAG";    
    
    FrameDrawer frameDrawer = null;
    Path mPath = new Path();
    Path mPath2 = new Path();
    
    final private static int SHAPE_TYPE_0_ROUNDED = 0;
    final private static int SHAPE_TYPE_1_SQUARE = 1;
    final private static int SHAPE_TYPE_2_HEXAGON = 2;
    final private static int SHAPE_TYPE_3_CIRCGRID = 3;
    final private static int SHAPE_TYPE_4_CIRCHEX = 4;
    final public static int SHAPE_TYPE_5_VBARS = 5;
    final public static int SHAPE_TYPE_6_HBARS = 6;

    private static final double SIN60 = 0.866025404;
    private static final double COS60 = 0.5;
    
    
    /**
     * Half the vertical spacing between hex rows; odd hex columns are drawn this much lower.
     */
    double hdy = 0;
    
    double distx = 0; //for hex, horizontal distance
    double disty = 0;

    /**
     * Cell size for the touch lookup. Bars use the full surface size along their length, so that
     * axis always maps to index 0.
     */
    int mTouchDivisorX = 1; //for touch dividing
    int mTouchDivisorY = 1;
    
    boolean hexGrid = false;
     
    /**
     * Per-frame scale for the touch effect, indexed by a shape's touchCount and rebuilt on every
     * preference change. X and Y share the same array.
     */
    float[] mTouchScales = null;
    float[] mTouchScalesZero = null;
    float[] mTouchScaleX = null;
    float[] mTouchScaleY = null;
    
    /**
     * While the "lockdown" preference is true, preference changes are skipped entirely. When it
     * goes false again, the grid is rebuilt.
     */
    private boolean mLockdown = false;
    /**
     * Mirrors the "ignore" preference; while it is true, preference changes are skipped after the
     * lockdown check.
     */
    private boolean mIgnore = false;

    /**
     * Single paint shared by every tile. Its alpha is set just before each tile is drawn.
     */
    private final Paint mPicPaint = new Paint();

    public boolean mErrorOccured = false;
    public boolean mShowDefaultPic = false;
    public boolean mLoading = false;
    
    Context ownerContext = null;

    /**
     * Decoded and cropped source picture. It lives only while backgroundLoad cuts tiles and is
     * recycled before that call ends.
     */
    Bitmap picOrig = null;
    /**
     * Top-left of a tile bitmap relative to the tile center, which is minus half the mask size.
     */
    PointF picOffset = new PointF();

    /**
     * Blurred alpha of the shape mask, drawn under each tile when shadows are on; null otherwise.
     */
    Bitmap picShadow = null;
    PointF picShadowOffset = new PointF();
    
    /**
     * Blur radius. It also pads each tile texture and shifts the grid up-left when shadows are
     * shown.
     */
    float mShadowBlurRadius = 3f;
    PointF mShadowOffsetRel = new PointF(0, 2f);
    
    /**
     * Size of the mask bitmap with its 4px padding, based at 0,0. Only its width and height matter
     * after createSquares.
     */
    RectF mPathBounds = new RectF();
    
    /**
     * mShapeBitmap is the filled shape, used as the DST_IN mask and as a fallback tile picture.
     * mLoadingBitmap adds a white outline and is the placeholder tile in renderTo renders.
     */
    Bitmap mShapeBitmap = null;
    Bitmap mLoadingBitmap = null;
    /**
     * Bounding box of all tile centers. With the mask size it sets the pixel size the picture is
     * decoded to.
     */
    Rect centerBounds = null;
    
    private boolean bNeedNewShapes = false;
    private boolean mFileNotFound = false;
    private String mImagePath = "";
    /**
     * Updated only after a successful decode, so a path that failed to load still differs from it
     * and keeps causing rebuilds.
     */
    private String mLastImagePath = "";
    /**
     * Last-seen settings. A difference from the newly read value sets bNeedNewShapes.
     */
    private int mLastSquareWidth = -1;
    int mLastSquareSpace = -1;
    int mLastShiftColumns = -1;
    private boolean mLastSlideShapes = false;
    private boolean mLastSlideJumble = false;
    private boolean mLastSlidePuzzle = false;
    private int mLastSlidePuzzleFreq = -1;
    private int mLastShapeType = -1;
    private int mLastRoundRectRadius = -1;
    private boolean mLastShowShadows = false;
  
    /**
     * Five-second timer that retries loading after a missing or failed file.
     */
    CountDownTimer mCountDown = null;
    final int mMaxLoadSeconds = 6;
    /**
     * Whole seconds shown in the not-found message, updated by the countdown ticks.
     */
    int mSecondsTillLoad = mMaxLoadSeconds;
	/**
	 * Pixel width of one column step, multiplied by the shift column count when the launcher
	 * scrolls.
	 */
	private float mScreenShiftAmountByShape = 0;

	/**
	 * Loader task currently running or pending. onPostExecute sets it back to null.
	 */
	private PicLoader mPicLoader = null;
    
    /**
     * Held while tile bitmaps are recycled, cut or swapped, so backgroundLoad, cleanShapes,
     * cleanOriginal and reset's slide code never overlap.
     */
    Object picLock = new Object();
    
    final int partnerOffsetX [] = {0, 1, 0, -1};
    final int partnerOffsetY [] = {1, 0, -1, 0};
    

    /**
     * Rereads every setting. It compares the ones that change geometry or tile bitmaps with their
     * last-seen copies, precomputes the fade alpha, rain interval and touch scale table, then
     * calls refresh(false). A null key, as passed by renderTo, just means everything is reread.
     */
    public void onSharedPreferenceChanged(SharedPreferences mPrefs, String key) {

    	if( (key != null) && key.equals( PhotileRenderer.RANDOM_COLORS ) ) 
    		return;  //only the sampled colors changed, nothing to process
    	
    	// Only changes detected during this call, or a forced refresh, can trigger a rebuild.
    	bNeedNewShapes = false;
    	
    	boolean oldLockdown = mLockdown;
    	
    	// Returns before anything else is read, so settings stay as they were until lockdown ends.
    	mLockdown = mPrefs.getBoolean( "lockdown", false ); 
    	if( mLockdown ) return;
    	if( oldLockdown ) bNeedNewShapes = true;
    	
    	mIgnore = mPrefs.getBoolean( "ignore", false ); 
    	if( mIgnore ) return;
    	// A change to the "ignore" key itself also stops here, so clearing the flag doesn't
    	// trigger a reload.
    	if (key != null && key.equals( "ignore" ) ) return;

    	
    	mImagePath = getString( mPrefs, SHARED_PREFS_TILE_IMAGE.name(), SHARED_PREFS_TILE_IMAGE.defString );
    	// An empty path means the default picture, which is never counted as missing.
    	mShowDefaultPic = mImagePath.equals("");
    	mFileNotFound = !mShowDefaultPic ? !(new File(mImagePath)).exists() : false;
    	
    	// Also rebuilds when the image key itself changed, so picking the same file again reloads
    	// it.
    	if( !mImagePath.equals( mLastImagePath ) || (key != null && key.equals( SHARED_PREFS_TILE_IMAGE.name() )) ) {
    	    bNeedNewShapes = true;
    	}

    	mFadeTiles = getBool( mPrefs, SHARED_PREFS_FADE_TILES.name(), SHARED_PREFS_FADE_TILES.defBool ); 
    	mShowShadows = getBool( mPrefs, SHARED_PREFS_SHOW_SHADOWS.name(), SHARED_PREFS_SHOW_SHADOWS.defBool );
    	
    	// Shadows change the mask and texture sizes, so the tiles must be recut.
    	if( mShowShadows != mLastShowShadows ) {
    		mLastShowShadows = mShowShadows;
    		bNeedNewShapes = true;
    	}
    	mFadeLimit = getInt( mPrefs, SHARED_PREFS_FADE_LIMIT.name(), SHARED_PREFS_FADE_LIMIT.defInt );
    	// Percent to alpha range, e.g. 40 gives (int)(40*255/100.0) = 102.
    	mFadeLimit = (int)(mFadeLimit * 255 / 100.0);
    	mFps = mPrefs.getInt( SHARED_PREFS_FPS.name(), SHARED_PREFS_FPS.defInt );
    	
    	// List preferences are stored as strings; getIntFromString parses this one to an int.
    	mShapeType = getIntFromString( mPrefs, SHARED_PREFS_SHAPE_TYPE.name(), SHARED_PREFS_SHAPE_TYPE.defString );
    	if( mShapeType != mLastShapeType ) {
        	mLastShapeType = mShapeType;
        	bNeedNewShapes = true;
        }
    		
    
    	
    	squareWidth = getInt( mPrefs, SHARED_PREFS_SQUARE_WIDTH.name(), SHARED_PREFS_SQUARE_WIDTH.defInt );
    	if( squareWidth != mLastSquareWidth ) {
    		mLastSquareWidth = squareWidth;
    		bNeedNewShapes = true;
    	}
    	
    	squareSpace = getInt( mPrefs, SHARED_PREFS_SQUARE_SPACE.name(), SHARED_PREFS_SQUARE_SPACE.defInt );
    	if( squareSpace != mLastSquareSpace ) {
    		mLastSquareSpace = squareSpace;
    		bNeedNewShapes = true;
    	}
    	
    	mRoundRectRadius = getInt( mPrefs, SHARED_PREFS_ROUND_RECT_RADIUS.name(), SHARED_PREFS_ROUND_RECT_RADIUS.defInt );
    	if( mRoundRectRadius != mLastRoundRectRadius ) {
    		mLastRoundRectRadius = mRoundRectRadius;
    		bNeedNewShapes = true;
    	}
    	

    	
    	mCropScale = getInt( mPrefs, SHARED_PREFS_CROP_SCALE.name(), SHARED_PREFS_CROP_SCALE.defInt ) / 100.0f;
    	mCropOffsetX = getInt( mPrefs, SHARED_PREFS_CROP_OFFSET_X.name(), SHARED_PREFS_CROP_OFFSET_X.defInt ) / 100.0f;
    	mCropOffsetY = getInt( mPrefs, SHARED_PREFS_CROP_OFFSET_Y.name(), SHARED_PREFS_CROP_OFFSET_Y.defInt ) / 100.0f;

    	int touchAmount = getInt( mPrefs, SHARED_PREFS_TOUCH_AMOUNT.name(), SHARED_PREFS_TOUCH_AMOUNT.defInt );
    	mTouchAmount = touchAmount / 100.0f;
    	
    	mUseTouch = getBool( mPrefs, SHARED_PREFS_TOUCH_ENABLED.name(), SHARED_PREFS_TOUCH_ENABLED.defBool ); 
    	mTouchTime = getInt( mPrefs, SHARED_PREFS_TOUCH_EFFECT_TIME.name(), SHARED_PREFS_TOUCH_EFFECT_TIME.defInt );  //frames to brighten
    	mTouchBrighten = getBool( mPrefs, SHARED_PREFS_TOUCH_LIGHT_UP.name(), SHARED_PREFS_TOUCH_LIGHT_UP.defBool ); 
    	mTouchWaves = getBool( mPrefs, SHARED_PREFS_TOUCH_WAVES_ENABLED.name(), SHARED_PREFS_TOUCH_WAVES_ENABLED.defBool );
    	// With waves off the speed is -1. touchCount starts at 1 and only grows, so it never
    	// equals -1 and neighbors are never touched.
    	if( mTouchWaves ) {
    		mTouchWaveSpeed =  getInt( mPrefs, SHARED_PREFS_TOUCH_WAVE_SPEED.name(), SHARED_PREFS_TOUCH_WAVE_SPEED.defInt );
    	} else
    		mTouchWaveSpeed = -1;
    	
    	mTouchWaveDist =  getInt( mPrefs, SHARED_PREFS_TOUCH_WAVE_DISTANCE.name(), SHARED_PREFS_TOUCH_WAVE_DISTANCE.defInt ); 
    	// E.g. effect time 30 and wave speed 10 give 30; with waves off, max(30, -1) = 30.
    	mTouchWaveMaxTime = Math.max( mTouchTime, mTouchWaveSpeed ); 


    	
        mRaindropFreq = getInt( mPrefs, SHARED_PREFS_TOUCH_RAIN_FREQ.name(), SHARED_PREFS_TOUCH_RAIN_FREQ.defInt );
        // Maps frequency to frames between drops: 1 to 100 percent scales rainPerc from about 1.0
        // down to 0.05. At 60 fps and 50 percent, rainPerc = 0.95*0.5 + 0.05 = 0.525, so a drop
        // falls every (int)(120*0.525) = 63 frames. At 100 percent it falls every 6 frames, and
        // the limit is never below 1.
        if( mRaindropFreq > 0 ) {
            double rainPerc = 0.95 * (1 - 0.01*mRaindropFreq) + 0.05;
            mRainLimit = (int)( mFps * 2 * rainPerc );
            if( mRainLimit == 0 ) mRainLimit = 1;
        } else
            mRainLimit = 0;
        
        
        mSlideShapes = getBool( mPrefs, SHARED_PREFS_SLIDE_SHAPES.name(), SHARED_PREFS_SLIDE_SHAPES.defBool );
        
        if( mLastSlideShapes != mSlideShapes ) {
        	mLastSlideShapes = mSlideShapes;
        	bNeedNewShapes = true;
        }

        // The puzzle can only be on while sliding is on.
        if( mSlideShapes ) {
        	mSlidePuzzle = getBool( mPrefs, SHARED_PREFS_SLIDE_PUZZLE.name(), SHARED_PREFS_SLIDE_PUZZLE.defBool ); 
        } else {
        	mSlidePuzzle = false;
        }
        
        if( mLastSlidePuzzle != mSlidePuzzle ) {
        	mLastSlidePuzzle = mSlidePuzzle;
        	bNeedNewShapes = true;
        }
        
        
        mSlidePuzzleFreq = getInt( mPrefs, SHARED_PREFS_SLIDE_PUZZLE_FREQUENCY.name(), SHARED_PREFS_SLIDE_PUZZLE_FREQUENCY.defInt ); 
        if( mLastSlidePuzzleFreq != mSlidePuzzleFreq ) {
        	mLastSlidePuzzleFreq = mSlidePuzzleFreq;
        	bNeedNewShapes = true;
        }

        
        // In a puzzle, pictures always travel with their tiles.
        if( !mSlidePuzzle )
        	mSlideJumble = getBool( mPrefs, SHARED_PREFS_SLIDE_JUMBLE.name(), SHARED_PREFS_SLIDE_JUMBLE.defBool ); // when slides occur,  if picture jumbles around, or stays in same position
        else
        	mSlideJumble = true;
        
        
        if( mLastSlideJumble != mSlideJumble ) {
        	mLastSlideJumble = mSlideJumble;
        	bNeedNewShapes = true;
        }

        try {
        	String backColorString = mPrefs.getString( SHARED_PREFS_COLOR_BACK.name(), SHARED_PREFS_COLOR_BACK.defString );
 
        	// Any parse failure falls back to opaque black below.
        	mBackColorInt = Color.parseColor( backColorString );
        } catch( Exception e ) {
        	mBackColorInt = 0xFF000000;
        	e.printStackTrace();
        }

        
        // Each integer read falls back to its default on any exception, such as a value stored
        // with another type.
        try {
        	mFramesPerCycleBase = mPrefs.getInt( SHARED_PREFS_FPC_BASE.name(), SHARED_PREFS_FPC_BASE.defInt );
        } catch( Exception e ) {
        	mFramesPerCycleBase = SHARED_PREFS_FPC_BASE.defInt;
        }
        
        try {
        	mFramesPerCycleRange = mPrefs.getInt( SHARED_PREFS_FPC_RANGE.name(), SHARED_PREFS_FPC_RANGE.defInt );
        } catch( Exception e ) {
        	mFramesPerCycleRange = SHARED_PREFS_FPC_RANGE.defInt;
        }
        
        try {
            mSlideFreq = mPrefs.getInt( SHARED_PREFS_SLIDE_FREQUENCY.name(), SHARED_PREFS_SLIDE_FREQUENCY.defInt );
        } catch( Exception e ) {
            mSlideFreq = SHARED_PREFS_SLIDE_FREQUENCY.defInt;
        }

        try {
            mSlideTime = mPrefs.getInt( SHARED_PREFS_SLIDE_TIME.name(), SHARED_PREFS_SLIDE_TIME.defInt ); 
        } catch( Exception e ) {
            mSlideTime = SHARED_PREFS_SLIDE_TIME.defInt;
        }
        
 
        try {
            mShiftColumns = mPrefs.getInt( SHARED_PREFS_SHIFT_AMOUNT.name(), SHARED_PREFS_SHIFT_AMOUNT.defInt );
        } catch( Exception e ) {
            mShiftColumns = SHARED_PREFS_SHIFT_AMOUNT.defInt;
        }
        // The shift count changes how many columns are built.
        if( mShiftColumns != mLastShiftColumns ) {
        	mLastShiftColumns = mShiftColumns;
        	bNeedNewShapes = true;
        }
        
        // Plain sliding forces fading over the full alpha range, with base 0 and limit 255. A tile
        // is therefore fully transparent when its fade-out ends, which is exactly when reset may
        // start a slide.
        if ( mSlideShapes && !mSlidePuzzle ) {
        	mFadeTiles = true;
        	mFadeLimit = 255;
        }

        
        //Initialize touch scale
        float shrinkAmount = mTouchAmount;
        // A touch time of 0 gives empty tables; drawSquares indexes them only while touchCount <
        // mTouchTime.
        mTouchScales = new float[mTouchTime];
        mTouchScalesZero = new float[mTouchTime];
        
        double scaleConst =  Math.PI / mTouchTime;
        for( int i=0; i<mTouchTime; i++ ) {
            //|cos| is 1 at both ends and 0 in the middle, so the scale
            //shrinks to (1 - shrinkAmount) halfway through the touch effect
        	mTouchScalesZero[i] = 1f;
        	// E.g. touch time 30 and amount 0.5: i=0 gives 1, i=15 gives cos(pi/2) = 0, so 1 +
        	// (0-1)*0.5 = 0.5, and i=29 is back near 1.
        	mTouchScales[i] = 1 + ( Math.abs( (float)Math.cos( i*scaleConst ) ) - 1) * shrinkAmount;
        }
        mTouchScaleX = mTouchScales;
        mTouchScaleY = mTouchScales;
        
        mErrorOccured = false;
        
        refresh(false);
    }

    /**
     * Recycles every tile bitmap and drops the array. A shape with storedPic set shares its pic
     * with a slide partner, which recycles that bitmap itself, so only storedPic is recycled for
     * it and each bitmap is freed once.
     */
    private void cleanShapes() {
    	if( ss != null ) {
    		synchronized(picLock) {
                for( int i=0; i<ss.length; i++ ) {
                    if( ss[i] != null ) {
                        if( ss[i].storedPic != null ) {
                            ss[i].storedPic.recycle();
                            ss[i].storedPic = null;
                            ss[i].pic = null;
                        } else if( ss[i].pic != null ) {
                            ss[i].pic.recycle();
                            ss[i].pic = null;
                        }
                    }
                }
                ss = null;
                System.gc();
    		}
    	}
    }
    
    
    /**
     * Recycles the decoded picture. Nested calls from inside picLock are fine because Java
     * monitors are reentrant.
     */
    private void cleanOriginal() {
        if( picOrig != null ) {
            synchronized(picLock) {
                picOrig.recycle();
                picOrig = null;
                System.gc();
            }
        }
    }
    
	/**
	 * True for live drawing. renderTo clears it for one synchronous render, which loads on the
	 * caller's thread, adds no shift columns and skips the no-picture and not-found texts.
	 */
	private boolean mStandardRender = true;
	/**
	 * Lets renderTo decode the picture at a quarter of the needed size.
	 */
	private boolean mNonstandardAllowShrinkage = true;

    /**
     * Without a surface, only discards tiles. Otherwise it rechecks the file, resets the countdown
     * display and loading flag, then either starts the retry countdown or rebuilds the grid if
     * needed, and finally asks for a frame.
     */
    void refresh(boolean forceNewShapes) {
    	if( surfaceW < 1 ) {
    		cleanShapes();
    		return;
    	}
		mFileNotFound = mShowDefaultPic ? false : !(new File(mImagePath)).exists();
    	mSecondsTillLoad = mMaxLoadSeconds;
    	mLoading = false;
    	
    	if( mFileNotFound && mStandardRender ) {
    		// If a loader was still running, it is only told to stop. Its onPostExecute then sees
    		// mFileNotFound and starts the countdown itself.
    		if( !waitForPicLoaderCancel() ) cleanAndCountdown();
    	} else if( bNeedNewShapes || forceNewShapes ) {
    		if( !waitForPicLoaderCancel() ) continueLoading();  //cancel pic load, reload at end
    		
    		bNeedNewShapes = false;
    	}
    	
    	if( frameDrawer != null ) frameDrawer.drawFrame();
    }
    
    
    /**
     * Frees tiles and the source picture and restarts the countdown. When it finishes,
     * refresh(true) rechecks the file and forces a rebuild.
     */
    private void cleanAndCountdown() {
		cleanShapes();
		cleanOriginal();
		
        if( mCountDown != null ) mCountDown.cancel();
        
        // Five seconds, ticking every 100ms to update the seconds shown.
        mCountDown =  new CountDownTimer( 5000, 100 ) {

               @Override
               public void onTick(long millisUntilFinished) {
            	   refreshTimer( millisUntilFinished );
               }

               @Override
               public void onFinish() {
            	   refreshTimer( 0 );
                   refresh(true);
               }
               
               private void refreshTimer( long millisUntilFinished ) {
            	   // Truncated to whole seconds, e.g. 4900ms shows 4.
            	   mSecondsTillLoad = (int)(millisUntilFinished / 1000);
               }
            };

           mCountDown.start();
	}
    
	/**
	 * Clears the stored sampled colors, then computes the grid for the current shape type: column
	 * and row counts, origin, touch lookup grid and scroll step. It then builds the tiles through
	 * createSquares.
	 */
	private void continueLoading() {
		storeRandomColors("", 0);
		hexGrid = false;
		mScreenShiftAmountByShape = squareWidth + squareSpace;
		
		if( mShapeType == SHAPE_TYPE_2_HEXAGON || mShapeType == SHAPE_TYPE_4_CIRCHEX ) {//hexagon mode
			// Hex grid: odd columns are shifted down by half a row (hdy).
			// distx is the horizontal distance between column centers,
			// disty the vertical distance between row centers.
            double sw = squareWidth;
            double gw = squareSpace;
            
            double hsw = 0.5 * sw;  // 1/2 width  (centre to edge)
            
            double mx = hsw * 0.5;  //       m x
            double my  = hsw * SIN60;  //        m y
            
            double mgw = gw * SIN60;
            
            double xgap = mx + mgw;
            
            // Hexagons are pulled 1px closer together in both directions
            float hackAmount = 0f;
            
            if( mShapeType == SHAPE_TYPE_2_HEXAGON )
                hackAmount = 1f;
            
            distx = hsw + xgap - hackAmount;
            disty = 2 * my + gw - hackAmount;
            hdy = 0.5*disty;
            
            
            // One extra column and row beyond what the screen needs. E.g. 480px wide:
            // ceil((480-18.66)/37.66) + 1 = 13 + 1 = 14.
            numX = (int)Math.ceil( (surfaceW - xgap) / distx ) + 1;
            numY = (int)Math.ceil( (surfaceH - gw) / disty ) + 1;
            
            if( mShiftColumns != 0 && mStandardRender) {
                // Adds mShiftColumns columns on each side, so scrolling by up to that many columns
                // either way stays covered.
                numX += ( mShiftColumns * 2 ) ;
            }
            
            offsetX = (float)(0.5 * (surfaceW - (numX - 1)*distx));
            // Centers the grid, then raises it by half of hdy because odd columns hang hdy lower.
            offsetY = (float)(0.5 * ( surfaceH - (numY - 1)*disty)) - (float)(0.5*hdy); 
            
            if( numX == 1 ) {
                offsetX = (float)(offsetX - 0.5*xgap);
            }
            
            if( numY == 1 ) {
                offsetY =  (float)(offsetY - 0.5*gw);
            }
            
            // Puts lookup cell boundaries between neighboring centers, so integer division gives a
            // column and row index.
            mTouchOffsetX = (float)(offsetX + 0.5*xgap - 0.5*distx);
            mTouchOffsetY = (float)(offsetY + 0.5*gw - 0.5*disty);
            
            // Cell sizes for the touch lookup, truncated to whole pixels.
            mTouchDivisorX = (int)distx;
            mTouchDivisorY = (int)disty;
            
            mScreenShiftAmountByShape = (float)distx;
            
            hexGrid = true;
        } else if ( mShapeType == SHAPE_TYPE_5_VBARS ) { //vbars
            squareTotal = squareWidth + squareSpace;
            // Vertical bars form a single row of full-height shapes centered on the screen's
            // middle line.
            numX = surfaceW / squareTotal + 1;
            if( mShiftColumns != 0  && mStandardRender) 
                numX += ( mShiftColumns * 2 ) ;

            // Integer division centers the columns. E.g. 480px, total 50 and 10 columns give (480
            // - 500 + 10)/2 = -5; with 2 shift columns there are 14 columns and the origin is
            // -105.
            offsetX = (surfaceW - numX*squareTotal + squareSpace)/2;

            numY = 1;
            offsetY = (surfaceH * 0.5f);
            mTouchOffsetX = offsetX + 0.5f*squareSpace;
            mTouchOffsetY = offsetY + 0.5f*squareSpace;
            mTouchDivisorX = squareTotal;
            mTouchDivisorY = surfaceH;
          
        } else if ( mShapeType == SHAPE_TYPE_6_HBARS ) { //hbars
            squareTotal = squareWidth + squareSpace;
            
            // Horizontal bars form a single column of full-width shapes centered on the screen's
            // middle line.
            numY = surfaceH / squareTotal + 1;
            offsetY = (surfaceH - numY * squareTotal + squareSpace) / 2;

            numX = 1;
            offsetX = ( surfaceW * 0.5f );   
            mTouchOffsetX = offsetX + 0.5f*squareSpace;
            mTouchOffsetY = offsetY + 0.5f*squareSpace;
            mTouchDivisorX = surfaceW;
            mTouchDivisorY = squareTotal;
        } else {
            squareTotal = squareWidth + squareSpace;
            numX = surfaceW / squareTotal + 1;
            if( mShiftColumns != 0  && mStandardRender) {
                numX += ( mShiftColumns * 2 ) ;
            }
            
            // E.g. a 480x800 surface with width 40 and space 10 gives 10 columns at -5 and 17 rows
            // at (800 - 850 + 10)/2 = -20.
            offsetX = (surfaceW - numX*squareTotal + squareSpace)/2;

            numY = surfaceH / squareTotal + 1;
            offsetY = (surfaceH - numY*squareTotal + squareSpace)/2;
            
            // With width 40 and space 10, a touch at the center of column i gives (i*50 + 20 -
            // 5)/50 = i.
            mTouchOffsetX = offsetX + 0.5f*squareSpace;
            mTouchOffsetY = offsetY + 0.5f*squareSpace;
            
            mTouchDivisorX = squareTotal;
            mTouchDivisorY = squareTotal;
        }
        
        // backgroundLoad draws each picture inset into its larger shadow texture while drawSquares
        // places the texture by the mask's half size, so the grid moves up-left by the blur
        // radius.
        if( mShowShadows ) {
            offsetX -= mShadowBlurRadius;
            offsetY -= mShadowBlurRadius;
        }
        
        numSquares = numX * numY;
        
        createSquares();

        if( frameDrawer != null ) frameDrawer.drawFrame();    		
        
        bNeedNewShapes = false;
	}


	/**
	 * Returns at once and doesn't block. It is true when a loader that hadn't finished was asked
	 * to stop; callers then skip their own reload, because onPostExecute restarts or counts down.
	 */
	private boolean waitForPicLoaderCancel() {
    	boolean stopped = false;
    	
        if( mPicLoader != null ) {
        	
        	if( !mPicLoader.getStatus().equals( Status.FINISHED) ) {
        		mPicLoader.requestStop();
        		stopped = true;
        	}
        }
        
        return stopped;
    }
    

    /**
     * Builds the unit shape centered on the origin, renders its mask, outline and optional shadow,
     * creates every Shape with its neighbor links and puzzle holes, then starts cutting the
     * picture into tiles.
     */
    private void createSquares() {
        mBackPaint.setColor(0x00FFFFFF);
        float halfSW = 0.5f * squareWidth;

        
        mPath.rewind();
        // Used only by the rounded type, and set in the default bounds branch below.
        RectF roundRect = new RectF();
        
        if (mShapeType == SHAPE_TYPE_1_SQUARE ) {
            mPath.moveTo(-halfSW,-halfSW);
            mPath.lineTo(halfSW,-halfSW);
            mPath.lineTo(halfSW,halfSW);
            mPath.lineTo(-halfSW,halfSW);
            
        } else if ( mShapeType == SHAPE_TYPE_2_HEXAGON ) {
            float mx = (float)(halfSW * COS60);  //centre to x corner
            float my = (float)(halfSW * SIN60);  
  
            mPath.moveTo(+halfSW, 0f);// This is where we start drawing 
            mPath.lineTo(+mx, -my);
            mPath.lineTo(-mx, -my);
            mPath.lineTo(-halfSW, 0f);
            mPath.lineTo(-mx, my);
            mPath.lineTo(+mx, my);
            
        } else if ( mShapeType == SHAPE_TYPE_5_VBARS) { //vbars
            
            float halfH = surfaceH * 0.5f;
            
            mPath.moveTo(-halfSW, -halfH);
            mPath.lineTo(+halfSW, -halfH);
            mPath.lineTo(+halfSW, halfH);
            mPath.lineTo(-halfSW, halfH);
            
        } else if ( mShapeType == SHAPE_TYPE_6_HBARS) {
            
            float halfW = surfaceW * 0.5f;
            
            mPath.moveTo(-halfW, -halfSW);
            mPath.lineTo(+halfW, -halfSW);
            mPath.lineTo(+halfW, halfSW);
            mPath.lineTo(-halfW, halfSW);
            
        } else { //rounded, circle grid and circle hex
            mPath.moveTo(-halfSW,-halfSW);
            mPath.lineTo(halfSW,-halfSW);
            mPath.lineTo(halfSW,halfSW);
            mPath.lineTo(-halfSW,halfSW);
            
        }

        mPath.close();
        
        cleanShapes();
        mPathBounds = new RectF();
        
        switch( mShapeType ) {
            case SHAPE_TYPE_3_CIRCGRID:
                mPathBounds.set(0, 0, squareWidth, squareWidth);
                break;
                
            case SHAPE_TYPE_4_CIRCHEX:
                // Diameter of the 0.435*width circle drawn for the circle-hex type.
                mPathBounds.set(0, 0, 0.87f*squareWidth, 0.87f*squareWidth );
                break;
                
            default:
                mPath.computeBounds( mPathBounds, true );
                roundRect.top = roundRect.left = -halfSW;
                roundRect.bottom = roundRect.right = halfSW;
                break;
        }
        
        // Padding for antialiased edges
        mPathBounds.set(0, 0, mPathBounds.width() + 4, mPathBounds.height() + 4);        

        // E.g. a 40px square gives a 44x44 mask and picOffset (-22, -22); a 40px hexagon gives 44
        // by 38 after truncation.
        int pathWidth = (int)mPathBounds.width();
        int pathHeight = (int)mPathBounds.height();
        
        picOffset.set(-mPathBounds.width() * 0.5f, -mPathBounds.height() * 0.5f);
        mShapeBitmap = null;
        mLoadingBitmap = null;
        
        try {
            mLoadingBitmap = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
            Canvas canvas = new Canvas(mLoadingBitmap);
            // Moves the origin to the bitmap's center, so shapes drawn around (0,0) land in the
            // middle.
            canvas.translate(-picOffset.x, -picOffset.y);
            canvas.drawColor(0xFF000000, Mode.CLEAR);
            
            Paint paint = new Paint();
            paint.setColor(0xFF000000);
            paint.setStyle(Style.FILL);
            paint.setStrokeWidth(0f);
            paint.setAntiAlias(true);
            
            // First pass draws the filled shape (kept as the mask), second pass its white outline
            for( int i=0; i<2; i++ ) {
                switch( mShapeType ) {
                    case SHAPE_TYPE_0_ROUNDED:
                        // 0 - 100 == 0 - 0.5 squareWidth
                        int rad = (int)( halfSW * (mRoundRectRadius / 100.0));
                        canvas.drawRoundRect( roundRect, rad, rad, paint );
                        break;
                    
                    case SHAPE_TYPE_3_CIRCGRID:
                        canvas.drawCircle(0f, 0f, 0.5f * squareWidth, paint);
                        break;
                        
                    case SHAPE_TYPE_4_CIRCHEX:
                        canvas.drawCircle(0f, 0f, 0.435f * squareWidth, paint);
                        break;
                    
                    default:
                        canvas.drawPath(mPath, paint);
                        break;
                }
                paint.setColor(0xFFFFFFFF);
                paint.setStyle(Style.STROKE);
                if( i==0 ) mShapeBitmap = mLoadingBitmap.copy(Config.ARGB_8888, false);
            }            
         
        } catch( Exception e ) {
            e.printStackTrace(); // Failed creating loading bitmap and the reusable shape bitmap
        }  

        // extractAlpha with a blur returns an alpha-only bitmap grown by the blur margin; the
        // offset it would report is discarded by passing null.
        if( mShapeBitmap != null && mShowShadows ) {
            try {
                Paint blurPaint = new Paint();
                blurPaint.setMaskFilter(new BlurMaskFilter(mShadowBlurRadius, BlurMaskFilter.Blur.NORMAL));
                Bitmap shadowAlpha = mShapeBitmap.extractAlpha(blurPaint, null);
    
                picShadow = shadowAlpha.copy(Config.ARGB_8888, false);
            } catch ( Exception e ) {
                e.printStackTrace();
                picShadow = null;
            }
        } else
            picShadow = null;

        ss = new Shape[numSquares];
        // Starts as a single point at the screen center and grows to cover every center below.
        centerBounds = new Rect( surfaceW / 2, surfaceH / 2, surfaceW / 2, surfaceH / 2 );
        
        // Empty slots for the slide puzzle
        ArrayList<Integer> emptyGroup = new ArrayList<Integer>( numSquares );
        
        if( mSlidePuzzle ) {
            ArrayList<Integer> group = new ArrayList<Integer>(numSquares);
            // Populate a temporary list with indices 0..n
            for ( int i=0;i<numSquares;i++)
                group.add(i);

            // At least one hole; e.g. 160 tiles at 5 percent give 8, and 0 percent still gives 1.
            // Holes are drawn without replacement, so ids never repeat.
            int numEmpty = Math.max(1, (mSlidePuzzleFreq*numSquares) / 100);
            
            for( int i=0;i<numEmpty;i++ )
                // Randomly pop values out
                emptyGroup.add( group.remove( rand.nextInt( group.size() ) ) );
        }
        
        float yPos = offsetY;
        for( int j=0; j<numY; j++ ) {
            float xPos = offsetX;
            
            for( int i=0; i<numX; i++) {
                Shape s = new Shape();
                
                if( hexGrid ) {
                    // Odd hex columns are lowered by hdy.
                    s.center.set( xPos, yPos + ( i%2 == 0 ? 0 : (float)hdy ) );
                    xPos += distx;                    
                } else if ( mShapeType == SHAPE_TYPE_5_VBARS ) {
                    int left = (int)offsetX + squareTotal*i;
                    s.center.set( left + halfSW, yPos );
                } else if ( mShapeType == SHAPE_TYPE_6_HBARS ) {
                    int top = (int)offsetY + squareTotal*j;
                    
                    s.center.set( xPos, top + halfSW );
                } else {
                    int left = (int)offsetX + squareTotal*i;
                    int top = (int)offsetY + squareTotal*j;
                    
                    s.center.set( left + halfSW,  top + halfSW );
                }
                
                //Track the bounding box of all shape centers
                if( s.center.x < centerBounds.left ) centerBounds.left = (int)s.center.x;
                else if( s.center.x > centerBounds.right ) centerBounds.right = (int)s.center.x;
                
                if( s.center.y < centerBounds.top ) centerBounds.top = (int)s.center.y;
                else if( s.center.y > centerBounds.bottom ) centerBounds.bottom = (int)s.center.y;
                
                s.framesPerCycle = mFramesPerCycleBase;  //might be changed randomly in reset function
                s.movingState = MOVING_STATE_NONE;
                s.movingPartner = null;
                // Row-major index matching ss. Neighbor slots are up, left, down and right, with
                // -1 past an edge.
                s.id = numX*j + i;
                
                s.neighbors[0] = (j!=0)? s.id - numX : -1;
                s.neighbors[1] = (i!=0)? s.id - 1    : -1;
                s.neighbors[2] = (j!=numY-1)? s.id + numX : -1;
                s.neighbors[3] = (i!=numX-1)? s.id + 1 : -1;
                
                // In a live render a tile stays invisible until the loader cuts its picture;
                // renderTo shows the outlined placeholder instead.
                if (mStandardRender)
                    s.pic = null;   //will be reset
                else
                    s.pic = mLoadingBitmap; 
                
                // Even hex columns sit higher, so their diagonal neighbors lie in the row above;
                // odd columns' lie in the row below. Same-row diagonals are already the left and
                // right slots.
                if( hexGrid ) {
                    if( i % 2 == 0 ) { //even
                        if( j != 0 ) {  //top fringe shapes don't have top neighbors
                            s.neighbors[4] = (i!=0)? s.id - numX - 1 : -1;//above to the left
                            s.neighbors[5] = (i!=numX-1)? s.id - numX + 1 : -1;//above to the right
                        } else {
                            s.neighbors[4] = s.neighbors[5] = -1;
                        }
                    } else {
                        if ( j != numY-1 ) {
                            s.neighbors[4] = (i!=0)? s.id + numX - 1 : -1;//below to the left
                            s.neighbors[5] = (i!=numX-1)? s.id + numX + 1 : -1;//below to the right
                        } else {
                            s.neighbors[4] = s.neighbors[5] = -1;
                        }
                    }
                    s.numNeighbors = 6;
                } else {
                    s.numNeighbors = 4;
                }

                // A locked shape is a puzzle hole: never drawn, with a fixed one-frame cycle.
                s.locked = false;
                if( mSlidePuzzle && emptyGroup.contains( s.id ) )
                    s.locked = true;
                
                // Initial reset gives each tile a random cycle length, start point and direction,
                // so tiles don't fade in unison.
                reset( s, true );
                
                ss[s.id] = s;
                                  
            }
            
            yPos += disty;
        }
        
        // Start loading asynchronously
        if( mStandardRender ) {
            mLoading = true;
            mPicLoader = new PicLoader();
            mPicLoader.execute();
        } else {
            // Synchronous, with no task to stop.
            backgroundLoad(null);
        }
    }
    
    // Call this regularly during loading process
    private boolean checkStopRequest( PicLoader picLoader ) {
        // A null loader (synchronous render) is never stopped. A stopped loader leaves the tiles,
        // which frames may be drawing, to onPostExecute, whose reload or countdown cleans them.
        if( picLoader != null && picLoader.bStopRequested ) {
            // Frees the decoded picture and hides the loading overlay; callers return at once.
            cleanOriginal();
            mLoading = false;
            return true;
        }
        return false;
    }
    
    /**
     * Runs on the loader's thread, or on the caller's thread for renderTo. It holds picLock for
     * the whole load. The first phase decodes, crops and samples colors; the second cuts each tile
     * in random order. Any failure marks the file as not found, which leads to a retry countdown.
     */
    private void backgroundLoad( PicLoader picLoader ) {
        // Load in the image in the background
        boolean success = false;
        int pathWidth = (int)mPathBounds.width();
        int pathHeight = (int)mPathBounds.height();
  
        synchronized( picLock ) {
            // Load original image
            if( !mFileNotFound ) {
                try {
                    cleanOriginal();
                    
                    // Find the minimum dimensions that are required to load (width, height)
                    // And pass to decode file 
                    int reqw = ( centerBounds.right - centerBounds.left ) + pathWidth;
                    int reqh = ( centerBounds.bottom - centerBounds.top ) + pathHeight;
                    
                    // Non-standard renders may decode at a quarter of the size
                    if( !mStandardRender && mNonstandardAllowShrinkage )
                        picOrig = BitmapUtil.decodeFile( mImagePath, reqw / 4, reqh / 4, null, ownerContext.getResources() );
                    else
                        picOrig = BitmapUtil.decodeFile( mImagePath, reqw, reqh, null, ownerContext.getResources() );
                    
                    // Check if stopped
                    if( checkStopRequest( picLoader ) ) return; 
                    
                    if( picOrig != null ) {
                        mLastImagePath = mImagePath;  //only update once successfully loaded...forces to keep trying to load
                        
                        Bitmap scaledOrig = BitmapUtil.cropAndScaleBitmapTo(picOrig, reqw, reqh, mCropScale, mCropOffsetX, mCropOffsetY);
                        
                        // Clean and replace with scaled
                        cleanOriginal();
                        
                        // Check if stopped
                        if( checkStopRequest( picLoader ) ) return;
                        
                        if( scaledOrig != null ) {
                            cleanOriginal();
                            picOrig = scaledOrig;
                            
                            //  Color Sampling
                            //  Sample 10 points of the bitmap
                            int randColorIndex = rand.nextInt(10);
                            int randomSelectedColor = 0xFFFFFFFF;
                            
                            // Build semicolon separated string of randomly selected colors
                            String thisRandomColor, randomColors = "";
                            
                            for (int i = 0; i < 10; i++) {
                                int pixel = picOrig.getPixel(rand.nextInt(reqw), rand.nextInt(reqh));
                                // Each sample becomes a hex string with a leading "#".
                                thisRandomColor = "#" + Integer.toHexString(pixel);
                                randomColors += thisRandomColor + ";";
                                
                                if (i == randColorIndex) {
                                    randomSelectedColor = pixel;
                                }
                            }
                            
                            // Store random colors in shared preferences
                            storeRandomColors(randomColors, randomSelectedColor);
                            
                            success = true;
                        }
                    }
                } catch( Exception e ) {
                    e.printStackTrace();
                   
                } catch ( OutOfMemoryError oome ) {
                    oome.printStackTrace();
                }
            }
            
            // Check if stopped
            if( checkStopRequest( picLoader ) ) return;
                
            if( success ) {
                success = false;
                try {
                    // Assumes picOrig and ss are not null
                    // Offset to move to centre image later
                    // Value could also be positive
                    PointF picOrigOffset = new PointF( ( picOrig.getWidth() / 2 ) - (surfaceW / 2), (picOrig.getHeight() / 2) - (surfaceH / 2) );
                    
                    // Mask plus shadow padding on each side. A 44x44 mask with blur 3 and drop 2
                    // gives a 50x54 texture, and the padding is added even without shadows.
                    int textureSizeW = (int)(pathWidth + 2 * (mShadowBlurRadius + mShadowOffsetRel.x));
                    int textureSizeH = (int)(pathHeight + 2 * (mShadowBlurRadius + mShadowOffsetRel.y));
                    Rect src = new Rect( 0, 0, pathWidth, pathHeight );
                    // Centers the mask in the texture, (3, 5) in that example.
                    Point dstOffset = new Point( (textureSizeW - pathWidth) / 2, (textureSizeH - pathHeight) / 2 );
                    
                    // Calculate Offset to place shadow texture
                    if( picShadow != null )
                        picShadowOffset.set(
                                (textureSizeW - picShadow.getWidth()) / 2,
                                ((textureSizeH - picShadow.getHeight()) / 2) + mShadowOffsetRel.y);
                    
                    // Tiles are cut in random order. Drawing skips tiles whose pic is still null,
                    // so the picture appears piece by piece.
                    ArrayList<Integer> group = new ArrayList<Integer>(numSquares);
                    int i;
                    for (i = 0; i < numSquares; i++)
                        group.add(i);
                    
                    // Temporary bitmap for cutting one tile out of the picture
                    Bitmap scratch = Bitmap.createBitmap(pathWidth, pathHeight, Config.ARGB_8888);
                    Rect scratchDst = new Rect( 0, 0, pathWidth, pathHeight );
                    
                    // DST_IN keeps only the parts of the picture covered by the shape bitmap
                    Paint blendPaint = new Paint();
                    blendPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
                    
                    for (int j = 0; j < numSquares; j++) {
                        // Pop a random value off the group
                        i = group.remove(rand.nextInt(group.size()));
                        
                        // Check if stopped
                        if( checkStopRequest( picLoader ) ) return;
                        
                        Shape s = ss[i];
                        
                        try {
                            // A new texture is created per tile, so each shape owns its bitmap and
                            // cleanShapes can recycle it.
                            s.pic = Bitmap.createBitmap(textureSizeW, textureSizeH, Config.ARGB_8888);
                            Canvas canvas = new Canvas(s.pic);
                            
                            // Draw the shadow in
                            if( picShadow != null )
                                canvas.drawBitmap( picShadow, picShadowOffset.x, picShadowOffset.y, null);
                            
                            // Copy the part of the picture under this shape into the scratch bitmap
                            Canvas scratchCanvas = new Canvas(scratch);
                            // The mask-sized region under this tile, e.g. center (20,20), mask 44
                            // and offset 7 give left 20 - 22 + 7 = 5.
                            src.offsetTo( (int)(s.center.x - mPathBounds.width() / 2+ picOrigOffset.x), (int)(s.center.y - mPathBounds.height() / 2 + picOrigOffset.y) );
                            scratchCanvas.drawBitmap( picOrig, src, scratchDst, null);
                            
                            // Use the shape bitmap as a mask
                            scratchCanvas.drawBitmap( mShapeBitmap, 0, 0, blendPaint);
                            
                            // Finally, draw it to the actual canvas
                            // With an offset to compensate for the shadow
                            canvas.drawBitmap( scratch, dstOffset.x, dstOffset.y, null);
                        } catch ( Exception e ) {
                            e.printStackTrace();
                            // Revert to shape bitmap if creation fails
                            s.pic = mShapeBitmap;
                        }
                    }
                    
                    success = true;
                } catch( Exception e ) {
                    e.printStackTrace();
                   
                } catch ( OutOfMemoryError oome ) {
                    oome.printStackTrace();
                }
                
                // After a failed cut on the loader's thread, the tiles are left to onPostExecute's
                // countdown.
                if( !success && picLoader == null )
                    cleanShapes();
            }
            
            // Check if stopped
            if( checkStopRequest( picLoader ) ) return;
            // Tiles now hold their own pixels, so the source picture is freed.
            cleanOriginal();
            
            if( !success )
                mFileNotFound = true;
        }
        
        mLoading = false;
    }

	/**
	 * Always overwrites the stored sample list, with an empty string clearing it. With samples
	 * present and a random background requested, it clears the request and stores the selected
	 * pixel as the background color.
	 */
	private void storeRandomColors(String colors, int newBackColor) {
		if( colors == null ) colors = "";
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences( ownerContext );
		Editor sped = mPrefs.edit();
		sped.putString( RANDOM_COLORS, colors ).commit();
		if( !colors.equals("") ) {
			boolean newRandom = mPrefs.getBoolean( PREF_CHOOSE_RANDOM_COLOR, false );
			if( newRandom ) {
				
				mIgnore = true;  //we don't need to refresh background, only picture/background color.
				sped.putBoolean(PREF_CHOOSE_RANDOM_COLOR, false);
				
				mBackColorInt = newBackColor;

				// %x prints a negative int as unsigned, so an opaque pixel yields "#ff" followed
				// by rrggbb, which Color.parseColor reads back as ARGB.
				String hexString = String.format( "#%06x" , mBackColorInt );
				  
				sped.putString( SHARED_PREFS_COLOR_BACK.name(), hexString );

				

				mIgnore=false;
			} 
		}
	
		sped.commit();
	}


	/**
	 * Current wave number. Each shape records the wave that last reached it, so a spreading wave
	 * visits a shape once.
	 */
	private int mWaveId;
	private int mRainCounter;
	/**
	 * Frames between raindrops; 0 disables rain.
	 */
	private int mRainLimit;
    
    /**
     * Thread-safe queue, so onTouchEvent can add events without locking against the code that
     * drains them.
     */
    protected ConcurrentLinkedQueue<TouchEvent> mEventQueue;
    

    /**
     * Drains every pending touch, then counts frames for rain. Once the counter reaches
     * mRainLimit, e.g. 63, a random tile gets a primary touch and counting restarts.
     */
    protected void processEvents() {
    	while( true ) {
	    	TouchEvent event = mEventQueue.poll();
	    	if( event != null )
	    		processTouchEvent( event );
	    	else
	    		break;
    	}
    	
    	if( mRainLimit != 0 )
	    	if( ++mRainCounter >= mRainLimit ) {
	    		mRainCounter = 0;
	    		
	    		touchShape( rand.nextInt( numSquares ), true, mWaveId, 0 );
	    	}
    }
    
    
	/**
	 * Turns a screen point into a tile index: subtract the lookup origin and scroll shift, then
	 * divide by the cell size. Odd hex columns sit hdy lower, so y is raised before the row is
	 * computed. Out-of-range indices are ignored by touchShape.
	 */
	protected void processTouchEvent( TouchEvent event ) {
		int xspot = (int)(event.x - mTouchOffsetX - mShiftOffsetX) / mTouchDivisorX;
		if(  hexGrid && xspot%2 == 1 ) {
			event.y -= hdy;
		}
		
		int yspot = (int)(event.y - mTouchOffsetY) / mTouchDivisorY;

		int index = xspot + numX*yspot;

		touchShape( index, true, mWaveId, 0 );
	}
	
	/**
	 * Applies a touch to one tile. A spreading touch stops at a tile the same wave already
	 * reached, while a primary touch there starts a new wave so repeated taps still spread. It
	 * optionally jumps the tile into a brightening fade and starts its touch animation.
	 */
	private void touchShape( int index, boolean primary, int waveId, int waveDist ) {
		if( index < 0 || index >= numSquares ) return;
		if( ss == null ) return;	
		Shape s = ss[index];
		
		// A wave id at or above the given one means this tile was already reached.
		if( s.waveId >= waveId ) {
			if( primary ) {
				if( mWaveId == waveId ) mWaveId++; //start new wave
				waveId = mWaveId;
			}
			else
				return;  //reached this shape already
		} else {
			s.waveId = waveId;
		}
		
		s.waveId = waveId;
		s.waveDist = waveDist;
		
		if( mTouchBrighten ) {
			
			if( s.movingState != MOVING_STATE_WAIT ) {
				// The count is rescaled to about 20, so the tile lands at the middle of a 40-frame
				// fade-in. E.g. count 37 gives a scale of 20/37, count 19 or 20 after truncation,
				// and framesPerCycle 20 more. From count 0 it fades fully in over 20 frames.
				int newDiff = 20;
				int diff = s.count;
				if( diff != 0 ) {
					double scale = newDiff / (double)diff;
					s.count = (int)(s.count * scale);
					s.framesPerCycle = s.count + newDiff;
				} else
					s.framesPerCycle = s.count + newDiff;
					
				s.dir = true;	
			}
		}
		
		// A tile already animating isn't restarted.
		if( s.touchCount == 0) {
			s.touchCount++;
		}
	}
	
	
	/**
	 * Does nothing unless sliding or touch is on. Touched tiles pass the touch to untouched
	 * neighbors when their count reaches the wave speed, up to mTouchWaveDist rings, and their
	 * count wraps at mTouchWaveMaxTime. Sliding tiles move toward their partner and swap places
	 * when done.
	 */
	void updatePhysics() {
		if( mSlideShapes || mUseTouch ) {
			for( int i=0;i<numSquares&&(ss!=null);i++ ) {
				Shape s = ss[i];
				
       			if( s.touchCount != 0 ) {
       				
       				if( s.touchCount == mTouchWaveSpeed  ) {
       					//when I reached touch wave speed, then advance to neighboring touch events (creating a radial wave)
       					int newDist = s.waveDist + 1;
       					
       					if( newDist <= mTouchWaveDist ) {
                            for(int j=0; j<s.numNeighbors; j++) {
                                int index = s.neighbors[j];
                                if( index == -1 ) continue;
                                if( ss[index].touchCount == 0 )
                                    touchShape( s.neighbors[j], false, s.waveId, newDist );
                            }
       					}
       				}
       				
	       			// Post-increment: the old value is compared, so the count runs from 1 up to
	       			// the maximum before wrapping.
	       			if( s.touchCount++ == mTouchWaveMaxTime ) {
	       				s.touchCount = 0;
	       			}
       			}
				
				if( s.movingState == MOVING_STATE_IN ) {
                    
                    Shape partner = s.movingPartner;
                        
                    // E.g. a slide time of 30 finishes on the 30th frame.
                    if( ++s.movingCount == mSlideTime ) {
                        s.canvasScale = 1f;
                        
                        // Reset partner shape
                        partner.movingPartner = null;
                        partner.movingState = MOVING_STATE_NONE;
                        partner.movingCount = 0;
                        
                        // Reset shape
                        s.movingPartner = null;
                        s.movingState = MOVING_STATE_NONE;
                        s.movingCount = 0;
                        s.moveOffset.set(0, 0);

                        //Swap IDs & center shape
                        int idN = partner.id;
                        PointF pN = partner.center;
                        int[] neighN = partner.neighbors;
                        
                        partner.id = s.id;
                        partner.center = s.center;
                        partner.neighbors = s.neighbors;
                        
                        s.id = idN;
                        s.center = pN;
                        s.neighbors = neighN;
                        
                        ss[s.id] = s;
                        ss[partner.id] = partner;
                    } else {
                        // Linear fraction of the trip, e.g. 15 of 30 frames puts the tile halfway.
                        float perc = (float)s.movingCount / mSlideTime;
                        
                        //Linear Slide
                        s.moveOffset.x = (partner.center.x - s.center.x) * perc;
                        s.moveOffset.y = (partner.center.y - s.center.y) * perc;
                        
                        // Hex tiles shrink to half size at the midpoint and grow back: perc 0.25
                        // gives 0.75, and 0.5 gives 0.5.
                        if( hexGrid ) {
                            if(perc < 0.5f) 
                                s.canvasScale = (0.5f - perc) + 0.5f;
                            else
                                s.canvasScale = perc;
                        }
                    }
				} 
			}
		}
	}
	
	/**
	 * Black screen with the error lines centered from mid-height, 24px apart.
	 */
	void drawErrorScreen(Canvas canvas) {
    	canvas.drawColor(0xFF000000);
    	
		mErrorPaint.setAntiAlias(true);
		mErrorPaint.setTextAlign(Align.CENTER);
		mErrorPaint.setTextSize(20);
		mErrorPaint.setColor( 0xFFFFFFFF );
		
		float textX = surfaceW * 0.5f;
		float textY = surfaceH * 0.5f;
		
		
		
		for( String text: errorText ) {
			canvas.drawText( text, textX, textY, mErrorPaint );	
			
			textY += 24;
		
		}
	}
    
    Paint mErrorPaint = new Paint();
    String[] errorText = {
			"Your settings are causing an error.  This",
			"might be because your sizes are too small.",
			"Please change sizes or restore defaults",
			"to resume."
	};
    
    
    Paint mNoPicPaint = new Paint();
    Paint mNoPicRectPaint = new Paint();
    
    String[] noPicText = {
    		"Please choose a picture to tile",
    		"from Photile's settings menu."
    };
    
    /**
     * Skipped in renderTo. An 80px translucent band, centered 7px below the first baseline, sits
     * behind the lines.
     */
    void drawNoPicText( Canvas canvas ) {
    	if( !mStandardRender ) return;
		float textX = surfaceW * 0.5f;
		float textY = surfaceH * 0.48f;
		
		float rectCenter = textY + 7;
		float rectTop = rectCenter - 40;
		float rectBottom = rectCenter + 40;
    	
		mNoPicRectPaint.setColor( Color.argb(200, 0, 0, 0) );
		mNoPicRectPaint.setStyle( Paint.Style.FILL );
		canvas.drawRect( 0, rectTop, surfaceW, rectBottom, mNoPicRectPaint );
		
		mNoPicPaint.setAntiAlias(true);
		mNoPicPaint.setTextAlign(Align.CENTER);
		mNoPicPaint.setTextSize(20);
		mNoPicPaint.setColor( Color.WHITE );
		
		for( String text: noPicText ) {
			canvas.drawText( text, textX, textY, mNoPicPaint );	
			
			textY += 24;
		}
    }
    
    String[] noFileText = {
    		"Couldn't load file.",
    		"Checking again in "
    };


    /**
     * Same layout as drawNoPicText; the second line appends the seconds until the retry.
     */
    void drawFileNotFoundText( Canvas canvas ) {
    	if( !mStandardRender ) return;
		float textX = surfaceW * 0.5f;
		float textY = surfaceH * 0.48f;
		
		float rectCenter = textY + 7;
		float rectTop = rectCenter - 40;
		float rectBottom = rectCenter + 40;
    	
		mNoPicRectPaint.setColor( Color.argb(200, 0, 0, 0) );
		mNoPicRectPaint.setStyle( Paint.Style.FILL );
		canvas.drawRect( 0, rectTop, surfaceW, rectBottom, mNoPicRectPaint );
		
		mNoPicPaint.setAntiAlias(true);
		mNoPicPaint.setTextAlign(Align.CENTER);
		mNoPicPaint.setTextSize(20);
		mNoPicPaint.setColor( Color.WHITE );
		
		for( int i=0; i<noFileText.length;i++ ) {
			String text = noFileText[i];
			
			if( i == 1 ) text += mSecondsTillLoad + " sec...";
			canvas.drawText( text, textX, textY, mNoPicPaint );	
			
			textY += 24;
		}
    }
    
    Paint mLoadingPaint = new Paint();
    Paint mLoadingRectPaint = new Paint();
    
    String loadingText = "Loading...";

	/**
	 * Lighter band, centered 7px above the baseline.
	 */
	void drawLoadingText( Canvas canvas ) {
	
		float textX = surfaceW * 0.5f;
		float textY = surfaceH * 0.52f;
		
		float rectCenter = textY - 7;
		float rectTop = rectCenter - 40;
		float rectBottom = rectCenter + 40;
    	
		mLoadingRectPaint.setColor( Color.argb(100, 0, 0, 0) );
		mLoadingRectPaint.setStyle( Paint.Style.FILL );
		canvas.drawRect( 0, rectTop, surfaceW, rectBottom, mLoadingRectPaint );
		
		mLoadingPaint.setAntiAlias(true);
		mLoadingPaint.setTextAlign(Align.CENTER);
		mLoadingPaint.setTextSize(30);
		mLoadingPaint.setColor( Color.WHITE );
		
		canvas.drawText( loadingText, textX, textY, mLoadingPaint );	

    }
    
    /**
     * Clears to the background, applies the scroll shift, and draws each tile that is neither
     * waiting nor a hole at its center plus any slide offset. Each is scaled by the slide and
     * touch scales, with alpha from its fade position. Every non-waiting tile's count advances
     * here, holes included.
     */
    void drawSquares(Canvas canvas) {
    	canvas.drawColor( mBackColorInt );
    	if( ss != null ) {

    		if( mShiftScreen ) {
    			canvas.save( Canvas.MATRIX_SAVE_FLAG );
    			canvas.translate( mShiftOffsetX, 0 );
    		}
    		
	    	for(int i = 0; i<numSquares&&(ss!=null); i++) {
	    		Shape s = ss[i];
	    		
	    		if( s.movingState != MOVING_STATE_WAIT ) {
	    		    if( !s.locked ) {
                        // Calculate place within cycle
                        float val = (float)s.count / s.framesPerCycle;
                                                           
                        canvas.save( Canvas.MATRIX_SAVE_FLAG );
                        
                        if( s.movingState == MOVING_STATE_NONE )
                            canvas.translate(s.center.x, s.center.y);
                        else
                            canvas.translate(s.center.x + s.moveOffset.x, s.center.y + s.moveOffset.y);

                        if( s.canvasScale != 1.0f )
                            canvas.scale(s.canvasScale, s.canvasScale);
                        
                        // touchCount 0 maps to scale 1, since cos 0 is 1.
                        if( s.touchCount < mTouchTime ) {
                            canvas.scale( mTouchScaleX[s.touchCount], mTouchScaleY[s.touchCount] );
                        }
                        
                        // E.g. limit 102 gives base 153; fading in at half cycle gives 153 + 51 =
                        // 204.
                        if( mFadeTiles ) {
                            int base = 255 - mFadeLimit;
                            float f = mFadeLimit;
                            
                            int alpha = base + (int)(f * (s.dir? val : (1 - val)));
                            mPicPaint.setAlpha( alpha );
                        } else {
                            mPicPaint.setAlpha( 255 );
                        }
                        
                        if(s.pic!=null)
                            canvas.drawBitmap(s.pic, picOffset.x, picOffset.y, mPicPaint);
                        
                        canvas.restore();
	    		    }
                    // Increment
                    s.count++;
                    
                    // A hole has a one-frame cycle, so it is reset every frame and gets a slide
                    // chance each time.
                    if(s.count>=s.framesPerCycle) {
                        reset( s, false );
                    }
	    		}
	    	}
	    	
	    	if( mShiftScreen ) {
	    		canvas.restore();
	    	}
		     
    	} 
    	
        // Drawn after the shift is undone, so the text stays centered.
        if ( mLoading )
            drawLoadingText( canvas );
        else if ( mFileNotFound )
            drawFileNotFoundText( canvas );
        
    }    
    
    
	public boolean isLoading() {
		return mLoading;
	}
    
    // Change the frame count values when a new cycle begins
    public void reset(Shape s, boolean initial) {
        if (!s.locked) {
            s.framesPerCycle = mFramesPerCycleBase;
            if (mFramesPerCycleRange != 0) {
                s.framesPerCycle += rand.nextInt(mFramesPerCycleRange);
            }
            
            s.count = (initial) ? rand.nextInt(s.framesPerCycle) : 0;
            
            if (initial)
                s.dir = rand.nextBoolean();
            else
                s.dir = !s.dir;

        } else {
            // Locked shapes stay in a fixed one-frame cycle
            s.dir = true;
            s.count = 0;
            s.framesPerCycle = 1;
        }

        
        // After a fade-in, a shape may start sliding with a random neighbor:
        // always when not a puzzle, only for locked (empty) shapes in a puzzle
        if( mSlideShapes && !initial && s.dir )
            if( !mSlidePuzzle || s.locked )
                synchronized( picLock ) {                
                    // Set only on a tile that slid while pictures stay in place; it still holds
                    // the picture cut for the spot it now sits on. Taking it back, while faded
                    // out, reassembles the image, and no new slide starts this time.
                    if( s.storedPic != null ) {
                        s.pic = s.storedPic;
                        s.storedPic = null;
                    } else {
                        if( s.movingState == MOVING_STATE_NONE ) {
                            // mSlideFreq percent chance. An edge slot with -1 simply means no
                            // slide this time.
                            if( rand.nextInt(100) < mSlideFreq ) {
                                // Pick a random neighbor
                                int partnerIndex = rand.nextInt(s.numNeighbors);
                                int partnerId = s.neighbors[partnerIndex];
                                
                                if (partnerId != -1) {
                                    Shape slider = ss[partnerId];
                                    
                                    // The neighbor must be idle, not waiting to restore a picture,
                                    // and not a hole.
                                    if( slider.movingState == MOVING_STATE_NONE && slider.storedPic == null && !slider.locked ) {
                                        
                                        //randomly picked a shape to slide
                                        slider.movingPartner = s;
                                        // The neighbor travels toward this tile's spot while this
                                        // tile hides in the wait state until updatePhysics swaps
                                        // them.
                                        slider.movingState = MOVING_STATE_IN;
                                        slider.movingCount = 0;
                                        slider.partnerIndex = partnerIndex;
                                        
                                        s.movingPartner = slider;
                                        s.movingState = MOVING_STATE_WAIT;
                                        
                                        // Without jumbling, the pictures stay in place
                                        if( !mSlideJumble ) {
                                            // Swap the pic
                                            slider.storedPic = s.pic;
                                            // This tile ends on the neighbor's old spot, so it
                                            // takes the neighbor's picture, which was cut for that
                                            // spot.
                                            s.pic = slider.pic;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
    }
    
    /**
     * Any exception, such as a value stored with another type, returns the default.
     */
    private int getInt( SharedPreferences prefs, String key, int defaultValue ) {
    	try {
    		return prefs.getInt( key, defaultValue );
    	} catch( Exception e ) {
    		return defaultValue;
    	}
    }
    
    /**
     * List preferences store numbers as strings. A read failure falls back to the default string,
     * but a non-numeric string makes Integer.parseInt throw NumberFormatException to the caller.
     */
    private int getIntFromString( SharedPreferences prefs, String key, String defaultValue ) {
        String stringValue;
        try {
            stringValue = prefs.getString(key, defaultValue);
        } catch( Exception e ) {
            stringValue = defaultValue;
        }
        
        return Integer.parseInt(stringValue);
    }
    
    private String getString( SharedPreferences prefs, String key, String defaultValue ) {
    	try {
    		return prefs.getString( key, defaultValue );
    	} catch( Exception e ) {
    		return defaultValue;
    	}
    }
    
    private boolean getBool( SharedPreferences prefs, String key, boolean defaultValue ) {
    	try {
    		return prefs.getBoolean( key, defaultValue );
    	} catch( Exception e ) {
    		return defaultValue;
    	}
    }

    
    
    // === Events ===
    public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
    	mShiftScreen = false;
    	mShiftOffsetX = 0;
    	
        if (mShapeType != SHAPE_TYPE_6_HBARS && xOffset != 0.5F && xStep != 0) {
        	//xOffset = 0 : left screen
        	//xOffset = 1 : right screen
        	//converted to -1 --> 1
 
			float screenPos = 2 * (xOffset - 0.5f); //-1 to 1 rightmost
			
			mShiftScreen = true;
			
			mShiftOffsetX = -mScreenShiftAmountByShape * screenPos * mShiftColumns;
        }
    }
    
    /**
     * ACTION_DOWN starts a new wave number; every pointer is queued with the same action.
     */
    public void onTouchEvent(MotionEvent event) {
        if (mUseTouch) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                mWaveId++;
            }
            
            for (int i = 0; i < event.getPointerCount(); i++) {
                mEventQueue.add(new TouchEvent(event.getX(i), event.getY(i), event.getAction()));
            }
        }
    }

    /**
     * Renders one frame synchronously into a new bitmap. It switches to the nonstandard mode,
     * rereads all settings with a null key, which may rebuild and cut tiles on this thread, draws
     * once, then restores the mode and frees the tiles.
     */
    public Bitmap renderTo(SharedPreferences prefs, int width, int height, String displayName, boolean allowShrink) {
        mNonstandardAllowShrinkage = allowShrink;
        
        Bitmap result = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        surfaceW = width;
        surfaceH = height;
        mStandardRender = false;
        
        onSharedPreferenceChanged(prefs, null);
        
        Canvas canvas = new Canvas(result);
        drawSquares(canvas);
        
        mStandardRender = true;
        
        if (displayName != null && !displayName.equals("")) {
            // Black fading to transparent across the left three quarters, behind the name.
            RectF r = new RectF(0, 0, surfaceW * 0.75f, surfaceH);
            LinearGradient grad = new LinearGradient(r.left, r.top, r.right, r.top, 0xFF000000, Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP);
            
            Paint displayGradientPaint = new Paint();
            displayGradientPaint.setShader(grad);
            displayGradientPaint.setStyle( Paint.Style.FILL );
            displayGradientPaint.setDither(false);
            
            canvas.drawRect(r, displayGradientPaint);
            
            float textX = surfaceW * 0.05f;
            float textY = surfaceH * 0.8f;
            
            // Each pass adds the shadow layer again, darkening it.
            canvas.drawText( displayName, textX, textY, textPaint );
            canvas.drawText( displayName, textX, textY, textPaint );
            canvas.drawText( displayName, textX, textY, textPaint );
        }
        
        cleanShapes();
        return result;
    }
    
    /**
     * With a loader still assigned, nothing is freed here.
     */
    public void onDestroy() {
        if (mPicLoader == null) {
            cleanOriginal();
            cleanShapes();
        }
    }

    public void onVisibilityChanged( boolean visible ) {
        //Stop the reload countdown while hidden, restart it when shown again
        if( !visible ) {
            if( mCountDown != null ) {
                mCountDown.cancel();
                mCountDown = null;
            }
        } else {
            // Restarts the full five-second countdown.
            if( mFileNotFound )
                cleanAndCountdown();            
        }    
    }

    /**
     * Runs backgroundLoad on a background thread, then handles restart or retry in onPostExecute
     * on the main thread.
     */
    private class PicLoader extends AsyncTask<Void, Void, Long> {
        public boolean bStopRequested = false;

        @Override
        protected Long doInBackground(Void... v) {
            backgroundLoad( this );
            return new Long(0);
        }
        
        /**
         * Asks this picture loading task to stop at its next check.
         */
        public void requestStop() {
            // Read by checkStopRequest between steps of backgroundLoad.
            bStopRequested = true;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            
            if ( mPicLoader != null ) {
                boolean restart = mPicLoader.bStopRequested && !mFileNotFound;
                
                mPicLoader = null;
                
                // If stopped, restart
                if( restart )
                    continueLoading();
            }
                
            if( mFileNotFound )
                cleanAndCountdown();
        }
    }
}
