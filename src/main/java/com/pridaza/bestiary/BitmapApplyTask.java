/*
 * Last stage of the per-step load chain, reaching the AnimationController through
 * owner.owner.owner. It hands the decoded bitmap and player to the controller's view through
 * onFrame, then recycles the bitmap and advances doneCount. A set stopRequested makes it release
 * the player, recycle the bitmap and mark the run finished instead.
 */
package com.pridaza.bestiary;

import android.graphics.Bitmap;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.PackedAssets;

final class BitmapApplyTask implements Runnable {
    private final AnimationPlayer anim;
    private final Bitmap bitmap;
    private final String[] frames;
    private final String path;
    private final PackedAssets source;
    private final boolean queueWhenReady;
    final BitmapDecodeTask owner;

    BitmapApplyTask(BitmapDecodeTask owner, AnimationPlayer anim, Bitmap bitmap, 
            String[] frames, String path, PackedAssets source, boolean queueWhenReady) {
        this.owner = owner;
        this.anim = anim;
        this.bitmap = bitmap;
        this.frames = frames;
        this.path = path;
        this.source = source;
        this.queueWhenReady = queueWhenReady;
    }

    @Override
    public final void run() {
                    if(owner.owner.owner.stopRequested) {
                        this.anim.release();
                        this.bitmap.recycle();
                        owner.owner.owner.doneCount = owner.owner.owner.targetStep = this.frames.length;
                    } else {
                        // Steps are numbered from 1 here (doneCount + 1). The bitmap is recycled
                        // as soon as onFrame returns, so onFrame has to finish with its pixels
                        // before returning.
                        owner.owner.owner.view.onFrame(owner.owner.owner.doneCount + 1, this.anim, this.path, this.bitmap, this.source);
                        this.bitmap.recycle();
                        owner.owner.owner.doneCount++;
                        // queueWhenReady carries AnimLoadTask's load result: a good load queues
                        // the source in pendingFrames once it is remote-ready and leaves the run
                        // going, while a fallback load calls clearRunning.
                        if(this.queueWhenReady) {
                            if(this.source.isRemoteReady()) {
                                owner.owner.owner.pendingFrames.add(this.source);
                            }
                        } else {
                            owner.owner.owner.clearRunning();
                        }
                    }
    }
}
