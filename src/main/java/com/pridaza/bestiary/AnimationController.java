/*
 * Steps one switch of the wallpaper from the animation at fromIndex to the one at toIndex. The
 * caller drives it by calling advance with the current time. State 0 either reuses the frames
 * already shown, when both entries list the same parts, or posts a LoadAnimationRunnable to the
 * worker queue. State 1 waits for the base time, releases the old frames and waits for the first
 * load. State 2 loads the remaining images one at a time, and above 2 the result goes to the
 * renderer. Worker tasks add runnables to pendingTasks, which advance runs on its own thread, and
 * report progress through doneCount.
 */
package com.pridaza.bestiary;

import com.pridaza.bestiary.anim.AnimCache;
import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.Cancelable;
import com.pridaza.bestiary.helpers.PackedAssets;
import com.pridaza.bestiary.helpers.WorkerThread;

import java.util.ArrayList;
import java.util.List;

final class AnimationController implements AnimationStep {
	final WallpaperRenderer renderer;
	/**
	 * Download handle of the load in progress. LoadAnimationRunnable sets it and clears it under
	 * lock, and advance cancels it once stopRequested is set.
	 */
	Cancelable				pendingLoad;
	Object					lock;
	boolean					stopRequested;
	WorkerThread			taskQueue;

	GlRenderer				view;
	/**
	 * State 1 releases the old frames after time. State 2 steps after threshold, which equals time
	 * when there is no target or the target has one image.
	 */
	long					time;
	long					threshold;

	int						fromIndex;
	int						toIndex;

	/**
	 * Set once the old frames are released in state 1, so the release runs a single time.
	 */
	private boolean			stepped;

	/**
	 * Number of target images whose load doneCount must report before state 2 moves on. It starts
	 * at 1 and grows by one per posted AnimLoadTask.
	 */
	int						targetStep;
	private final int		unset;
	/**
	 * Starts equal to the sentinel held in unset, so the first advance reads the view's count
	 * once.
	 */
	int						frameCount;
	/**
	 * Values 0 to 2 are handled in advance's switch; any value above 2 means finished.
	 */
	int						state;
	int						doneCount;

	private boolean			loaded;

	/**
	 * Runnables queued by worker threads, run and cleared by the next advance while it holds this
	 * list as lock.
	 */
	final List				pendingTasks;

	boolean					running;
	/**
	 * PackedAssets gathered for the target. They are passed to the renderer when the switch ends
	 * and cleared either way.
	 */
	final List				pendingFrames;

	public AnimationController(final WallpaperRenderer renderer, final WorkerThread queue, final GlRenderer glView, final int fromIdx, final int toIdx,
			final long baseTime, final long readyAt) {
		loaded = false;
		stepped = false;
		stopRequested = false;
		pendingLoad = null;
		lock = new Object();
		this.renderer = renderer;
		unset = -111111;
		frameCount = -111111;
		state = 0;
		doneCount = 0;
		targetStep = 1;
		running = true;
		taskQueue = queue;
		fromIndex = fromIdx;
		toIndex = toIdx;
		time = baseTime;
		threshold = readyAt;
		// No target, or a one-image target, has no later images to wait for, so the step threshold
		// falls back to the base time.
		if (toIndex == -1) {
			threshold = time;
		}
		else {
			if (renderer.animStore.getImages(toIndex).length == 1) {
				threshold = time;
			}
		}
		view = glView;
		if (toIndex == -1) {
			glView.onPauseChanged(true);
		}
		pendingTasks = new ArrayList();
		pendingFrames = new ArrayList();
	}

	private void sendInitialEvent() {
		renderer.sendCommand(101.0f, 0.0f);
	}

	// Disables handing the finished animation over to the renderer
	void clearRunning() {
		running = false;
	}

	/**
	 * Queues a SendEventRunnable so the renderer gets its command on the thread running advance,
	 * not the loader's thread.
	 */
	static void prepareLoad(final AnimationController controller) {
		synchronized (controller.pendingTasks) {
			controller.pendingTasks.add(new SendEventRunnable(controller));
		}
	}

