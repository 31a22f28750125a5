/*
 * Checks under Robolectric that the podcast settings screen's play-mode list starts on streaming.
 * It also checks that setting the list's value to DOWNLOAD's name updates the shown summary and
 * what getDefaultPlayMode reads back.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
	@Test
	public void choosingAPlayModeChangesTheSummaryAndTheDefault()
	{
		final PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		final ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// The stored value is the enum constant's name, which getDefaultPlayMode must map back to
		// the constant.
		mode.setValue(PlayMode.DOWNLOAD.name());

		assertEquals("Download, then play", mode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
	}
}
