/*
 * Builds the screen from R.xml.preferences; PreferenceActivity itself shows and saves the entries,
 * so no more code is needed here.
 */
package cz.peltetix.android.PFM5000;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. The values are kept in the default shared preferences, where the other screens
 * read them under the same keys.
 */
public class PreferenceAct extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
