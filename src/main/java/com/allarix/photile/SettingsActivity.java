/*
 * Presents the app's preference screen and attaches click handlers to specific preference keys,
 * which launch helper activities, an image picker, the share dialog or the purchase screen.
 * onCreate stores an "ignore" flag around loading the preference XML, then looks up each key and
 * wires a listener only when that preference exists. Results return through onActivityResult,
 * which closes this screen in some cases and, after a successful image pick, saves the resolved
 * file path from getRealPathFromURI into the default preferences. A separate private preference
 * file counts visits to drive a one-time how-to dialog and a widget reminder.
 */
package com.allarix.photile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity {
 /**
  * Request codes handed to startActivityForResult; onActivityResult matches on them to decide
  * whether to close this screen, so each must stay distinct.
  */
 public static final int INTENT_PROFILE_MANAGER_ID_START = 1;
 public static final int INTENT_RESET_DEFAULTS_ID_START = 2;
 public static final int INTENT_PROFILE_MANAGER_2_ID_START = 3;
 public static final int INTENT_BUY_HOLIDAY_ID_START = 4;
 public static final int INTENT_BUY_ID_START = 5;
 public static final int INTENT_IMPORT_ID_START = 6;
 public static final int INTENT_EXPORT_ID_START = 7;
 public static final int ID_SCREEN_TILE_IMAGE = 8;
 public static final int ID_SCREEN_CROP_IMAGE = 9;
 public static final int INTENT_RANDOMIZE_ID_START = 10;

 /**
  * Default shared preferences, set in onCreate and written again in onActivityResult when a tile
  * image is picked.
  */
 SharedPreferences	mPrefs;

 /**
  * Private preference file separate from mPrefs; it holds only the how-to flag and the widget
  * reminder counter.
  */
 private final String PREFS_NAME = "SettingsActivity";
 private final String PREFS_HOWTO_DISMISSED = "PREFS_HOWTO_DISMISSED";
 private final String PREFS_WIDGET_REMINDER = "PREFS_WIDGET_REMINDER";
 /**
  * Visit number on which the widget reminder appears; the counter stops being written once it
  * passes this value.
  */
 private final int WIDGET_REMINDER_COUNT = 6;

 @Override
 protected void onCreate(Bundle icicle) {
  super.onCreate(icicle);

  mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

  // set the "ignore" flag while the preferences are loaded from resources
  final SharedPreferences.Editor medit = mPrefs.edit();
  // Committed before addPreferencesFromResource so the flag is already stored while the XML
  // preferences load; the same editor clears it with the second commit below.
  medit.putBoolean("ignore", true);
  medit.commit();

  addPreferencesFromResource(R.xml.settings);
  medit.putBoolean("ignore", false);
  medit.commit();

  Preference pref;

  // resetdefaults
  {
   // a successful reset sends back a result so this screen finishes itself
   final Intent resetDefaultsIntent =
       new Intent(SettingsActivity.this, ResetActivity.class);

   // findPreference returns null when the key is absent from the loaded XML, so each block skips
   // wiring instead of failing.
   pref = getPreferenceScreen().findPreference("SHARED_PREFS_RESET_DEFAULTS");
   if (pref != null) {
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      startActivityForResult(resetDefaultsIntent, INTENT_RESET_DEFAULTS_ID_START);
      // Returning false lets the preference's own default click handling run as well.
      return false;
     }
    });
   }
  }

  // import
  {
   final Intent importIntent =
       new Intent(SettingsActivity.this, ImportActivity.class);

   pref = getPreferenceScreen().findPreference("SHARED_PREFS_IMPORT");
   if (pref != null) {
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      startActivityForResult(importIntent, INTENT_IMPORT_ID_START);
      return false;
     }
    });
   }
  }

  // export
  {
   pref = getPreferenceScreen().findPreference("SHARED_PREFS_EXPORT");
   if (pref != null) {
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      // A null profile makes ShareManager export from the default preferences, i.e. the settings
      // currently on this screen.
      ShareManager.showShareChoices(preference.getContext(), null);
      return false;
     }
    });
   }
  }

  // tile image picker
  {
   pref = getPreferenceScreen().findPreference("SHARED_PREFS_SCREEN_TILE_IMAGE");
   if (pref != null) {
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      // The chooser's result arrives under ID_SCREEN_TILE_IMAGE, where its content URI is turned
      // into a file path.
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      startActivityForResult(Intent.createChooser(intent, "Select Picture"), ID_SCREEN_TILE_IMAGE);

      return false;
     }
    });
   }
  }

  // manage profiles 2
  {
   final Intent profile2Intent =
       new Intent(SettingsActivity.this, ThemeManager.class);

   pref = getPreferenceScreen().findPreference("SHARED_PREFS_MANAGE_PROFILES_2");
   if (pref != null) {
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      startActivityForResult(profile2Intent, INTENT_PROFILE_MANAGER_2_ID_START);
      return false;
     }
    });
   }
  }

  // screenshot
  {
   pref = getPreferenceScreen().findPreference("SHARED_PREFS_SCREEN_SHOT");
   if (pref != null) {
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      startActivity(new Intent(SettingsActivity.this,ScreenShotActivity.class));
      return false;
     }
    });
   }
  }

  // about
  {
   pref = getPreferenceScreen().findPreference("SHARED_PREFS_ABOUT");
   if (pref != null) {
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      startActivity(new Intent(SettingsActivity.this,AboutActivity.class));
      return false;
     }
    });
   }
  }

  // randomize
  {
   pref = getPreferenceScreen().findPreference("SHARED_PREFS_RANDOMIZE");
   if (pref != null) {
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      startActivityForResult(new Intent(SettingsActivity.this,RandomizeActivity.class),INTENT_RANDOMIZE_ID_START);
      return false;
     }
    });
   }
  }

  // feedback
  {
   pref = getPreferenceScreen().findPreference("SHARED_PREFS_SLIDE_SHOW_FEEDBACK");
   if (pref != null) {
    // Built once and reused on every click; each click writes the same extras again before
    // starting the chooser.
    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     public boolean onPreferenceClick(Preference preference) {
      emailIntent.setType("plain/text");
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { "feedback@mail.example" });
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Photile Slide Show Feedback");
      startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
      return false;
     }
    });
   }
  }

  // upsell intents from entries that may be purchased
  {
   final Intent buyIntent =
       new Intent(SettingsActivity.this, BuyActivity.class);

   // Each of these keys, when present, opens the purchase screen under INTENT_BUY_ID_START; all
   // listeners share one Intent.
   final String[] prefKeys = {
     "SHARED_PREFS_BUY",
     "SHARED_PREFS_SHAPE_TYPE",
     "SHARED_PREFS_SCREEN_CROP_CURRENT",
     "SHARED_PREFS_SLIDE_PUZZLE",
     "SHARED_PREFS_SLIDE_PUZZLE_FREQUENCY",
   };

   for(String key : prefKeys) {
    // pref is reassigned each pass, but each listener is attached to the preference found in that
    // pass.
    pref = getPreferenceScreen().findPreference(key);
    if (pref != null) {
     pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
       startActivityForResult(buyIntent, INTENT_BUY_ID_START);
       return false;
      }
     });
    }
   }
  }

  final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

  // how to popup
  {
   // if their first time in here, explain how to get started!
   boolean dismissed = sp.getBoolean(PREFS_HOWTO_DISMISSED, false);
   if (!dismissed) {
    // Written before the dialog is shown, so the how-to appears once even if the user leaves
    // without pressing OK.
    sp.edit().putBoolean(PREFS_HOWTO_DISMISSED, true).commit();

    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
    builder.setTitle("How To Begin");
    builder.setMessage("First thing you'll want to do is pick a background picture from \"Picture\" settings.\n\nThen check out the \"Theme Manager\" for some samples of what you can do with Photile!");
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

  // widget reminder popup
  {
   // if they've started the activity a bunch of times, remind
   // them to install the widget.
   int remindCount = sp.getInt(PREFS_WIDGET_REMINDER, 0);
   // Trace: stored 5 becomes 6 and the dialog shows; on the next visit 6 becomes 7 with no dialog;
   // after that the check fails and nothing more is written.
   if (remindCount <= WIDGET_REMINDER_COUNT) {
    ++remindCount;

    sp.edit().putInt(PREFS_WIDGET_REMINDER, remindCount).commit();

    // Equality means the reminder shows on exactly one visit.
    if (remindCount == WIDGET_REMINDER_COUNT) {
     AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
     builder.setTitle("Widget Reminder");
     builder.setMessage("Seems like you've been in here a few times.  To speed things up,"
         + " you can add a Settings widget to your homescreen so you have quick access"
         + " to all these settings.\n\n"
         + "From your homescreen, press Menu > Add > Widget.");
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
  }
 }

 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  // Reset and theme manager close this screen only on RESULT_OK, export closes it on any result
  // code, and an image pick closes it only on RESULT_OK.
  if (requestCode == INTENT_RESET_DEFAULTS_ID_START && resultCode == RESULT_OK) {
   finish();
  } else if (requestCode == INTENT_PROFILE_MANAGER_2_ID_START && resultCode == RESULT_OK) {
   finish();
  } else if (requestCode == INTENT_EXPORT_ID_START) {
   finish();
  } else if (requestCode == ID_SCREEN_TILE_IMAGE && resultCode == RESULT_OK) {
   Uri currImageURI = data.getData();

   // A null path means the lookup failed; the user sees a toast, nothing is stored, and the screen
   // still finishes.
   String imagePath = getRealPathFromURI(currImageURI);
   if (imagePath != null) {

    final SharedPreferences.Editor medit = mPrefs.edit();
    // The key is the enum constant's name, so readers of this setting must use the same name.
    medit.putString(PhotileApp.LGPref.SHARED_PREFS_TILE_IMAGE.name(), imagePath);
    medit.commit();
   } else {
    Toast.makeText(this, "The image couldn't be loaded!", Toast.LENGTH_SHORT)
        .show();
   }

   finish();
  }
 }

 /**
  * Looks up the MediaStore DATA column for the URI and reads it from the first row. When the query
  * yields no cursor, it falls back to the URI's own path component. Any exception is printed and
  * null is returned.
  */
 public String getRealPathFromURI(Uri contentUri) {
  String result = null;

  try {
   String[] proj = { MediaStore.Images.Media.DATA };
   Cursor cursor = managedQuery(contentUri, proj, null, null, null);

   if (cursor != null) {
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    result = cursor.getString(column_index);
   } else {
    result = contentUri.getPath();
   }
  } catch (Exception e) {
   e.printStackTrace();
  }

  return result;
 }
}