	@Override
	public final void stop() {
		// Only flags are set here; the pending download is cancelled on the next advance.
		stopRequested = true;
		running = false;
	}

	@Override
	public final void setTarget(final int idx) {
		toIndex = idx;
		if (toIndex == -1) {
			view.onPauseChanged(true);
			threshold = time;
		}
		else {
			if (renderer.animStore.getImages(toIndex).length == 1) {
				threshold = time;
			}
		}
	}

	@Override
	public final boolean advance(final long baseTime) {
		boolean result = false;
		// Worker results are applied first, so the rest of this call sees them.
		synchronized (pendingTasks) {
			if (pendingTasks.size() > 0) {
				for (int i = 0; i < pendingTasks.size(); ++i) {
					((Runnable) pendingTasks.get(i)).run();
				}
				pendingTasks.clear();
			}
		}
		if (stopRequested) {
			synchronized (lock) {
				if (pendingLoad != null) {
					pendingLoad.cancel();
					pendingLoad = null;
				}
			}
		}
		// Read on the first call only; the count minus two is how many layer-1 releases state 1
		// performs.
		if (frameCount == unset) {
			frameCount = view.getFrameCount() - 2;
		}

		// Shown frames can be retagged instead of reloaded only when both entries list equal
		// images, scripts, extras and packs in the same order. A null array, a length mismatch or
		// a null extra on either side rules this out.
		if ((state == 0) && (fromIndex != -1) && (toIndex != -1)) {

			final AnimCache animStore = renderer.animStore;
			final String[] fromImages = animStore.getImages(fromIndex);
			final String[] fromScripts = animStore.getScripts(fromIndex);
			final String[] fromExtras = animStore.getExtras(fromIndex);
			final String[] fromPacks = animStore.getPacks(fromIndex);
			final String[] toImages = animStore.getImages(toIndex);
			final String[] toScripts = animStore.getScripts(toIndex);
			final String[] toExtras = animStore.getExtras(toIndex);
			final String[] toPacks = animStore.getPacks(toIndex);
			boolean samePartLists = false;
			if ((fromImages != null) && (toImages != null) && (fromScripts != null) && (toScripts != null) && (fromExtras != null) && (toExtras != null) && (fromPacks != null) && (toPacks != null)) {
				if (fromImages.length != toImages.length) {
					samePartLists = false;
				}
				else {
					if (fromScripts.length != toScripts.length) {
						samePartLists = false;
					}
					else {
						if (fromExtras.length != toExtras.length) {
							samePartLists = false;
						}
						else {
							if (fromPacks.length != toPacks.length) {
								samePartLists = false;
							}
							else {
								boolean matches = true;
								for (int j = 0; j < fromImages.length; ++j) {
									if (!fromImages[j].equals(toImages[j])) {
										matches = false;
										break;
									}
								}
								if (matches) {
									for (int j = 0; j < fromScripts.length; ++j) {
										if (!fromScripts[j].equals(toScripts[j])) {
											matches = false;
											break;
										}
									}
									if (matches) {
										for (int j = 0; j < fromExtras.length; ++j) {
											if ((fromExtras[j] == null) || (toExtras[j] == null) || (!fromExtras[j].equals(toExtras[j]))) {
												matches = false;
												break;
											}
										}
										if (matches) {
											for (int j = 0; j < fromPacks.length; ++j) {
												if (!fromPacks[j].equals(toPacks[j])) {
													matches = false;
													break;
												}
											}
											if (matches) {
												samePartLists = true;
											}
											else {
												samePartLists = false;
											}
										}
										else {
											samePartLists = false;
										}
									}
									else {
										samePartLists = false;
									}
								}
								else {
									samePartLists = false;
								}
							}
						}
					}
				}
			}
			else {
				samePartLists = false;
			}
			// Reuse also needs view frames 1 to imageCount to exist and to have been started for
			// fromIndex. For a two-image target, frames 1 and 2 are checked.
			if (samePartLists) {
				final int imageCount = renderer.animStore.getImages(toIndex).length;
				boolean allFromOldIndex = true;
				for (int i = 0; i < imageCount; ++i) {
					boolean fromOldIndex = true;
					final int frameIndex = i + 1;
					final AnimationPlayer frame = view.getFrame(frameIndex);
					if (frame == null) {
						fromOldIndex = false;
					}
					if (fromOldIndex) {
						if (frame.startState != fromIndex) {
							fromOldIndex = false;
						}
					}
					if (!fromOldIndex) {
						allFromOldIndex = false;
						break;
					}
				}
				if (allFromOldIndex) {
					String userSettings = renderer.animStore.getSavedValue(toIndex);
					if (userSettings == null) {
						// A missing saved value is sent as the text NULL.
						userSettings = "NULL";
					}
					renderer.sendStringCommand(userSettings, 606.0f, toIndex);
					for (int j = 0; j < imageCount; ++j) {
						final int frameIndex = j + 1;
						final AnimationPlayer frame = view.getFrame(frameIndex);
						frame.startState = toIndex;
					}
					renderer.currentIndex = toIndex;
					// The switch has no case 3, so the finishing block below runs in this same
					// call.
					state = 3;
				}
			}
		}
		switch (state) {
		case 0: {
			if (toIndex == -1) {
				// With no target there is nothing to load, so doneCount is raised to the 1 that
				// state 1 waits for.
				++doneCount;
				view.onPauseChanged(true);
				renderer.currentIndex = -1;
			}
			else {

				taskQueue.post(new LoadAnimationRunnable(this));
			}
			state++;
			break;
		}
		case 1: {
			// Once the base time has passed or a stop is asked, the old frames are released once.
			// A switch from no animation to one also unpauses the view.
			if (((baseTime > time) || (stopRequested == true)) && !stepped) {

				stepped = true;
				for (int j = 0; j < frameCount; ++j) {
					view.getLayer(1).release();
				}
				if ((fromIndex == -1) && (toIndex != -1)) {
					view.onPauseChanged(false);
				}
				frameCount = 0;
			}
			// The load chain sets doneCount to 1, including when it gives up on a stop. A stop
			// skips state 2 and goes straight to the finish.
			if ((stepped) && (doneCount == 1)) {
				if (stopRequested != true) {
					state++;
				}
				else {
					state += 2;
				}
			}
			return false;
		}
		case 2: {
			if ((stopRequested == true) && (doneCount == targetStep)) {
				state++;
				return false;
			}
			// Images are loaded in turn. With three images, targetStep goes 1, 2, 3 as doneCount
			// catches up, and the switch finishes only when targetStep equals the image count.
			if (((baseTime > threshold) || (stopRequested == true)) && (doneCount == targetStep)) {
				if (toIndex != -1) {
					final String[] images = renderer.animStore.getImages(toIndex);
					if (targetStep < images.length) {
						++targetStep;
						taskQueue.post(new AnimLoadTask(this, images));
						// State stays 2, so the finishing block below is skipped for now.
						break;
					}
					sendInitialEvent();
				}
				state++;
				// Returning false leaves the finish to the next call.
				return false;
			}
			break;
		}
		}
		if (state > 2) {
			// Every call from here on sends the initial event again and returns true.
			sendInitialEvent();
			result = true;
			if (stopRequested != true) {
				int frameLen = 0;
				byte[][] cachedAnim = null;
				String[] frameNames = null;
				// Nothing is handed over after clearRunning or stop, or when there is no target.
				if ((running) && (toIndex >= 0)) {
					final String serializedAnim = renderer.animStore.serialize(toIndex);

					if (pendingFrames.size() > 0) {
						frameLen = pendingFrames.size();
						cachedAnim = new byte[frameLen][];
						frameNames = new String[frameLen];
						for (int i = 0; i < frameLen; ++i) {
							final PackedAssets pack = (PackedAssets) pendingFrames.get(i);
							cachedAnim[i] = pack.getCache();
							frameNames[i] = pack.getUrl();
						}
						pendingFrames.clear();
					}
					WallpaperRenderer.setUserData(renderer, toIndex, serializedAnim, cachedAnim, frameNames);
					loaded = true;
				}
			}
			else {
				// After a stop the gathered packs are dropped.
				pendingFrames.clear();
			}
		}
		return result;
	}
}
