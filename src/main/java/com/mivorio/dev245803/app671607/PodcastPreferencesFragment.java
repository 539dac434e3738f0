package com.mivorio.dev245803.app671607;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows play-mode options and updates list preferences when their stored values change while the
 * screen is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		// a_4 is still null before super.onCreate has run.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		final PreferenceScreen prefScreen = this.a_4.a(d_3, this.a_4.b);
		final android.support.v7.preference.c preferenceManager = this.a_4;
		final boolean result;
		// The screen is swapped only when it differs from the current one, and the old screen gets
		// l() first.
		if (prefScreen != preferenceManager.b) {
			if (preferenceManager.b != null) {
				preferenceManager.b.l();
			}
			preferenceManager.b = prefScreen;
			result = true;
		} else {
			result = false;
		}
		if (result && prefScreen != null) {
			b = true;
			// The hasMessages check keeps at most one message 1 queued.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		PreferenceScreen screen = this.a_4.b;
		// This is the key that PodcastPreferences.getDefaultPlayMode reads. The preference must be
		// a ListPreference, or the cast throws.
		playModePreference = (ListPreference) screen.b("DEFAULT_PLAY_MODE");
	}
	 
	@Override
	public void onResume() {
		super.onResume();
	
		playModePreference.a(
			(CharSequence) playModePreference.f().toString());
		
		SharedPreferences prefs = android.support.v7.preference.c.a(getActivity());
		if (prefs != null)
		{
			// Registered here and removed in onPause, so changes are handled only while resumed.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	 
	@Override
	public void onPause() {
		super.onPause();
	
		SharedPreferences prefs = android.support.v7.preference.c.a(getActivity());
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	 
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key with no matching ListPreference, including null, fails instanceof and is ignored.
		Preference pref = a(key);	 
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
