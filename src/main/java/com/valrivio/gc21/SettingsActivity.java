/*
 * Shows the preference screen built from R.xml.preferences; the values it stores land in the
 * default shared preferences, where gc21 reads them.
 */
package com.valrivio.gc21;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * Settings screen: the values the app reads from the default shared preferences.
 */

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
