package com.pridaza.bestiary;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: each engine draws a WallpaperRenderer, the stored or default wallpaper,
 * through a GLSurfaceView on the engine's own surface.
 */
public class CybWallpaper extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new CybEngine();
	}

	final class CybEngine extends Engine {
		WallpaperRenderer renderer;
		private EngineView glView;

		// A GLSurfaceView on the engine's surface rather than a window's.
		final class EngineView extends GLSurfaceView {
			EngineView() {
				super(CybWallpaper.this);
			}

			@Override
			public SurfaceHolder getHolder() {
				// GLSurfaceView adds its surface callback through getHolder, so returning the
				// engine's holder makes it draw onto the wallpaper's surface.
				return getSurfaceHolder();
			}

			void destroy() {
				// Never attached to a window, so its detach is called directly; in GLSurfaceView
				// that ends the GL thread.
				super.onDetachedFromWindow();
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			glView = new EngineView();
			// GLSurfaceView takes this only before setRenderer is called.
			glView.setEGLContextClientVersion(2);
			// onCreate runs on the main thread, so this Handler posts to it; the preview flag
			// comes from the engine.
			renderer = new WallpaperRenderer(CybWallpaper.this, new Handler(), false, isPreview(), null);
			glView.setRenderer(renderer);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				// Resume is the reverse of pause: the GL thread runs again before the renderer
				// resumes, and the renderer pauses before the GL thread stops.
				glView.onResume();
				renderer.resume();
			} else {
				renderer.pause();
				glView.onPause();
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			CybMain.forwardTouch(renderer, event);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			renderer.setOffsets(xOffset, yOffset, xOffsetStep, yOffsetStep);
		}

		// The surface is gone: its GL resources are dropped on the GL thread, as CybMain's onPause does.
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			glView.queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.onSurfaceLost();
				}
			});
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			glView.destroy();
			renderer.destroy();
		}
	}
}
