/*
 * Decodes one image from the packed assets on the worker queue. It then queues a FrameApplyTask on
 * the controller's pendingTasks for advance to run. A stop seen before or after decoding instead
 * releases the player, recycles any decoded bitmap and sets doneCount to 1.
 */
package com.pridaza.bestiary;

import android.graphics.Bitmap;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.BufferSlice;
import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.PackedAssets;

final class DecodeBitmapRunnable implements Runnable
{
    final LoadAnimationRunnable loader;
    private final AnimationPlayer anim;
    private final PackedAssets source;
    private final String path;
    /**
     * False when loading fell back to the error or background bundle; it is passed on to
     * FrameApplyTask.
     */
    private final boolean queueWhenReady;
    
    DecodeBitmapRunnable(final LoadAnimationRunnable loader, final AnimationPlayer anim, final PackedAssets source, final String path, final boolean queueWhenReady) {
        super();
        this.loader = loader;
        this.anim = anim;
        this.source = source;
        this.path = path;
        this.queueWhenReady = queueWhenReady;
    }
    
	@Override
    public final void run() {
        if (loader.animationController.stopRequested == true) {
        	loader.animationController.doneCount = 1;
            anim.release();
            return;
        }
        final BufferSlice sl = source.findFile(this.path);
        final Bitmap bmp = BuffHelper.decodeBitmap(sl.data, sl.offset, sl.length);
        // Checked again because the stop may have come while decoding.
        if (loader.animationController.stopRequested) {
            loader.animationController.doneCount = 1;
            bmp.recycle();
            anim.release();
            return;
        }
        synchronized (loader.animationController.pendingTasks) {
        	loader.animationController.pendingTasks.add(new FrameApplyTask(this, bmp, this.anim, this.path, this.source, this.queueWhenReady));
        }
    }
}
