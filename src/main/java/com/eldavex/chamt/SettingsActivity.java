package com.eldavex.chamt;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The "play with MX Player" switch, kept under prf_MX in the default preferences.
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each switch change is written to the default preferences right away; nothing else saves
        // it.
        addPreferencesFromResource(R.xml.settings);
    }
}
