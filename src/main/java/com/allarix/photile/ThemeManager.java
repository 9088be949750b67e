/*
 * Lists saved themes for the app's settings and lets the user apply, save, replace, share and
 * delete them. A theme is stored in two places: an entry in a registry preferences file, keyed by
 * a name containing "CPX" with a "|"-separated profile string as its value, and a private
 * preferences file of the same name that holds a copy of the settings. Saving copies the default
 * preferences into a new theme file. Applying copies a theme file back into the default
 * preferences after a short delay and then closes the screen. Built-in themes are seeded into both
 * places whenever the stored theme version is below THEME_VERSION.
 */
package com.allarix.photile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.allarix.photile.PhotileApp.LGPref;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as its own listener for the save button and for taps on list rows; each change to items is
 * followed by a call to adapter.sort with the profile comparator.
 */
public class ThemeManager extends ListActivity implements OnClickListener, OnItemClickListener {
	/**
	 * Marks registry keys and theme file names; matching uses indexOf, so this text may appear
	 * anywhere in a key, not only at the start.
	 */
	private static final String PREFIX_PROFILE = "CPX";
	/**
	 * Prefix of suggested names such as "Theme #3"; refresh parses the number after it to keep
	 * maxProfileIndex up to date.
	 */
	private static final String PREFIX_PROFILE_NAME = "Theme #";
	/**
	 * A colors-only apply copies just the keys containing this text or either of the two
	 * background keys below.
	 */
	private static final String PREFIX_COLOR = "SHARED_PREFS_COLOR_";
	/**
	 * Name of the registry preferences file that maps each theme key to its profile string.
	 */
	private static final String THEME_LIST_PREF_NAME = "ProfileActivity3";
	public static final String SHARED_PREFS_USE_BACKGROUND = "SHARED_PREFS_USE_BACKGROUND";
	public static final String SHARED_PREFS_FORCE_BACKGROUND = "SHARED_PREFS_FORCE_BACKGROUND";	
	
	/**
	 * Stored in the registry file and compared with THEME_VERSION to decide whether built-in
	 * themes must be seeded.
	 */
	private static final String KEY_THEME_VERSION = "KEY_THEME_VERSION";
	private static final int THEME_VERSION = 1;
	
	/**
	 * Passed to finishActivity when a theme is applied, to close an activity started with this
	 * request code.
	 */
	public static final int INTENT_PROFILE_MANAGER_2_ID_START = 3;
	
	private SharedPreferences mPrefs = null;
	private SharedPreferences mActivityPrefs = null;

	/**
	 * Highest N seen in a "Theme #N" name; the save button pre-increments it to suggest the next
	 * name.
	 */
	int maxProfileIndex = 0;
	
	/**
	 * Rows shown in the list; the same list object is handed to the adapter.
	 */
	ArrayList<ColorProfile2> items;
	Button saveButton;
	Button deleteAllButton;
    /**
     * Built from the live settings; createWithName renames it and uses its profile string as the
     * registry value of a new theme.
     */
    ColorProfile2 mainProfile;
	ListView list;
	LazyAdapter adapter;
	
	/**
	 * Arguments captured by setProfileAndExit and read when mSetRunnable fires; only the latest
	 * pair survives.
	 */
	private boolean mCachedColorsOnly;
	private ColorProfile2 mCachedProfile;
	
	/**
	 * Separate preferences file that only records whether the first-run notice was shown.
	 */
	private final String PREFS_NAME = "ThemeManager";
	private final String PREFS_HOWTO_DISMISSED = "PREFS_HOWTO_DISMISSED";
	
	private final Handler mHandler = new Handler();
	
    /**
     * Posted with a 500 ms delay; because it is removed before each post, rapid taps apply only
     * the last chosen theme.
     */
    private final Runnable mSetRunnable = new Runnable() {
    	public void run() {
    		setProfileAndExitDelayed(mCachedProfile, mCachedColorsOnly);
    	}
    };
    
