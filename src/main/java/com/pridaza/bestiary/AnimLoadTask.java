/*
 * Loads one step of an animation sequence for an AnimationController. The controller's doneCount
 * is the step index, and that index picks the step's image name, script, pack and extra callback
 * from the renderer's animStore for the animation at toIndex. When the pack has to be downloaded,
 * the thread blocks until the download ends and exposes the HTTP handle in pendingLoad while it
 * waits. A failed download or a player that is not ready switches the step to assets from the
 * "downloaderror" pack. The built AnimationPlayer goes to a BitmapDecodeTask posted on the
 * controller's taskQueue. At each stage a set stopRequested ends the chain instead, setting
 * doneCount and targetStep to the frame count.
 */
package com.pridaza.bestiary;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.PackedAssets;

final class AnimLoadTask implements Runnable {
    /**
     * Image name per step; frames.length is also the value that doneCount and targetStep take when
     * the run is stopped.
     */
    private final String[] frames;
    final AnimationController owner;

    AnimLoadTask(AnimationController owner, String[] frames) {
        this.owner = owner;
        this.frames = frames;
    }

    @Override
    public final void run() {
                    if(owner.stopRequested) {
                        owner.doneCount = owner.targetStep = this.frames.length;
                    } else {
                        // doneCount picks the step, and the same index reads the parallel script,
                        // pack and extra arrays for the animation at toIndex; e.g. doneCount 2
                        // takes frames[2], getScripts(toIndex)[2], getPacks(toIndex)[2] and
                        // getExtras(toIndex)[2].
                        String file = this.frames[owner.doneCount];
                        String assetFile = owner.renderer.animStore.getScripts(owner.toIndex)[owner.doneCount];
                        String packName = owner.renderer.animStore.getPacks(owner.toIndex)[owner.doneCount];
                        String callback = owner.renderer.animStore.getExtras(owner.toIndex)[owner.doneCount];
                        String userSettings = owner.renderer.animStore.getSavedValue(owner.toIndex);
                        int urlIndex = owner.renderer.animStore.findUrlIndex(packName);
                        PackedAssets source = WallpaperRenderer.createResourceSet(owner.renderer, packName, urlIndex);
                    boolean loadOk = true;
                        if(source.isHttpStarted()) {
                            AnimationController.prepareLoad(owner);
                            // pendingLoad holds the download handle while this thread blocks in
                            // awaitDownload, and it is nulled under owner.lock once the wait ends,
                            // whether or not the download succeeded.
                            owner.pendingLoad = source.getHttpHandle();
                            loadOk = source.awaitDownload();
                            if(loadOk == false) {
                                file = "iceicefr.png";
                                assetFile = "lua.lua";
                                callback = "set_base_error";
                                source = WallpaperRenderer.createResourceSet(owner.renderer, "downloaderror", -1);
                            }

                            synchronized(owner.lock) {
                                owner.pendingLoad = null;
                            }
                        }

                        // stopRequested is checked again because it may have been set during the
                        // download wait.
                        if(owner.stopRequested) {
                            owner.doneCount = owner.targetStep = this.frames.length;
                        } else {
                            AnimationPlayer player = new AnimationPlayer(source, assetFile, callback, userSettings, owner.renderer.sceneBuffer, owner.renderer.scriptBuffer, owner.renderer.renderBuffer, owner.renderer.httpClient, owner.toIndex, owner.renderer.targetFps, owner.renderer.isLive);
                            if(!player.ready) {
                                source = WallpaperRenderer.createResourceSet(owner.renderer, "downloaderror", -1);
                                player = new AnimationPlayer(source, "lua.lua", "set_base_fish_error2", userSettings, owner.renderer.sceneBuffer, owner.renderer.scriptBuffer, owner.renderer.renderBuffer, owner.renderer.httpClient, owner.toIndex, owner.renderer.targetFps, owner.renderer.isLive);
                                // loadOk reaches BitmapDecodeTask as its queueWhenReady flag, so a
                                // fallback step ends with clearRunning instead of queueing its
                                // source in pendingFrames.
                                loadOk = false;
                                file = "iceicefr.png";
                            }

                            if(owner.stopRequested) {
                                player.release();
                                owner.doneCount = owner.targetStep = this.frames.length;
                            } else {
                                owner.taskQueue.post(new BitmapDecodeTask(this, player, this.frames, source, file, loadOk));
                            }
                        }
                    }
    }
}
