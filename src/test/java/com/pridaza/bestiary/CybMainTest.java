package com.pridaza.bestiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CybMainTest {

	@Test
	public void firstLaunchOpensTheChooserOnce() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<CybMain> first = Robolectric.buildActivity(CybMain.class).setup();
		assertEquals(app.getString(R.string.runwallpaperlisttext), ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
		assertTrue(first.get().isFinishing());
		assertTrue(app.getSharedPreferences("ESRE", 0).getBoolean("CyMaStart", false));
	}
}
