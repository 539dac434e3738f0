/*
 * Preference fragment that inflates the podcast preference XML and keeps list-preference summaries
 * showing the label of the selected value. The change listener is registered in onResume and
 * removed in onPause, so summaries update only while the fragment is visible. onResume also
 * refreshes the play-mode summary to pick up changes made while the fragment was paused.
 */
package com.mivorio.dev245803.app671607;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Called from super.onCreate, once the preference manager exists.
		addPreferencesFromResource(R.xml.podcast_preferences);

		PreferenceScreen screen = getPreferenceScreen();
		// Cached for onResume; the cast requires the XML to declare this key as a ListPreference,
		// otherwise it throws ClassCastException.
		playModePreference = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
	}
	 
	@Override
	public void onResume() {
		super.onResume();
	
		playModePreference.setSummary(
			(CharSequence) playModePreference.getEntry().toString());
		
		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	 
	@Override
	public void onPause() {
		super.onPause();
	
		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	 
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key with no preference on this screen gives null, which fails the instanceof test and
		// is ignored; so is any preference that is not a list.
		Preference pref = findPreference(key);	 
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
