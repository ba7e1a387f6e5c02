package com.pridaza.bestiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the app in Robolectric, its host here, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		CybMain first = Robolectric.buildActivity(CybMain.class, launch).setup().get();
		System.out.println("first launch: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		System.out.println("first launch: opens " + shadowOf(app).getNextStartedActivity().getAction()
				+ (first.isFinishing() ? ", then finishes" : ""));
	}
}
