/*
 * Middle stage of the per-step load chain, run from the controller's taskQueue. It finds the
 * step's image in the source pack and decodes it to a Bitmap. Instead of running the
 * BitmapApplyTask that carries the bitmap, it adds that task to the controller's pendingTasks
 * list. stopRequested is checked before and after the decode; when it is set, the player is
 * released, the bitmap is recycled if one was decoded, and doneCount and targetStep are set to the
 * frame count.
 */
package com.pridaza.bestiary;

import android.graphics.Bitmap;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.BufferSlice;
import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.PackedAssets;

final class BitmapDecodeTask implements Runnable {
    private final AnimationPlayer anim;
    private final String[] frames;
    private final PackedAssets source;
    private final String path;
    private final boolean queueWhenReady;
    final AnimLoadTask owner;

    BitmapDecodeTask(AnimLoadTask owner, AnimationPlayer anim, String[] frames, 
            PackedAssets source, String path, boolean queueWhenReady) {
        this.owner = owner;
        this.anim = anim;
        this.frames = frames;
        this.source = source;
        this.path = path;
        this.queueWhenReady = queueWhenReady;
    }

    @Override
    public final void run() {
                    if(owner.owner.stopRequested) {
                        this.anim.release();
                        owner.owner.doneCount = owner.owner.targetStep = this.frames.length;
                    } else {
                        BufferSlice slice = this.source.findFile(this.path);
                        // The decode works on the slice's bytes in place, using offset and length
                        // within the pack's shared array.
                        Bitmap bitmap = BuffHelper.decodeBitmap(slice.data, slice.offset, slice.length);
                        if(owner.owner.stopRequested) {
                            this.anim.release();
                            bitmap.recycle();
                            owner.owner.doneCount = owner.owner.targetStep = this.frames.length;
                        } else {
                            // The add holds the list's own monitor, so code that reads or drains
                            // pendingTasks needs that same lock to see the task consistently.
                            synchronized(owner.owner.pendingTasks) {
                                owner.owner.pendingTasks.add(new BitmapApplyTask(this, this.anim, bitmap, this.frames, this.path, this.source, this.queueWhenReady));
                            }
                        }
                    }
    }
}
