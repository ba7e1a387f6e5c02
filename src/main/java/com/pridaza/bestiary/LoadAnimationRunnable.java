package com.pridaza.bestiary;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.PackedAssets;

/**
 * Worker-thread load of the first part of toIndex, falling back to built-in bundles on download or
 * parse failure.
 */
final class LoadAnimationRunnable implements Runnable {
	final AnimationController	animationController;

	LoadAnimationRunnable(final AnimationController controller) {
		super();
		this.animationController = controller;
	}

	@Override
	public final void run() {
		// Each stop check sets doneCount to 1 so state 1 can still finish.
		if (animationController.stopRequested == true) {
			animationController.doneCount = 1;
			return;
		}
		boolean loadSuccess = true;
		String anim = animationController.renderer.animStore.getAltTails(animationController.toIndex)[0];
		String script = animationController.renderer.animStore.getTails(animationController.toIndex)[0];
		String extra = animationController.renderer.animStore.getExtras(animationController.toIndex)[0];
		final String rURL = animationController.renderer.animStore.getHeads(animationController.toIndex)[0];

		final String nd = animationController.renderer.animStore.getSavedValue(animationController.toIndex);
		final int asIdx = animationController.renderer.animStore.findUrlIndex(rURL);
		PackedAssets bundle = WallpaperRenderer.createResourceSet(animationController.renderer, rURL, asIdx);
		if (bundle.isHttpStarted() == true) {
			AnimationController.prepareLoad(animationController);
			// Stored so stop can cancel it from advance; cleared under the same lock afterwards.
			animationController.pendingLoad = bundle.getHttpHandle();
			if (bundle.awaitDownload() != true) {
				loadSuccess = false;
				String fallbackId;
				// A single-part animation falls back to the error bundle; multi-part falls back to
				// the plain background.
				if (animationController.renderer.animStore.getAltTails(animationController.toIndex).length == 1) {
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
			synchronized (animationController.lock) {
				animationController.pendingLoad = null;
			}
		}
		if (animationController.stopRequested) {
			animationController.doneCount = 1;
			return;
		}
		AnimationPlayer sgi = new AnimationPlayer(bundle, script, extra, nd, animationController.renderer.sceneBuffer, animationController.renderer.scriptBuffer, 
				animationController.renderer.renderBuffer, animationController.renderer.httpClient, animationController.toIndex,
				animationController.renderer.targetFps, animationController.renderer.isLive);
		// A player that fails to become ready is replaced by the same fallback, reporting
		// loadSuccess false.
		if (!sgi.ready) {
			String defaultBundleId;
			String defaultH;
			if (animationController.renderer.animStore.getAltTails(animationController.toIndex).length == 1) {
				defaultBundleId = "downloaderror";
				defaultH = "set_base_error2";
				anim = "iceicefr.png";
			}
			else {
				defaultBundleId = "bg_anim";
				defaultH = null;
				anim = "iceicebg.png";
			}
			bundle = WallpaperRenderer.createResourceSet(animationController.renderer, defaultBundleId, -1);
			sgi = new AnimationPlayer(bundle, "lua.lua", defaultH, nd, animationController.renderer.sceneBuffer, animationController.renderer.scriptBuffer, 
					animationController.renderer.renderBuffer, animationController.renderer.httpClient, animationController.toIndex,
					animationController.renderer.targetFps, animationController.renderer.isLive);
			loadSuccess = false;
		}
		animationController.renderer.currentIndex = animationController.toIndex;
		if (animationController.stopRequested) {
			animationController.doneCount = 1;
			// The player is released here because nothing else will take it after a stop.
			sgi.release();
			return;
		}
		animationController.taskQueue.post(new DecodeBitmapRunnable(this, sgi, bundle, anim, loadSuccess));
	}
}
