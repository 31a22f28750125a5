package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // the play mode preference, whose summary is set in onResume
    private ListPreference modePreference;

    /**
     * Retrieves the default {@link PlayMode} used by the app.
     *
     * @param context
     *            the current Context
     * @return the stored play mode, {@link PlayMode#STREAM} if none is stored
     */
    public static PlayMode getDefaultPlayMode(final Context context)
    {
        PlayMode playMode = PlayMode.STREAM;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            // The key must match the ListPreference key in podcast_prefs, and the stored value
            // must be a PlayMode name, or valueOf throws.
            playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return playMode;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.podcast_prefs);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setDisplayOptions(actionBar, true, false);
            ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
        }

        this.modePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // show the currently selected entry
        this.modePreference.setSummary(this.modePreference.getEntry().toString());

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences != null)
        {
            // Registered on resume so summaries follow changes made while the screen is shown.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistered on pause, as registered on resume.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // Keys not on this screen give null, and the instanceof test then skips them.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference)
        {
            final ListPreference listPref = (ListPreference) pref;
            // getEntry() gives the label shown to the user, not the stored value.
            pref.setSummary(listPref.getEntry()); // display the current selected item
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
	}
}