    /**
     * Opens the registry file so code outside this class can read themes through getThemeProfile.
     */
    public static SharedPreferences getThemeListPrefs(Context c) {
    	return c.getSharedPreferences(THEME_LIST_PREF_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns null when the key is absent from the registry or when reading or parsing throws, so
     * callers must check for null.
     */
    public static ColorProfile2 getThemeProfile(Context c, String prefName) {
    	ColorProfile2 result = null;
    	
        try {
        	final SharedPreferences prefs = getThemeListPrefs(c);
        	
        	if (prefs.contains(prefName)) {
        		final String profileValue = prefs.getString(prefName, "");
        		result = new ColorProfile2(prefName, profileValue);
        	}
        }
        catch (Exception e) {
        	// prefs might not exist
        }
        
        return result;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.notes_list);
                
		// mPrefs holds the live settings that themes are copied from and into; mActivityPrefs is
		// the theme registry.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mActivityPrefs = getThemeListPrefs(this);
		saveButton = (Button) findViewById(R.id.profiles_save_button);
		saveButton.setOnClickListener(this);

		items = new ArrayList<ColorProfile2>();
		
		// add artificial current profile
		mainProfile = new ColorProfile2(mPrefs);
		// This placeholder for the live settings is named here but is not added to items.
		mainProfile.name = "Current";
		
		final ImageView iv = (ImageView) findViewById(R.id.manager_image_current);
		// The preview is rendered after layout, because the view's measured width and height are
		// zero before then.
		iv.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first keeps the render from repeating on every later
				// layout pass.
				iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				try {
					SharedPreferences previewPrefs = PreferenceManager.getDefaultSharedPreferences(ThemeManager.this);
					
	    			final PhotileRenderer lgr = new PhotileRenderer(ThemeManager.this, null);
	    			// Renders the live settings into a bitmap the size of the view; any failure
	    			// leaves the view empty and is only logged.
	    			Bitmap mBitmap = lgr.renderTo(previewPrefs, iv.getMeasuredWidth(), iv.getMeasuredHeight(), "Current", true);
	    			iv.setImageBitmap(mBitmap);
				}
				catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
		
		ListView list = getListView();
		
		list.setOnItemClickListener(this);		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		adapter = new LazyAdapter(this, items);
        list.setAdapter(adapter);
        
        // refresh ends by sorting through adapter, so it must run after the adapter is created.
        refresh();
        
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // The flag is committed before the dialog is shown, so the notice appears once even if the
        // screen closes while it is open.
        if (!sp.getBoolean(PREFS_HOWTO_DISMISSED, false)) {
        	sp.edit().putBoolean(PREFS_HOWTO_DISMISSED, true).commit();
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Theme Manager Notice");
    		builder.setMessage("Try out the themes here with your own images.  Feel free to base new themes off of the ones you like here.\n\nNote: Photile Pro will allow you to save the themes you create, so you can swap your favorites!");
    		builder.setCancelable(true);
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();        	
        }
	}
	
	/**
	 * Rebuilds items from the registry: it first seeds built-in themes if needed, then turns every
	 * key containing "CPX" into a profile built from its stored string. maxProfileIndex is only
	 * raised here, never lowered, so numbers of deleted themes still count.
	 */
	private void refresh() {
		items.clear();
		
		addDefaultProfiles();
		
		Map<String,?> prefMap = mActivityPrefs.getAll();
		
        for(String key : prefMap.keySet()){
            if (key.indexOf(PREFIX_PROFILE) != -1) {
            	Object pref = prefMap.get(key);
            	
            	String profileString = pref.toString();
            	ColorProfile2 newProf = new ColorProfile2(key, profileString);
            	items.add(newProf);
            	
            	// For "Theme #12", the text after the 7-character prefix is "12", which raises
            	// maxProfileIndex to 12 if it is larger. A name with the prefix later in it, such
            	// as "My Theme #2", leaves "e #2", which fails to parse; that failure is caught
            	// and logged.
            	if (newProf.name.indexOf(PREFIX_PROFILE_NAME) != -1) {
            		String nameNum = newProf.name.substring(PREFIX_PROFILE_NAME.length());
            		
            		try {
            			int nameNumInt = Integer.parseInt(nameNum);
            			
            			if (nameNumInt > maxProfileIndex) {
            				maxProfileIndex = nameNumInt;
            			}
            		}
            		catch (Exception e) {
            			e.printStackTrace();
            		}
            	}
            }
        }
        
        adapter.sort(ColorProfile2.sColorProfileComparator);		
	}
	
	/**
	 * Seeds only when the stored version is below THEME_VERSION, which with version 1 means the
	 * key is absent, as on first run or after Restore factory themes. A built-in theme is
	 * installed only when its key is missing from the registry, so restoring brings back deleted
	 * ones without overwriting any that remain.
	 */
	private void addDefaultProfiles() {
    	final int prevVer = mActivityPrefs.getInt(KEY_THEME_VERSION, 0);
    	
    	if (prevVer < THEME_VERSION) {
    		final Editor actEd = mActivityPrefs.edit();
    		// The version is committed before seeding, so an exception partway through still
    		// prevents a retry on the next refresh; the registry writes made in the loop are saved
    		// by the second commit below.
    		actEd.putInt(KEY_THEME_VERSION, THEME_VERSION);
    		actEd.commit();
    		
	    	try {
	    		for (DefaultPref dp : DefaultPref.values()) {
					String prefFileName = dp.mNameFile;
					String prefValue = dp.mNameDisplay;
	    			
					// Requiring mVersion above the previous version lets a higher THEME_VERSION
					// add only themes introduced after the last seeding.
					if (!mActivityPrefs.contains(prefFileName) && dp.mVersion > prevVer) {
						actEd.putString(prefFileName, prefValue);
						SharedPreferences sp = getSharedPreferences(prefFileName, MODE_PRIVATE);
						
						applyFromPreset(sp, dp);
					}
		    	}    	
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
	
	    	actEd.commit();
    	}
    }
    
    /**
     * Writes one built-in theme's settings into its own preferences file; the switch has a case
     * for each of the four DefaultPref constants. Keys not set here are absent from the file, and
     * a full apply clears the live settings first, so they end up absent there too.
     */
    private void applyFromPreset(final SharedPreferences sp, DefaultPref dp) {
    	final Editor sped = sp.edit();
    	
    	switch (dp) {
    		case Destructive:
    			sped.putBoolean("SHARED_PREFS_TOUCH_WAVES_ENABLED", true);
    			sped.putInt("SHARED_PREFS_TOUCH_EFFECT_TIME", 20);
    			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 20);
    			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 6);
    			sped.putString("SHARED_PREFS_COLOR_BACK", "#ffffff");
    			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
    			sped.putInt("SHARED_PREFS_TOUCH_AMOUNT", 100);
    			sped.putInt("SHARED_PREFS_TOUCH_WAVE_SPEED", 5);
    			sped.putInt("SHARED_PREFS_FPC_RANGE", 90);
    			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 70);
    			sped.putInt("SHARED_PREFS_TOUCH_WAVE_DISTANCE", 3);
    			
    			break;

    		case Slider:
    			sped.putBoolean("SHARED_PREFS_TOUCH_WAVES_ENABLED", true);
    			sped.putInt("SHARED_PREFS_TOUCH_EFFECT_TIME", 20);
    			sped.putBoolean("SHARED_PREFS_TOUCH_ENABLED", false);
    			sped.putBoolean("SHARED_PREFS_FADE_TILES", true);
    			sped.putInt("SHARED_PREFS_SLIDE_FREQUENCY", 50);
    			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 2);
    			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff000000");
    			sped.putBoolean("SHARED_PREFS_SLIDE_SHAPES", true);
    			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
    			sped.putBoolean("SHARED_PREFS_SHOW_SHADOWS", false);
    			sped.putInt("SHARED_PREFS_SHIFT_AMOUNT", 1);
    			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 100);
    			
    			break;

    		case SlowDay:
    			sped.putInt("SHARED_PREFS_TOUCH_RAIN_FREQ", 0);
    			sped.putInt("SHARED_PREFS_FPC_BASE", 40);
    			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 0);
    			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff000000");
    			sped.putInt("SHARED_PREFS_SLIDE_TIME", 30);
    			sped.putBoolean("SHARED_PREFS_SHOW_SHADOWS", false);
    			sped.putInt("SHARED_PREFS_TOUCH_AMOUNT", 30);
    			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 144);
    			sped.putInt("SHARED_PREFS_FADE_LIMIT", 75);

    			break;

    		case TouchLight:
    			sped.putInt("SHARED_PREFS_TOUCH_EFFECT_TIME", 20);
    			sped.putInt("SHARED_PREFS_FPC_BASE", 138);
    			sped.putInt("SHARED_PREFS_SQUARE_SPACE", 0);
    			sped.putBoolean("SHARED_PREFS_SHOW_SHADOWS", false);
    			sped.putInt("SHARED_PREFS_TOUCH_AMOUNT", 5);
    			sped.putInt("SHARED_PREFS_SQUARE_WIDTH", 76);
    			sped.putBoolean("SHARED_PREFS_TOUCH_LIGHT_UP", true);
    			sped.putInt("SHARED_PREFS_FADE_LIMIT", 100);

    			break;
    	}
    	
    	sped.commit();
    }
	/**
	 * Returns the text before the first "|" of a registry value, such as "Slider" from the Slider
	 * entry, or null when there is no "|"; deleteSingleConfirm matches theme names with it.
	 */
	private String getProfileName(String preferenceString) {
	    int barIndex = preferenceString.indexOf("|");
	    if (barIndex != -1)
	        return preferenceString.substring(0, barIndex);
	    else
	        return null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int orderInt = 0;
        menu.setHeaderTitle("Theme Actions");
        menu.add(0, APPLY_ID, orderInt++, "Use this theme");
        menu.add(0, APPLY_COLOR_ID, orderInt++, "Use colors only");
        menu.add(0, EXPORT_ID, orderInt++, "Share");
        menu.add(0, REPLACE_ID, orderInt++, "Replace with current");
        menu.add(0, DELETE_ID, orderInt++, "Delete theme");
        menu.add(0, MENU_ID_REFRESH_THUMBNAIL, orderInt++, "Refresh thumbnail");
	}
	
	/**
	 * Set by the save dialog in onClick and read by createCheckName when Keep is pressed.
	 */
	private EditText mNameEdit;
	
	/**
	 * Rejects blank names, names containing "|" (which separates the fields that getProfileName
	 * splits), and names already used by any row. A rejection only shows a toast, since the dialog
	 * has already closed.
	 */
	private void createCheckName() {
		final String profileName = mNameEdit.getText().toString();		
		
		if (profileName.length() == 0) {
			Toast.makeText(ThemeManager.this, "Name must not be blank.", Toast.LENGTH_SHORT).show();
		}
		else if (profileName.indexOf("|") != -1) {
			Toast.makeText(ThemeManager.this, "Names may not contain |.", Toast.LENGTH_SHORT).show();
		}
		else {
	    	final int numItems = items.size();
			
			for (int i = 0; i < numItems; i++) {
				ColorProfile2 p = items.get(i);
				
				if (profileName.equals(p.name)) {
					Toast.makeText(ThemeManager.this, "That name is already used.", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			createWithName(profileName);
		}		
	}
	
	/**
	 * Stops the adapter's image loader thread before the activity is torn down.
	 */
	public void onDestroy() {
		adapter.imageLoader.stopThread();
    	super.onDestroy();
    }
	
	/**
	 * Saves the live settings as a new theme whose key is "CPX" plus the current time in
	 * milliseconds and whose registry value is mainProfile's profile string under the new name.
	 * Every Integer, String or Boolean entry of the default preferences is then copied into the
	 * new file; other value types and keys containing "CPX" are skipped. The row is listed before
	 * the files are written, so a failed copy leaves a listed theme with a partial file.
	 */
	private void createWithName(String profileName) {
		final long currentTime = System.currentTimeMillis();
		final String fileName = PREFIX_PROFILE + currentTime;			
		// mainProfile keeps this name afterward instead of "Current".
		mainProfile.name = profileName;
		final String prefValue = mainProfile.getPrefString();
		final ColorProfile2 cp = new ColorProfile2(fileName, prefValue);
		items.add(cp);
		
		adapter.sort(ColorProfile2.sColorProfileComparator);
		
		final Editor ed = mActivityPrefs.edit();
		ed.putString(fileName, prefValue);
		ed.commit();
		
		try {
			SharedPreferences sp = getSharedPreferences(fileName, MODE_PRIVATE);
			Editor sped = sp.edit();
			
			Map<String,?> prefMap = mPrefs.getAll();
			
	        for(String key : prefMap.keySet()){
	        	if (key.indexOf(PREFIX_PROFILE) == -1) {
		        	Object pref = prefMap.get(key);
		        	
		        	if (pref instanceof Integer) {
			            sped.putInt(key, ((Integer)pref).intValue());
			        }
			        else if (pref instanceof String) {
			            sped.putString(key, (String)pref);
			        }
			        else if (pref instanceof Boolean) {
			            sped.putBoolean(key, ((Boolean)pref).booleanValue());
			        }
	        	}
	        }
	        
	        sped.commit();
		}
		catch (Exception e) {
			Toast.makeText(ThemeManager.this, "Whoops. ", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the save button is handled: pro users get a name dialog pre-filled with the next "Theme
	 * #N", and others are sent to BuyActivity.
	 */
	public void onClick(View v) {
		if (v == saveButton) {
			if (PhotileApp.isPro(this)) {
				// The counter advances even if the dialog is cancelled; with a maximum of 3 this
				// suggests "Theme #4", and the next tap suggests "Theme #5".
				String newName = PREFIX_PROFILE_NAME + (++maxProfileIndex);
				
				mNameEdit = new EditText(this);
				mNameEdit.setText(newName);
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Name this theme");
				builder.setView(mNameEdit);
				builder.setCancelable(true);
				builder.setPositiveButton("Keep", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						createCheckName();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});		
				
				final AlertDialog alert = builder.create();
				
				mNameEdit.selectAll();
				// Asks for the soft keyboard to stay visible once the name field gains focus
				// inside the dialog window.
				mNameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View arg0, boolean hasFocus) {
						if (hasFocus) {
							alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);							
						}					
					}
				});
				
				alert.show();
			}
			else {
				final Intent buyIntent = new Intent(this, BuyActivity.class);
				startActivity(buyIntent);				
			}
		}
	}
	
    /**
     * A plain tap applies the whole theme, the same as "Use this theme".
     */
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		ColorProfile2 prof = items.get(position);
    	setProfileAndExit(prof, false);
	}
	
	/**
	 * Only records the choice and schedules mSetRunnable; the settings change and the activity
	 * closes 500 ms later in setProfileAndExitDelayed.
	 */
	public void setProfileAndExit(ColorProfile2 p, boolean colorsOnly) {
		mCachedProfile = p;
		mCachedColorsOnly = colorsOnly;
		Toast.makeText(this, "Applying settings...", Toast.LENGTH_SHORT).show();
		mHandler.removeCallbacks(mSetRunnable);
		mHandler.postDelayed(mSetRunnable, 500);
	}
	
	/**
	 * Copies a theme's file into the live settings. A full apply clears the live settings and
	 * copies every Integer, String or Boolean entry; a colors-only apply keeps the live settings
	 * and copies only the color and background keys. The tile image path is read first and written
	 * back at the end, so applying never changes the chosen image. Whether the copy succeeds or
	 * throws, the method sets RESULT_OK and finishes.
	 */
	public void setProfileAndExitDelayed(ColorProfile2 p, boolean colorsOnly) {
		try {
			final String imagePath = mPrefs.getString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), LGPref.SHARED_PREFS_TILE_IMAGE.defString);
			
			final Editor medit = mPrefs.edit();
			if (!colorsOnly)
				medit.clear();
			// "lockdown" is committed as true before the copy and set back to false only after the
			// copied values are committed.
			medit.putBoolean("lockdown", true);
			medit.commit();
			
			SharedPreferences sp = getSharedPreferences(p.prefName, MODE_PRIVATE);
		    
		    Map<String,?> prefMap = sp.getAll();
		    
	        for(String key : prefMap.keySet()){
	        	if (!colorsOnly ||
	        		(key.indexOf(PREFIX_COLOR) != -1 || key.indexOf(SHARED_PREFS_USE_BACKGROUND) != -1 || key.indexOf(SHARED_PREFS_FORCE_BACKGROUND) != -1)) {
	        	
		        	Object pref = prefMap.get(key);
		        	
		        	// Any "lockdown" value stored in the theme file is skipped, so it cannot
		        	// override the flag set above.
		        	if (!key.equals("lockdown")) {
			        	if (pref instanceof Integer) {
				            medit.putInt(key, ((Integer)pref).intValue());
				        }
				        else if (pref instanceof String) {
				            medit.putString(key, (String)pref);
				        }
				        else if (pref instanceof Boolean) {
				            medit.putBoolean(key, ((Boolean)pref).booleanValue());
				        }
				        	
		        	}
	        	}
	        }
	        
	        medit.putString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), imagePath);
	        medit.commit();
	        // A separate second commit means the copied settings and restored image path are saved
	        // while lockdown is still true.
	        medit.putBoolean("lockdown", false);
            medit.commit();
	        
	        PhotileApp.setRecentThemeTitle(p.name);
		}
		catch (Exception e) {
			Toast.makeText(ThemeManager.this, "Whoops.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		setResult(Activity.RESULT_OK);
		finishActivity(INTENT_PROFILE_MANAGER_2_ID_START);
		finish();
	}
	
	/**
	 * Menu item ids; the context and options menus share this numbering, so the values must stay
	 * distinct.
	 */
	private static final int APPLY_ID = 1;
	private static final int APPLY_COLOR_ID = 2;
	private static final int DELETE_ID = 3;
	private static final int DELETE_ALL_ID = 4;
	private static final int RESTORE_FACTORY_ID = 5;
	private static final int MENU_ID_REFRESH_THUMBNAIL = 6;
	private static final int EXPORT_ID = 7;
	private static final int REPLACE_ID = 8;
	
	/**
	 * Row chosen in the last context menu, kept so that confirm-dialog callbacks act on it after
	 * the menu closes.
	 */
	private int clickPosition = -1;
	
	/**
	 * Captures the name, deletes the old theme while clickPosition still points at it, then saves
	 * the live settings under that name. Creating first would add a row with the same name and
	 * re-sort, so the position or the name match could hit the new theme.
	 */
	public void replaceWithCurrent() {
		ColorProfile2 prof = items.get(clickPosition);
		String profileName = prof.name;	
		
		deleteSingleConfirm();
		createWithName(profileName);
	}
	
	/**
	 * Finds the first registry key whose stored name equals the row's name, removes it and clears
	 * that theme's file. Exceptions during the search are swallowed, and the row is still removed
	 * from the list.
	 */
	public void deleteSingleConfirm() {
		ColorProfile2 prof = items.get(clickPosition);

		final Editor ed = mActivityPrefs.edit();
		
		try {
			Map<String,?> prefMap = mActivityPrefs.getAll();
			
	        for (String key : prefMap.keySet()){
	        	
	            if (key.indexOf(PREFIX_PROFILE) != -1) {
	                Object pref = prefMap.get(key);
	                String profileName = getProfileName(pref.toString());
	                if (prof.name.equals(profileName)) {
	                	ed.remove(key);
	                	SharedPreferences sp = getSharedPreferences(key, MODE_PRIVATE);
	                	sp.edit().clear().commit();
	                	break;
	                }
	            }
	        }
		}
        catch (Exception e) {
        }
        
        ed.commit();
        
		items.remove(prof);
		adapter.refreshThumbnail(prof);
		adapter.sort(ColorProfile2.sColorProfileComparator);
	}
	
	/**
	 * Removes every registry key containing "CPX" and clears each theme file. KEY_THEME_VERSION is
	 * kept, so built-in themes do not return until Restore factory themes is chosen.
	 */
	public void deleteAllConfirm() {
		final Editor ed = mActivityPrefs.edit();
		
		Map<String,?> prefMap = mActivityPrefs.getAll();
		
        for (String profileName : prefMap.keySet()){
            if (profileName.indexOf(PREFIX_PROFILE) != -1) {
                ed.remove(profileName);
                
            	try {
                	SharedPreferences sp = getSharedPreferences(profileName, MODE_PRIVATE);
                	sp.edit().clear().commit();
            	}
            	catch (Exception e) {
            		
            	}
            }
        }
        
        ed.commit();
        
		items.clear();
		adapter.clearCache(true);
		adapter.sort(ColorProfile2.sColorProfileComparator);
	}
	
	public void deleteDefaults() {
		final Editor ed = mActivityPrefs.edit();
		ed.remove("1");
		
		// Every mNameFile contains "CPX", so each of the four built-in themes loses its registry
		// entry and has its file cleared.
		for (DefaultPref dp : DefaultPref.values()) {
			String prefFileName = dp.mNameFile;
			
			if (prefFileName.indexOf(PREFIX_PROFILE) != -1) {
				ed.remove(prefFileName);
		    	
		    	try {
		        	SharedPreferences sp = getSharedPreferences(prefFileName, MODE_PRIVATE);
		        	sp.edit().clear().commit();
		    	}
		    	catch (Exception e) {
		    		
		    	}
			}
    	}
    	
        ed.commit();
	    
		// The list is emptied completely, including rows for user themes whose storage is
		// untouched.
		items.clear();
		adapter.sort(ColorProfile2.sColorProfileComparator);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		clickPosition = -1;
		
		AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The position comes from the long-pressed row and is stored for the dialog callbacks
		// below.
		clickPosition = info.position;
    	ColorProfile2 prof = items.get(clickPosition);
		
    	switch(item.getItemId()) {
    		case APPLY_ID:
    			setProfileAndExit(prof, false);
    			return true;
    		case APPLY_COLOR_ID:
    			setProfileAndExit(prof, true);
    			return true;
    		case MENU_ID_REFRESH_THUMBNAIL:
    			adapter.refreshThumbnail(prof);
    			return true;
    		case EXPORT_ID:
    			ShareManager.showShareChoices(ThemeManager.this, prof);
    			
    			return true;
    		case REPLACE_ID:
    			
    			new AlertDialog.Builder(this)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setTitle("Replace '" + prof.name + "'")
    			.setMessage("Are you sure you want to replace this theme with the current settings?")
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					replaceWithCurrent();
    				}
    			})
    			.setNegativeButton("No", null)
    			.show();
    			
    			return true;
    		case DELETE_ID:
    			new AlertDialog.Builder(this)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setTitle("Delete '" + prof.name + "'")
    			.setMessage("Are you sure you want to delete this theme?")
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					deleteSingleConfirm();
    				}
    			})
    			.setNegativeButton("No", null)
    			.show();    			
    			
    			return true;
    	}
    	return super.onContextItemSelected(item);
    }	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, DELETE_ALL_ID, 0, "Delete all themes");
        menu.add(0, RESTORE_FACTORY_ID, 1, "Restore factory themes");
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case DELETE_ALL_ID:
	        	new AlertDialog.Builder(this)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setTitle("Delete All Themes")
    			.setMessage("Are you sure you want to delete all themes forever?")
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					deleteAllConfirm();
    				}
    			})
    			.setNegativeButton("No", null)
    			.show();
	        	
	            return true;
	        case RESTORE_FACTORY_ID:
	        	// With the version key gone, the next addDefaultProfiles treats the stored version
	        	// as 0 and reinstalls any built-in theme whose key is missing; refresh then
	        	// reloads the list.
	        	final Editor actEd = mActivityPrefs.edit();
        		actEd.remove(KEY_THEME_VERSION);
        		actEd.commit();
	        	
	        	refresh();
	            return true;
	            
	        default:
	            return false;
	    }
	}
	
	/**
	 * Built-in themes, each holding its registry key, the registry value (whose text before "|" is
	 * the shown name) and the version that introduced it; all four use THEME_VERSION.
	 */
	private enum DefaultPref {
		Destructive("CPX0000000000001", "Destructive|#ff002126|#ff008498|-#00FF00|-#FF0000|-#FFFF00|true|true", THEME_VERSION),
		Slider("CPX0000000000002", "Slider|#ff000016|#fffefb00|#ffffffff|-#FF0000|-#FFFF00|true|true", THEME_VERSION),
		SlowDay("CPX0000000000003", "Slow Day|#ff4095fe|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", THEME_VERSION),
		TouchLight("CPX0000000000004", "Touch Light|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", THEME_VERSION);
		
		public String mNameDisplay = "";
		public String mNameFile = "";
		public int mVersion = 0;
	    
		DefaultPref(String file, String display, int version) {
			mNameDisplay = display;
			mNameFile = file;
			mVersion = version;
		}
	}
}
