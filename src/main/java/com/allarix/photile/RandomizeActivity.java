/*
 * Lets the user tick which randomizable LGPref settings to shuffle, then writes random values for
 * the ticked ones into the default shared preferences and finishes with RESULT_OK. onCreate lists
 * each LGPref flagged randomizable as a PrefHolder whose id is its list position. onPause saves
 * the ticked state per position to activity-private preferences, and onResume restores it or
 * applies a default set on first run. When launched from the widget with the stored
 * FROM_WIDGET_KEY flag false, randomize runs at once instead of waiting for the button.
 * randomizePic swaps the tile image for another picture in the same folder and can also be called
 * statically.
 */
package com.allarix.photile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.allarix.photile.PhotileApp.LGPref;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class RandomizeActivity extends ListActivity implements AdapterView.OnItemClickListener
{
	private final static String TAG = "RandomizeActivity";
	
	private ListView mList;
	private ArrayList<PrefHolder> mListItems;
	private static final String[] picExts = {"jpg", "jpeg", "png", "gif"};  // only used in the static randomizePic()
	
	public static final String INTENT_KEY_FROM_WIDGET = "FROM_WIDGET";
	
	private static final String FROM_WIDGET_KEY = "FROM_WIDGET_KEY";
	
	SharedPreferences mPrefs = null;
	SharedPreferences localPrefs;
	CheckBox mFromWidgetCB = null;
	
	private final String PREFS_WIDGET_REMINDER = "PREFS_WIDGET_REMINDER";
	private final int WIDGET_REMINDER_COUNT = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		localPrefs = this.getPreferences(MODE_PRIVATE);
		
    	// Defaults to true, so the choice list is shown unless this activity-private flag has been
    	// stored as false.
    	boolean showFromWidget = localPrefs.getBoolean(FROM_WIDGET_KEY, true);
		boolean fromWidget = getIntent().getBooleanExtra(INTENT_KEY_FROM_WIDGET, false);
    	
		LGPref[] values = LGPref.values();
		mListItems = new ArrayList<PrefHolder>();

		// i counts only randomizable entries, so each id equals the item's position in mListItems
		// and in the list view; if the first enum value is not randomizable, the second one gets
		// id 0.
		int i = 0;
		for (LGPref value : values)
		{
			if (value.randomizable)
			{
				mListItems.add(new PrefHolder(value, i++));
			}
		}		
		
		setContentView(R.layout.randomize_layout);

		mList = getListView();
		// Row labels come from PrefHolder.toString, which returns the pref's display name field.
		mList.setAdapter(new ArrayAdapter<PrefHolder>(this, 
				android.R.layout.simple_list_item_multiple_choice, mListItems));
		mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		
		// Skips the choice screen only for a widget launch with the flag turned off; in every
		// other case the button does the work.
		if (fromWidget && !showFromWidget)
		{
			randomize();	
		}
		else
		{
			Button randomButton = (Button)findViewById(R.id.randomize_button);
			randomButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					randomize();	
				}
			});
			
			// The reminder is for direct launches, since a widget launch already means the widget
			// exists.
			if (!fromWidget)
			{
				widgetReminder();
			}
		}

	}

	
	private void widgetReminder()
	{
		int widgetReminderCount = localPrefs.getInt(PREFS_WIDGET_REMINDER, 0);
		// The counter rises while it is at most 6, so it runs 1 to 7 and then stays at 7. The
		// dialog appears once, on the visit where a stored 5 becomes 6.
		if (widgetReminderCount <= WIDGET_REMINDER_COUNT)
		{
			widgetReminderCount++;
			localPrefs.edit().putInt(PREFS_WIDGET_REMINDER, widgetReminderCount).commit();
			
			if (widgetReminderCount == WIDGET_REMINDER_COUNT)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Widget Reminder");
				String message = "Seems like you've been in here a few times.  To speed things up, you can add a Randomize widget to your homescreen so you can quickly mix things up.\n\nFrom your homescreen, press Menu > Add > Widget.";
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
			
				AlertDialog alert = builder.create();
				alert.show();
				
			}
		}
	}
	
	@Override
	protected void onPause()
	{	
		super.onPause();
		
		ListView list = getListView();
		SparseBooleanArray checkedItemPositions = list.getCheckedItemPositions();
		SharedPreferences.Editor sped = localPrefs.edit();
		
		int count = list.getCount();
		// COUNT tells onResume how many keys to read back; each item's state is stored under its
		// decimal position, e.g. "0", "1", "2".
		sped.putInt("COUNT", count);
		for (int i = 0; i < count; i++)
		{	
			PrefHolder ph = mListItems.get(i);
			// ph.id equals i here, so this reads the checked state of row i.
			boolean checked = checkedItemPositions.get(ph.id);
			sped.putBoolean(i + "", checked);
		}
		sped.commit();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// reload the stored _positions_ of the checked items
		int count = localPrefs.getInt("COUNT", -1);
		// -1 means nothing has been saved yet, which is the first run.
		if (count > -1)
		{
			for (int i = 0; i < count; i++)
			{	
				// A missing key defaults to ticked.
				boolean checked = localPrefs.getBoolean(i + "", true);
				
				mList.setItemChecked(i, checked);
			}
		}
		else
		{
			for (int i = 0; i < mListItems.size(); i++)
			{
				PrefHolder ph = mListItems.get(i);
				LGPref pref = ph.pref;
								
				// First-run default: only these six settings start ticked, and every other row
				// starts unticked.
				if (pref.equals(LGPref.SHARED_PREFS_SHAPE_TYPE) 
						|| pref.equals(LGPref.SHARED_PREFS_SQUARE_WIDTH)
						|| pref.equals(LGPref.SHARED_PREFS_SHOW_SHADOWS)
						|| pref.equals(LGPref.SHARED_PREFS_FADE_TILES)
						|| pref.equals(LGPref.SHARED_PREFS_SLIDE_SHAPES)
						|| pref.equals(LGPref.SHARED_PREFS_COLOR_BACK)
					)
				{
					mList.setItemChecked(i, true);
				}
				
			}
		}
	}

	public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
	{
	}
	
	private void randomize()
	{
		SparseBooleanArray checkedItemPositions = mList.getCheckedItemPositions();
		SharedPreferences.Editor sped = mPrefs.edit();
		
		// The flag is committed as true before any random value is written and cleared only in the
		// final commit, so the whole batch is bracketed by it.
		sped.putBoolean("lockdown", true);
		sped.commit();
		
		Random rand = new Random();
		
		for (PrefHolder ph : mListItems)
		{
			LGPref lgPref = ph.pref;
			boolean checked = checkedItemPositions.get(ph.id);
			
			if (checked && lgPref.randomizable)
			{
				if (lgPref.type == PhotileApp.PREF_TYPE_INT)
				{
					// Yields min to max (min 2, max 10 gives 2..10).
					int randVal = rand.nextInt(lgPref.max - lgPref.min + 1) + lgPref.min;
					sped.putInt(lgPref.name(), randVal);
				}
				else if (lgPref.type == PhotileApp.PREF_TYPE_BOOL)
				{
					boolean randVal = rand.nextBoolean();
					sped.putBoolean(lgPref.name(), randVal);
				}
				else if (lgPref.type == PhotileApp.PREF_TYPE_STRING_COLOR)
				{
					// The background gets the fixed value 0xFFFFFFFF, which "%06x" formats as
					// "#ffffffff" because the width is only a minimum. The random choice is
					// instead delegated to the PREF_CHOOSE_RANDOM_COLOR flag.
					if (lgPref.equals(LGPref.SHARED_PREFS_COLOR_BACK))
					{
						int randVal = 0xFFFFFFFF;
						String hexString = String.format("#%06x", randVal);
						sped.putString(lgPref.name(), hexString);
						sped.putBoolean(PhotileRenderer.PREF_CHOOSE_RANDOM_COLOR, true);  // turn on the checkbox in the prefs
					}
					else
					{
						// nextInt(0xFFFFFF) gives 0 to 0xFFFFFE, padded to six hex digits; 255
						// becomes "#0000ff".
						int randVal = rand.nextInt(0xFFFFFF);
						String hexString = String.format("#%06x", randVal);
						sped.putString(lgPref.name(), hexString);
					}
				}
				else if (lgPref.type == PhotileApp.PREF_TYPE_STRING_LIST)
				{
					// Same range as PREF_TYPE_INT, stored as a string. A failing range is logged and
					// that pref is left unchanged.
					try
					{
						int randVal = rand.nextInt(lgPref.max - lgPref.min + 1) + lgPref.min;
						sped.putString(lgPref.name(), randVal + "");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (lgPref.type == PhotileApp.PREF_TYPE_STRING)
				{
					// Only the tile image is handled among plain string prefs; other ticked prefs
					// of this type keep their values.
					if (lgPref.equals(LGPref.SHARED_PREFS_TILE_IMAGE))
					{
						// set up random image file
						randomizePic(mPrefs, sped, this);
					}
				}
			}
		}
		
		// This single commit stores all random values together with the cleared lockdown flag.
		sped.putBoolean("lockdown", false);
		sped.commit();
		
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	
	/**
	 * With no editor passed, the helper creates and commits its own, and with no activity it shows
	 * no toast.
	 */
	public static void randomizePic(SharedPreferences prefs)
	{
		randomizePic(prefs, null, null);
	}
	
	/**
	 * Returns true only when a new image path was put into the editor. An editor passed in by the
	 * caller is not committed here, so the caller must commit it.
	 */
	private static boolean randomizePic(SharedPreferences prefs, SharedPreferences.Editor sped, Activity toastActivity)
	{
		boolean result = false;
		boolean doCommit = false;
		
		if (prefs == null)
		{
			return result;
		}
		
		if (sped == null)
		{
			sped = prefs.edit();
			doCommit = true;
		}
		
		// set up random image file
		File newImageFile = null;
		Random rand = new Random();
		
		try
		{
			String tileImagePrefName = LGPref.SHARED_PREFS_TILE_IMAGE.name();
			String imagePath = prefs.getString(tileImagePrefName, LGPref.SHARED_PREFS_TILE_IMAGE.defString);
			File imageFile = new File(imagePath);
			if (imageFile.exists())
			{
				File[] siblings = imageFile.getParentFile().listFiles();
				// The folder needs at least two entries; with only the current image present,
				// nothing changes and no toast is shown.
				if (siblings.length > 1)
				{
					// Makes ten draws with replacement, and the loop does not stop on a match, so
					// the last matching draw wins. If no draw hits a different picture file,
					// newImageFile stays null and the toast below is shown.
					for (int i = 0; i < 10; i++)
					{
						File tempImageFile = siblings[rand.nextInt(siblings.length)];
						String tempName = tempImageFile.getName();
						
						// Only the name is compared, which is enough because all siblings share
						// one parent folder.
						if (!tempName.equals(imageFile.getName()))
						{
							// make sure the file has a picture extension
							String lowerFileName = tempImageFile.getName().toLowerCase();
							for (String test : RandomizeActivity.picExts)
							{
								// Tests a suffix of the lower-cased name, so "Beach.JPG" matches
								// "jpg". The break leaves only the extension loop, not the draw
								// loop.
								if (lowerFileName.endsWith(test))
								{
									newImageFile = tempImageFile;
									break;
								}
							}
						}
					}

					if (newImageFile != null && newImageFile.exists())
					{
						sped.putString(tileImagePrefName, newImageFile.getAbsolutePath());
						result = true;
						
						if (doCommit)
						{
							sped.commit();  // commit only when no editor was passed in
						}
					}
					else
					{
						if (toastActivity != null)
						{
							Toast.makeText(toastActivity, "No suitable random image could be found in the current image directory", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else
			{
				if (toastActivity != null)
				{
					Toast.makeText(toastActivity, "Please choose a current image.  The random image is choosen from your current image's directory.", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Pairs a pref with its list position so checked states can be looked up by id.
	 */
	private class PrefHolder
	{
		LGPref pref;
		int id;
		
		public PrefHolder(LGPref pref, int id)
		{
			this.pref = pref;
			this.id = id;
		}
		
		@Override
		public String toString()
		{
			return pref.name;
		}
	}
	
}
