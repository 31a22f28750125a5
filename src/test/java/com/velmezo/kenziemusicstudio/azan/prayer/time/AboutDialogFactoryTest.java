/*
 * A Robolectric test that builds the about dialog on the test application, shows it, and checks
 * the exact title, version and build texts.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogFactoryTest
{
	@Test
	public void showsTheAppNameVersionAndBuild()
	{
		final AlertDialog dialog = AboutDialogFactory.createAboutDialog(RuntimeEnvironment.getApplication());
		// Shown first so the dialog's content views exist for findViewById.
		dialog.show();

		assertEquals("About Azan Prayer Time", ((ShadowAlertDialog) Shadows.shadowOf(dialog)).getTitle().toString());
		// These expected strings are fixed, so they must change with every version or build
		// number.
		assertEquals("Version 4.6.2", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
		assertEquals("Build 4.6.2/336", ((TextView) dialog.findViewById(R.id.build_version)).getText().toString());
	}
}
