/*
 * First worker step of loading the target animation. It builds the asset bundle for the target's
 * first pack, waiting when a download starts, creates an AnimationPlayer and posts a
 * DecodeBitmapRunnable for the first image. If the download fails or the player is not ready, it
 * switches to a built-in bundle with the lua.lua script. That bundle depends on whether the target
 * has one image or more, and the load is then marked as failed. Every stop check sets doneCount to
 * 1 so the controller can finish.
 */
package com.pridaza.bestiary;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.PackedAssets;

final class LoadAnimationRunnable implements Runnable {
	final AnimationController	animationController;

	LoadAnimationRunnable(final AnimationController controller) {
		super();
		this.animationController = controller;
	}

	@Override
	public final void run() {
		if (animationController.stopRequested == true) {
			animationController.doneCount = 1;
			return;
		}
		boolean loadSuccess = true;
		String anim = animationController.renderer.animStore.getImages(animationController.toIndex)[0];
		String script = animationController.renderer.animStore.getScripts(animationController.toIndex)[0];
		String extra = animationController.renderer.animStore.getExtras(animationController.toIndex)[0];
		final String packName = animationController.renderer.animStore.getPacks(animationController.toIndex)[0];

		final String userSettings = animationController.renderer.animStore.getSavedValue(animationController.toIndex);
		final int urlIndex = animationController.renderer.animStore.findUrlIndex(packName);
		PackedAssets bundle = WallpaperRenderer.createResourceSet(animationController.renderer, packName, urlIndex);
		// While the download runs, a renderer event is queued and the controller can cancel the
		// download through pendingLoad.
		if (bundle.isHttpStarted() == true) {
			AnimationController.prepareLoad(animationController);
			animationController.pendingLoad = bundle.getHttpHandle();
			if (bundle.awaitDownload() != true) {
				loadSuccess = false;
				String fallbackId;
				// A one-image target shows the download error set; a multi-image target loads the
				// plain background.
				if (animationController.renderer.animStore.getImages(animationController.toIndex).length == 1) {
					fallbackId = "downloaderror";
					anim = "iceicefr.png";
					extra = "set_base_error";
				}
				else {
					fallbackId = "bg_anim";
					anim = "iceicebg.png";
					extra = null;
				}
				bundle = WallpaperRenderer.createResourceSet(animationController.renderer, fallbackId, -1);
				script = "lua.lua";
			}
			// Cleared under the lock that advance holds while cancelling.
			synchronized (animationController.lock) {
				animationController.pendingLoad = null;
			}
		}
		if (animationController.stopRequested) {
			animationController.doneCount = 1;
			return;
		}
		AnimationPlayer player = new AnimationPlayer(bundle, script, extra, userSettings, animationController.renderer.sceneBuffer, animationController.renderer.scriptBuffer, 
				animationController.renderer.renderBuffer, animationController.renderer.httpClient, animationController.toIndex,
				animationController.renderer.targetFps, animationController.renderer.isLive);
		if (!player.ready) {
			String defaultBundleId;
			String fallbackExtra;
			if (animationController.renderer.animStore.getImages(animationController.toIndex).length == 1) {
				defaultBundleId = "downloaderror";
				fallbackExtra = "set_base_error2";
				anim = "iceicefr.png";
			}
			else {
				defaultBundleId = "bg_anim";
				fallbackExtra = null;
				anim = "iceicebg.png";
			}
			bundle = WallpaperRenderer.createResourceSet(animationController.renderer, defaultBundleId, -1);
			player = new AnimationPlayer(bundle, "lua.lua", fallbackExtra, userSettings, animationController.renderer.sceneBuffer, animationController.renderer.scriptBuffer, 
					animationController.renderer.renderBuffer, animationController.renderer.httpClient, animationController.toIndex,
					animationController.renderer.targetFps, animationController.renderer.isLive);
			loadSuccess = false;
		}
		// The renderer's current index moves to the target even when a fallback was loaded.
		animationController.renderer.currentIndex = animationController.toIndex;
		if (animationController.stopRequested) {
			animationController.doneCount = 1;
			player.release();
			return;
		}
		// loadSuccess tells the next step whether the target's own assets were used.
		animationController.taskQueue.post(new DecodeBitmapRunnable(this, player, bundle, anim, loadSuccess));
	}
}
