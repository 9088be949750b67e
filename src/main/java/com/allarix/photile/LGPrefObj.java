/*
 * Holds one imported setting: its LGPref plus a value in whichever of valInt, valString or valBool
 * fits that pref's type.
 */
package com.allarix.photile;

public class LGPrefObj {

    public PhotileApp.LGPref source;
    public int valInt;
    public String valString;
    public boolean valBool;

    LGPrefObj(PhotileApp.LGPref source, int valInt, String valString, boolean valBool) {
        this.source = source;
        this.valInt = valInt;
        this.valString = valString;
        this.valBool = valBool;
    }
}
