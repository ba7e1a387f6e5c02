/*
 * Applies one decoded frame for a controller reached through owner.loader.animationController. It
 * hands the bitmap and player to the view's onFrame, recycles the bitmap and increments doneCount.
 * Unlike BitmapApplyTask, it numbers the frame from frameCount rather than doneCount. On a stop it
 * sets doneCount to 1 rather than to a frame count, then recycles the bitmap and releases the
 * player.
 */
package com.pridaza.bestiary;

import android.graphics.Bitmap;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.PackedAssets;

final class FrameApplyTask implements Runnable {
    private final Bitmap bitmap;
    private final AnimationPlayer anim;
    private final String assetPath;
    private final PackedAssets source;
    private final boolean queueWhenReady;
    final DecodeBitmapRunnable owner;

    FrameApplyTask(DecodeBitmapRunnable owner, Bitmap bitmap,
            AnimationPlayer anim, String assetPath,
            PackedAssets source, boolean queueWhenReady) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.anim = anim;
        this.assetPath = assetPath;
        this.source = source;
        this.queueWhenReady = queueWhenReady;
    }

    @Override
    public final void run() {
                    if(owner.loader.animationController.stopRequested) {
                        owner.loader.animationController.doneCount = 1;
                        this.bitmap.recycle();
                        this.anim.release();
                    } else {
                        // The frame number is frameCount + 1, e.g. frameCount 0 gives frame 1. The
                        // bitmap is recycled right after onFrame returns, so onFrame must be done
                        // with its pixels by then.
                        owner.loader.animationController.view.onFrame(1 + owner.loader.animationController.frameCount, 
                                this.anim, this.assetPath, this.bitmap, this.source);
                        this.bitmap.recycle();
                        owner.loader.animationController.doneCount++;
                        // When queueWhenReady is set, the frame is only queued and clearRunning is
                        // not called.
                        if(this.queueWhenReady) {
                            // A source whose remote part is not ready is dropped here, and the run
                            // still is not cleared.
                            if(this.source.isRemoteReady()) {
                                owner.loader.animationController.pendingFrames.add(this.source);
                            }
                        } else {
                            owner.loader.animationController.clearRunning();
                        }
                    }
    }
}
