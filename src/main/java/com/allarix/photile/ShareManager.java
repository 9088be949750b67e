/*
 * Turns a theme's stored preferences into a compact share string and sends it through one of four
 * channels chosen in a dialog. showShareChoices passes the picked index to shareTheme, which
 * builds the export from a named profile's preference file or the default preferences. It then
 * sends the result as text, as a QR image URL, to the screenshot screen, or to the clipboard. The
 * export packs the app version, each non-default preference as ordinal-plus-value bytes, and the
 * selected icon ordinals between marker bytes. Those bytes are rendered as a base-32 number after
 * a fixed prefix.
 */
package com.allarix.photile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.math.BigInteger;

public class ShareManager {
 public static final int SHARE_VERSION = 16;

 public static final String SHARE_THEME_UNNAMED = "Unnamed";
 public static final String SHARE_SUBJECT = "Share Light Grid Theme";
 public static final String SHARE_SUBJECT_TITLE_FORMAT = " (%s)";
 public static final String SHARE_SS_THEME_NAME = "SHARE_SS_THEME_NAME";

 /**
  * Order must match the case numbers in shareTheme: 0 text share, 1 QR code, 2 screenshot, 3
  * clipboard.
  */
 static final CharSequence[] shareStrings = {
  "Email, SMS, Twitter, etc...",
  "QR barcode",
  "Share a screenshot",
  "Copy to clipboard"
 };

 /**
  * Uses the profile's name when the profile is non-null and named, otherwise the recent theme
  * title, appended only if non-empty; e.g. "Sunset" gives "Share Light Grid Theme (Sunset)".
  */
 public static String getShareThemeSubject(ColorProfile2 prof) {
  String subject = ShareManager.SHARE_SUBJECT;
  final String title = (prof != null && !prof.name.equals(""))
      ? prof.name
      : PhotileApp.getRecentThemeTitle();

  if (!title.equals("")) {
   subject += String.format(ShareManager.SHARE_SUBJECT_TITLE_FORMAT, title);
  }

  return subject;
 }

 public static void shareTheme(final Context context, final ColorProfile2 prof, int position) {
  String exportString = ShareManager.exportThemeFromProfile(context, prof);

  // see if the theme has a name and title the intent share
  final String subject = getShareThemeSubject(prof);
  final String chooserTitle  = "Share Theme";

  switch (position) {
  case 0: /* email, sms, etc */ {
   final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
   emailIntent.setType("text/plain");
   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, exportString);
   context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
  } break;

  case 1: /* qr barcode */ {
   // The export string is URL-encoded into the chart request's data parameter and opened in a
   // viewer as a 350x350 QR image.
   String urlChart = "http://chart.apis.google.com/chart?cht=qr&chs=350x350&chl=";
   String urlQR = urlChart + Uri.encode(exportString);
   Intent qrIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlQR));
   context.startActivity(qrIntent);

