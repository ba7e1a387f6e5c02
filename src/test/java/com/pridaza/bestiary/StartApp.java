/*
 * Runs the app's launch path under Robolectric and prints what each stage shows, for reading
 * rather than asserting. The same launch intent starts CybMain twice. For the first launch it
 * prints the toast, the action of the next activity started and whether CybMain finishes. The
 * second launch is the preview, whose renderer is shown for three frames and has its layers
 * printed, and the wallpaper engine's renderer follows.
 */
package com.pridaza.bestiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pridaza.bestiary.anim.AnimationPlayer;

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
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both launches use this one intent, the one the package manager gives for the app's
		// launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through its start-up, so the toast read next is the latest
		// one shown during that start-up.
		CybMain first = Robolectric.buildActivity(CybMain.class, launch).setup().get();
		System.out.println("first launch: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		System.out.println("first launch: opens " + shadowOf(app).getNextStartedActivity().getAction()
				+ (first.isFinishing() ? ", then finishes" : ""));
		CybMain preview = Robolectric.buildActivity(CybMain.class, launch).setup().get();
		System.out.println("second launch: toast \"" + ShadowToast.getTextOfLatestToast() + "\", the preview");
		Frames.show(preview.renderer, 3);
		print("preview", preview.renderer);
		CybWallpaper.CybEngine wallpaper = Frames.wallpaperEngine();
		Frames.show(wallpaper.renderer, 3);
		print("wallpaper", wallpaper.renderer);
	}

	// What each layer of the renderer showed in the last frame.
	static void print(String what, WallpaperRenderer renderer) {
		GlRenderer scene = renderer.scenes[0];
		for (int i = 0; i < scene.getFrameCount(); i++) {
			AnimationPlayer layer = scene.getFrame(i);
			// The shift binds tighter than the mask, so this is (flags >> 8) & 0x3F; for flags
			// 0x3F00 that gives 63, and any of those six bits set counts as drawn.
			System.out.println(what + " layer " + i + ": pack " + scene.atlasSources[i].basePath + ", image " + scene.textureNames[i]
					+ (layer.active && (layer.stateFlags[0] >> 8 & 0x3F) > 0 ? ", drawn by its script" : ", hidden"));
		}
	}
}
