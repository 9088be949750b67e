package com.allarix.photile;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Runs one engine per wallpaper instance while all engines share the single renderer in lgr,
 * counted by engineCount.
 */
public class PhotileService extends WallpaperService {
	private static final String TAG = "PhotileService"; 
	private PhotileRenderer lgr = null;
	private int engineCount = 0;
    
    //called by the OS whenever it needs a new engine
	@Override
	public Engine onCreateEngine() {
		return new LightGridEngine();
	}

	//this controls when the drawing operations start and stop, based
	//on visibility to the user
    /**
     * Implementation of the Engine used by the wallpaper.
     * A LightGridEngine object processes all events from the device. The
     * first engine creates a shared PhotileRenderer instance to draw with.
     */
    class LightGridEngine extends Engine  implements 
		SharedPreferences.OnSharedPreferenceChangeListener,
		FrameDrawer {
	    
	    private final Handler mHandler = new Handler();
	    private final Runnable mDrawRunnable = new Runnable() {
	        public void run() {
	            drawFrame();
	        }
	    };

	    private boolean mVisible;
	
	    
		private SharedPreferences mPrefs = null;
		
		//delay between photo refresh (in ms)
		private long mRefreshInterval = 15000;
		//time (System.currentTimeMillis()) until next refresh
		private long mNextRefreshTime = 0;
		//is randomization enabled?
		private boolean mDoRefresh = false;
		
		/**
		 * Time of the previous ACTION_DOWN, or 0 before any touch; used for double-tap detection.
		 */
		long mLastTouchDownTime = 0;
    	
    	// photo updates that occur when the wallpaper is not visible
    	// have effectively no delay - this flag is used to denote and track those cases
		boolean mInvisibleRefresh = false;
    	
    	LightGridEngine() {
			super();
			++engineCount;
			mPrefs = PreferenceManager.getDefaultSharedPreferences(PhotileService.this);
			getSlideShowPrefs(false);
			
			// Only the first engine builds the shared renderer; later engines reuse it. Each
			// engine starts its own slide-show timer.
			if (lgr == null) {
				lgr = new PhotileRenderer(PhotileService.this, this);
			}
			updateRefreshTime();
			PreferenceManager.setDefaultValues(PhotileService.this, R.xml.settings, true);
			// Every new engine resets "lockdown" to false after defaults are loaded.
			mPrefs.edit().putBoolean("lockdown", false).commit();
		}
		
		private void updateRefreshTime() {
			Log.w(TAG,"updateRefreshTime");
			mNextRefreshTime = getCurTime() + mRefreshInterval;
			Log.i(TAG,"  mNextRefreshTime: " + mNextRefreshTime);
		}
		
		//doUpdate indicates whether or not this call came from a preference change
		//or was it upon initialization?		
		private void getSlideShowPrefs(boolean doUpdate) {
			Log.w(TAG,"getSlideShowPrefs");
			Log.i(TAG,"  doUpdate: " + doUpdate);
            mDoRefresh = mPrefs.getBoolean(PhotileApp.LGPref.SHARED_PREFS_SLIDE_SHOW.name(), 
            		PhotileApp.LGPref.SHARED_PREFS_SLIDE_SHOW.defBool);
            
			// Reset first so that an index outside 0..13 leaves the interval at 0 rather than the
			// previous value.
			mRefreshInterval = 0;
			
            final long msSecond = 1000;
            final long msMinute = 60 * msSecond;
            final long msHour = 60 * msMinute;
            final long msDay = 24 * msHour;
            
            String refreshIntervalString = mPrefs.getString(PhotileApp.LGPref.SHARED_PREFS_SLIDE_SHOW_INTERVAL.name(),
            	PhotileApp.LGPref.SHARED_PREFS_SLIDE_SHOW_INTERVAL.defString);
            
            Log.i(TAG,"  refreshIntervalString: " + refreshIntervalString);
            
            try {
            	// The preference holds an index, not milliseconds: "4" gives 5 * 60000 = 300000
            	// ms.
            	int intervalIndex = Integer.parseInt(refreshIntervalString);
            	Log.i(TAG,"  intervalIndex: " + intervalIndex);
	            
				switch (intervalIndex) {
					case 0:
						mRefreshInterval = 10 * msSecond;
						break;
					case 1:
						mRefreshInterval = 30 * msSecond;
						break;
					case 2:
						mRefreshInterval = 1 * msMinute;
						break;
					case 3:
						mRefreshInterval = 2 * msMinute;
						break;
					case 4:
						mRefreshInterval = 5 * msMinute;
						break;
					case 5:
						mRefreshInterval = 10 * msMinute;
						break;
					case 6:
						mRefreshInterval = 30 * msMinute;
						break;
					case 7:
						mRefreshInterval = 1 * msHour;
						break;
					case 8:
						mRefreshInterval = 2 * msHour;
						break;
					case 9:
						mRefreshInterval = 3 * msHour;
						break;
					case 10:
						mRefreshInterval = 6 * msHour;
						break;
					case 11:
						mRefreshInterval = 12 * msHour;
						break;
					case 12:
						mRefreshInterval = 1 * msDay;
						break;
					case 13:
						mRefreshInterval = 7 * msDay;
						break;
				}
            } catch (Exception e) {
            	e.printStackTrace();
            	// A non-numeric interval turns the slide show off instead of leaving a broken
            	// timer.
            	mDoRefresh = false;
            }
            

			Log.i(TAG,"  mDoRefresh: " + mDoRefresh);
			Log.i(TAG,"  mRefreshInterval: " + mRefreshInterval);
			
			if (doUpdate) {
				updateRefreshTime();
			}
		}
    	
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        	Log.w(TAG,"onSharedPreferenceChanged");
        	Log.i(TAG,"  key: " + key);
        	if (PhotileApp.LGPref.SHARED_PREFS_SLIDE_SHOW.name().equals(key) 
            		|| PhotileApp.LGPref.SHARED_PREFS_SLIDE_SHOW_INTERVAL.name().equals(key)) {
            	getSlideShowPrefs(true);
            }
            if (lgr != null) {
            	lgr.onSharedPreferenceChanged(prefs, key);
            }
	    }
		