   final String info = "Long press to save or share!";
   Toast.makeText(context, info, Toast.LENGTH_LONG).show();
  } break;

  case 2: /* screenshot */ {
   Intent i = new Intent(context, ScreenShotActivity.class);
   if (prof != null) {
    // Only the profile's preference-file name is passed; with a null profile the extra is omitted.
    i.putExtra(SHARE_SS_THEME_NAME, prof.prefName);
   }
   context.startActivity(i);
  } break;

  case 3: /* clipboard */ {
   ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
   cm.setText(exportString);

   Toast.makeText(context, "Theme copied to clipboard:\n" + exportString, Toast.LENGTH_LONG).show();
  } break;

  default:
   break;
  }
 }

 /**
  * Prepended to every successful export string.
  */
 public static final String exportPrefix = "http://themes.example/";

 public static void showShareChoices(final Context c, final ColorProfile2 prof) {
  AlertDialog.Builder builder = new AlertDialog.Builder(c);
  builder.setTitle("Share Theme");
  builder.setItems(shareStrings, new DialogInterface.OnClickListener() {
   public void onClick(DialogInterface dialog, int item) {
    shareTheme(c, prof, item);
   }
  });

  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
   public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
   }
  });

  builder.setCancelable(true);
  AlertDialog alert = builder.create();
  alert.show();
 }

 public static final String DELIM_PREF = "_";
 public static final String DELIM_VAL = "~";
 public static final String DELIM_ICON = "*";
 /**
  * -2 separates the preference section from the icon section and -1 ends the data.
  */
 public static final byte ENCODE_ID_ICONS = -2;
 public static final byte ENCODE_ID_FINAL = -1;

 public static String exportThemeFromProfile(Context c, ColorProfile2 cp) {
  SharedPreferences prefs;

  if (cp != null) {
   prefs = c.getSharedPreferences(cp.prefName, Context.MODE_PRIVATE);
  } else {
   prefs = PreferenceManager.getDefaultSharedPreferences(c);
  }

  return exportThemeFromPrefs(c, prefs);
 }

 public static String exportThemeFromPrefs(Context c, SharedPreferences prefs) {
  // Returned unchanged when an exception is thrown below.
  String result = "Failed to export settings.";

  try {
   final PhotileApp.LGPref[] vals = PhotileApp.LGPref.values();
   final PhotileApp.LGIcon[] icvals = PhotileApp.LGIcon.values();
   int index = 0;
   // Scratch buffer; only the first index bytes are kept at the end.
   final byte[] data = new byte[500];
   String key;

   final int shareVersion = PhotileApp.getVersionCode(c);
   // The version must fit in one unsigned byte; values above 127 become negative bytes through the
   // cast.
   if (shareVersion < 0 || shareVersion > 255) {
    result = "Invalid version code!";
    return result;
   }
   //// NOTE: index increments here!
   data[index++] = (byte)shareVersion;

   for (PhotileApp.LGPref pref : vals) {
    key = pref.name();
    if (pref == PhotileApp.LGPref.SHARED_PREFS_FPS) {
     // don't export FPS
     continue;
    }

    // only do prefs that are set.
    if (false == prefs.contains(key)) {
     continue;
    }

    // each changed pref is written as its ordinal followed by its value
    switch (pref.type) {
    case PhotileApp.PREF_TYPE_INT:
    {
     int p = prefs.getInt(key, -1);
     // Only the low 8 bits are written, so 300 would be stored as 44.
     if (pref.defInt != p) {
      //// NOTE: index increments here and next line!
      data[index++] = (byte)pref.ordinal();
      data[index++] = (byte)p;
     }
    } break;

    case PhotileApp.PREF_TYPE_STRING_LIST:
    {
     // PREF_TYPE_STRING_LIST values are integers stored as strings. A non-numeric value throws
     // NumberFormatException.
     int p = Integer.parseInt(prefs.getString(key, ""));
     // The default is parsed the same way so the comparison is numeric.
     int def = Integer.parseInt(pref.defString);
     if (p != def) {
      //// NOTE: index increments here!
      data[index++] = (byte)pref.ordinal();
      data[index++] = (byte)p;
     }
    } break;

    case PhotileApp.PREF_TYPE_STRING_COLOR:
    {
     String p = prefs.getString(key, "");
     int plen = p.length();
     // Writes the ordinal plus three bytes from the last six hex digits, e.g. "#ff336699" gives
     // 0x33, 0x66, 0x99; the value is skipped when empty, starting with '-', or equal to the
     // default ignoring case.
     if ((0 != plen) && (p.charAt(0) != '-')
         && (!pref.defString.equalsIgnoreCase(p))) {
      /// NOTE: index increments here!
      byte[] pbytes = hexStringToByteArray(p.substring(plen-6,plen));
      data[index++] = (byte)pref.ordinal();
      for(int i=0; i<pbytes.length; ++i) {
       data[index++] = pbytes[i];
      }
     }
    } break;

    case PhotileApp.PREF_TYPE_BOOL:
    {
     boolean p = prefs.getBoolean(key, false);
     if (pref.defBool != p) {
      //// NOTE: index increments here!
      data[index++] = (byte)pref.ordinal();
      // A boolean is encoded as 1 or 0.
      data[index++] = (byte)(p ? 1 : 0);
     }
    } break;
    }
   }

   //// NOTE: index increments here!
   data[index++] = ENCODE_ID_ICONS;
   for (PhotileApp.LGIcon ic : icvals) {
    key = ic.name();

    // Each icon whose boolean preference is true adds its ordinal.
    if (prefs.getBoolean(key, false)) {
     //// NOTE: index increments here!
     data[index++] = (byte)ic.ordinal();
    }
   }

   //// NOTE: index increments here!
   data[index++] = ENCODE_ID_FINAL;

   byte[] usedBytes = new byte[index];
   System.arraycopy(data, 0, usedBytes, 0, index);
   // BigInteger reads the bytes as big-endian two's complement, so the version byte's high bit
   // sets the sign; toString(32) uses digits 0-9 and a-v, with '-' for negatives.
   BigInteger bi = new BigInteger(usedBytes);
   String exportString = bi.toString(32);
   
   result = exportPrefix + exportString;
   
  } catch (Exception e) {
   // The result keeps the failure text, which callers receive as the export string.
   Toast.makeText(c, "Whoops.", Toast.LENGTH_SHORT).show();
   e.printStackTrace();
  }
  
  return result;
 }
 
 public static String byteToHex(byte b) {
  char hexDigit[] = {
   '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
   };
  // Masking each nibble keeps negative bytes correct, e.g. (byte)0xA5 gives "a5".
  char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
  return new String(array);
}
 
 public static String charToHex(char c) {
     // Emits the high byte then the low byte, e.g. 'A' (0x0041) gives "0041".
     byte hi = (byte) (c >>> 8);
     byte lo = (byte) (c & 0xff);
     return byteToHex(hi) + byteToHex(lo);
}
 
 public static byte[] hexStringToByteArray(String s) {
     int len = s.length();
     byte[] data = new byte[len / 2];
     // Each pair of hex digits forms one byte, e.g. "336699" gives {0x33, 0x66, (byte)0x99}.
     for (int i = 0; i < len; i += 2) {
         data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                              + Character.digit(s.charAt(i+1), 16));
     }
     return data;
 }
}
