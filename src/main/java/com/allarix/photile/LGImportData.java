/*
 * Decodes a shared settings string inside the constructor. The text after the export prefix is
 * parsed as a base-32 integer and turned into bytes. One cursor then walks a version byte, pref
 * entries whose value width follows LGPref.type, and optional icon entries. Callers read success,
 * prefList, iconList and getDisplayString() afterwards. On failure success stays false, and the
 * lists may keep entries decoded before it.
 */
package com.allarix.photile;

import com.allarix.photile.PhotileApp.LGIcon;
import com.allarix.photile.PhotileApp.LGPref;

import java.math.BigInteger;
import java.util.ArrayList;

public class LGImportData {

    /**
     * Signed first byte of the data; stays -1 if decoding fails before that byte is read.
     */
    public int mImportVersion = -1;
    public byte[] data = null;
    public String dataString = null;
    public String dataPrefs = null;
    public String dataIcons = null;
    public String[] dataPrefsParts = null;
    public String displayString = null;
    public boolean success = false;
    ArrayList<LGPrefObj> prefList = new ArrayList<LGPrefObj>();
    ArrayList<LGIcon> iconList = new ArrayList<LGIcon>();

    //turn start uri into data
    public LGImportData(String importUri, boolean isProInstalled, boolean isIconsInstalled, int importVersion) {
        try {
            // Only the text after ShareManager.exportPrefix's length is parsed, and the prefix
            // itself is not compared. A shorter string throws and ends in the generic failure.
            dataString = importUri.substring(ShareManager.exportPrefix.length());
            // Characters that are not base-32 digits throw NumberFormatException, which is caught
            // below as the generic failure.
            BigInteger bi = new BigInteger(dataString, 32);
            data = bi.toByteArray();
            displayString = "";

            if (data != null) {
                LGPref[] prefValues = LGPref.values();
                LGIcon[] iconValues = LGIcon.values();
                int numPrefs = prefValues.length;
                int numIcons = iconValues.length;
                int index = 0;
                boolean allImported = true;

                mImportVersion = data[index++];

                done: while (true) {
                    // Running out of bytes ends the import the same way as the final marker, so
                    // data without a terminator still succeeds.
                    if (index == data.length) break;

                    // Bytes are signed, so an index byte of 0x80 or more reads negative. Unless it
                    // equals a marker, it throws on the array lookup below.
                    int prefIndex = data[index++];

                    if (prefIndex == ShareManager.ENCODE_ID_FINAL) break;
                    // This test runs before the icon test, so the icon marker is only reachable if
                    // it is below numPrefs or negative. Returning here skips the generic message
                    // at the end, so this specific one is kept.
                    if (prefIndex >= numPrefs) {
                        displayString = "Failed to load settings (pref# overflow).";
                        return;
                    }

                    // Icon entries run to the end of the data and nothing returns to pref entries,
                    // so icons must come last in the stream.
                    if (prefIndex == ShareManager.ENCODE_ID_ICONS) { //icons

                        while (true) {
                            if (index == data.length) break done;
                            int iconIndex = data[index++];

                            if (iconIndex == ShareManager.ENCODE_ID_FINAL) break done;
                            if (iconIndex >= numIcons) {
                                displayString = "Failed to load settings (icon# overflow).";
                                return;
                            }

                            LGIcon icon = iconValues[iconIndex];

                            if (isIconsInstalled) {
                                iconList.add(icon);

                            } else {
                                displayString += "* ";
                                allImported = false;
                            }

                            displayString += icon.name;

                            if (!isIconsInstalled) {
                                displayString += " (Holiday Themes required)";
                            }

                            displayString += "\n";
                        }

                    } else {
                        //everything but icons
                        LGPref pref = prefValues[prefIndex];
                        int err = PREF_ADD_RESULT_SUCCESS;
                        String prefStr = "";

                        // If both checks fire, the holiday code overwrites the pro one.
                        if (pref.pro && !isProInstalled) {
                            err = PREF_ADD_RESULT_PRO;
                        }

                        if (pref.holiday && !isIconsInstalled) {
                            err = PREF_ADD_RESULT_HOLIDAY;
                        }

                        // Value bytes are still consumed below when addVal is false, which keeps
                        // the cursor aligned with the next entry.
                        boolean addVal = (err == PREF_ADD_RESULT_SUCCESS);
                        int d;

                        // PREF_TYPE_STRING has no case, so such an entry reads no value byte,
                        // shows an empty value, and the next byte is taken as a pref index. A
                        // value byte past the end throws and yields the generic failure.
                        switch (pref.type) {
                        case PhotileApp.PREF_TYPE_STRING_COLOR:
                            String colorStr = "#"
                                    + ShareManager.byteToHex(data[index++])
                                    + ShareManager.byteToHex(data[index++])
                                    + ShareManager.byteToHex(data[index++]);

                            prefStr = colorStr;

                            if (addVal) addStringColorPref(prefList, pref, colorStr);
                            break;
                        case PhotileApp.PREF_TYPE_INT:
                            d = data[index++];
                            // Ints are read as unsigned: byte 0xFA reads as -6 and becomes 250.
                            // For Tile Size (40..200) that gives a range error and the line "*
                            // Tile Size: 250 (out of range)".
                            if (d < 0) d += 256;
                            if (addVal) err = addIntPref(prefList, pref, d);
                            prefStr += d;
                            break;
                        case PhotileApp.PREF_TYPE_STRING_LIST:
                            // List values keep the signed byte, so 0xFF is -1 and fails any range
                            // starting at 0.
                            d = data[index++];
                            if (addVal) err = addStringListPref(prefList, pref, d);
                            prefStr += d;
                            break;
                        case PhotileApp.PREF_TYPE_BOOL:
                            d = data[index++];
                            prefStr += ((d == 1) ? "On" : "Off");
                            if (addVal) addBoolPref(prefList, pref, d);
                        }

                        if (err != PREF_ADD_RESULT_SUCCESS) {
                            displayString += "* ";
                            allImported = false;
                        }
                        displayString += pref.name + ": " + prefStr;
                        if (err != PREF_ADD_RESULT_SUCCESS) {
                            switch (err) {
                            case PREF_ADD_RESULT_RANGE: displayString += " (out of range"; break;
                            case PREF_ADD_RESULT_PRO: displayString += " (Pro version required"; break;
                            case PREF_ADD_RESULT_HOLIDAY: displayString += " (Holiday Themes required"; break;
                            }
                            displayString += ")";
                        }
                        displayString += "\n";

                    }
                }

                displayString += "\nDefault values for unspecified settings.";
                if (!allImported) displayString += "\n* Some settings were ignored.";
                success = true;
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Replaces any partial summary with the generic message; the early overflow returns never
        // reach this line.
        if (!success)  displayString = "Failed to load settings.";
    }

    /**
     * Outcome codes shared by the pro/holiday checks and the add helpers; the display switch maps
     * each non-success code to its reason.
     */
    private static final int
        PREF_ADD_RESULT_SUCCESS = 0,
        PREF_ADD_RESULT_RANGE = 1,
        PREF_ADD_RESULT_PRO = 2,
        PREF_ADD_RESULT_HOLIDAY = 3;

    private void addBoolPref(ArrayList<LGPrefObj> list, LGPref e, int val) {
        list.add(new LGPrefObj(e, 0, "", (val == 1)));
    }

    private void addStringColorPref(ArrayList<LGPrefObj> list, LGPref e, String val) {
        list.add(new LGPrefObj(e, 0, val, false));
    }

    private int addStringListPref(ArrayList<LGPrefObj> list, LGPref e, int val) {
        int result = PREF_ADD_RESULT_SUCCESS;
        // Inclusive range check; an out-of-range value is reported in the summary but not added to
        // the list.
        if (val < e.min || val > e.max) {
            result = PREF_ADD_RESULT_RANGE;
        } else {
            // The list index is stored as decimal text, e.g. 3 becomes "3".
            list.add(new LGPrefObj(e, 0, val + "", false));
        }
        return result;
    }

    private int addIntPref(ArrayList<LGPrefObj> list, LGPref e, int val) {
        int result = PREF_ADD_RESULT_SUCCESS;
        if (val < e.min || val > e.max) {
            result = PREF_ADD_RESULT_RANGE;
        } else {
            list.add(new LGPrefObj(e, val, "", false));
        }
        return result;
    }

    /**
     * Never null after construction, because every constructor path assigns either a summary or a
     * failure message.
     */
    public String getDisplayString() {
        return displayString;
    }
}