	    //sets up some parameters of LightGridEngine (see documentation)
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
        	--engineCount;
            mHandler.removeCallbacks(mDrawRunnable);
            // Only the last engine to go away releases the shared renderer.
            if (lgr != null && engineCount == 0) {
            	lgr.onDestroy();
            	lgr = null;
            }
        }
	    
        @Override
        public void onVisibilityChanged(boolean visible) {
        	mVisible = visible;
        	
        	Log.w(TAG,"onVisibilityChanged");
        	Log.i(TAG,"  visible " + visible);
        	Log.i(TAG,"  mDoRefresh " + mDoRefresh);
        	
        	if (visible) {
                // Returning to view restarts the frame loop, and drawFrame also handles any timer
                // that expired meanwhile.
                drawFrame();
            } else if (mDoRefresh) {
            	// Cleared so the draw scheduled below counts as a real refresh and picks a new
            	// photo.
            	mInvisibleRefresh = false;
            	
            	long curTime = getCurTime();
            	// The extra 50 ms makes sure drawFrame sees the time strictly past
            	// mNextRefreshTime, since its check uses ">". Otherwise it would only redraw and
            	// stop.
            	long nextDrawMillis = mNextRefreshTime - curTime;
            	
            	//kind of a hack, but because this isn't exactly prescise,
            	//we add a little bit of time here to make sure it's actually at the
            	//timeout the user put in
            	nextDrawMillis += 50;
            	
            	Log.i(TAG,"  curTime " + curTime);
            	Log.i(TAG,"  mNextRefreshTime " + mNextRefreshTime);
            	Log.i(TAG,"  nextDrawMillis " + nextDrawMillis);
            	Log.i(TAG,"  mInvisibleRefresh " + mInvisibleRefresh);
            	
            	//schedule next draw for the indicated refresh time
            	scheduleNextDraw(nextDrawMillis,true);
            } else {
                mHandler.removeCallbacks(mDrawRunnable);
            }
            if (lgr != null) {
            	lgr.onVisibilityChanged(visible);
            }
        }
        
        private long getCurTime() {
        	return System.currentTimeMillis();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder,
                int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            //this should make sure that that the squares are regenerated when
            //switching between portrait and landscape modes
        	boolean forceNewShapes = false;
            if (lgr != null) {
            	// A size change, such as rotating between portrait and landscape, forces the
            	// shapes to be rebuilt.
            	if (lgr.surfaceW != width || lgr.surfaceH != height) {
            		forceNewShapes = true;
            	}
            	lgr.surfaceW = width;
            	lgr.surfaceH = height;
            	lgr.refresh(forceNewShapes);
            }
        }
        

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            
            if( mPrefs != null )
            {
                mPrefs.registerOnSharedPreferenceChangeListener(this);
                // A null key matches no slide-show key, so only the renderer gets this initial
                // full notification.
                onSharedPreferenceChanged(mPrefs,null);
            }
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mHandler.removeCallbacks(mDrawRunnable);
            if( mPrefs != null )
            {
                mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        // toggle which screen we're on
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
        		float xStep, float yStep, int xPixels, int yPixels) {
        	lgr.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
        	lgr.onTouchEvent(event);
        	super.onTouchEvent(event);
        	
    		// if we're doing a slide show, we detect a double tap and 
    		//    move the next refresh to now
    		if (mDoRefresh) {
    			if (event.getAction() == MotionEvent.ACTION_DOWN) {
    				// Taps while a photo is loading are ignored and do not count toward a double
    				// tap.
    				if (!lgr.isLoading()) {
	    				long curTime = getCurTime();
		    			// Two downs within 400 ms pull the next refresh to now, so one of the next
		    			// frames changes the photo.
		    			if (mLastTouchDownTime != 0 && curTime - mLastTouchDownTime < 400) {
	    					//double tapped, do the refresh right away
		        			mNextRefreshTime = curTime;                			
	    				}
	                	mLastTouchDownTime = curTime;
    				}
    			}
    		}
        }
        
        //starts off as the superclass' method
        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
            boolean resultRequested) {
        	return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        
        public void drawFrame() {
        	
            long currentTime = getCurTime();
            
			// When the timer has expired, this pass only changes the photo and draws nothing. The
			// drawing resumes on the next scheduled frame.
			if (mDoRefresh && currentTime > mNextRefreshTime) {
				Log.w(TAG,"drawFrame");
				Log.i(TAG,"  timer expired");
				Log.i(TAG,"  mInvisibleRefresh " + mInvisibleRefresh);
				
				updateRefreshTime();
				
				// The first expiry after a refresh made while hidden only restarts the timer, so
				// the photo picked while hidden stays up for another interval.
				if (!mInvisibleRefresh) {
					boolean useRandomBack = mPrefs.getBoolean(
						PhotileApp.LGPref.SHARED_PREFS_SLIDE_SHOW_RANDOM_COLOR.name(), 
						PhotileApp.LGPref.SHARED_PREFS_SLIDE_SHOW_RANDOM_COLOR.defBool);
					if (useRandomBack) {
						mPrefs.edit().putBoolean(PhotileRenderer.PREF_CHOOSE_RANDOM_COLOR, true).commit();
					}
					
                    RandomizeActivity.randomizePic(mPrefs);
				} else {
					Log.i(TAG,"  mInvisibleRefresh occurred, ignoring expiration");
					mInvisibleRefresh = false;
				}
				// Flags a change made while hidden so that the next expiry is skipped as described
				// above.
				if (!mVisible) {
					mInvisibleRefresh = true;
					Log.i(TAG,"  mInvisibleRefresh " + mInvisibleRefresh);
				}
			} else {
				//do a regular frame draw iteration
	            final SurfaceHolder holder = getSurfaceHolder();
	            Canvas c = null;
	
	            try {
	                c = holder.lockCanvas();
	                if (c != null) {
		            	if (!lgr.mErrorOccured) {
		            		if (lgr.mUseTouch) {
			            		lgr.processEvents();
			            	}
		            		lgr.updatePhysics();
			            	lgr.drawSquares(c);
		            	} else {
		            		lgr.drawErrorScreen(c);
		            	}
	                }
	        	} catch (Exception e) {
	        		// After any drawing failure, every later frame shows the error screen.
	        		lgr.mErrorOccured = true;
	        		e.printStackTrace();
	            } finally {
	                // do this in a finally so that if an exception is thrown
	                // during the above, we don't leave the Surface in an
	                // inconsistent state
	            	try {
		                if (c != null) {
			                holder.unlockCanvasAndPost(c);
		                }
		        	} catch (Exception e) {
		        		e.printStackTrace();
		            }
	            }
			}

            // Runs after both branches. While hidden this posts nothing, which ends the frame
            // loop.
            scheduleNextDraw();
        }
        
    	private void scheduleNextDraw(long millis, boolean override) {
    		mHandler.removeCallbacks(mDrawRunnable);
    		// Hidden engines post only when override is set, which is used for the slide-show
    		// wake-up.
    		if (mVisible || override) {
    			mHandler.postDelayed(mDrawRunnable, millis);
    		}
    	}
        
        private void scheduleNextDraw() {
            // Integer division gives the frame delay, e.g. 30 fps gives 1000 / 30 = 33 ms.
            int nextDrawMillis = 1000 / lgr.mFps;
            scheduleNextDraw(nextDrawMillis,false);
        }
    }
}
