package com.pridaza.bestiary;

/**
 * Lifecycle and input callbacks for an animation surface; saveShownWallpaper returns whether a
 * wallpaper was saved.
 */
public interface AnimListener {

 void stop();

 void setLive(boolean live);

 void setOffsets(float xOffset, float yOffset, float xStep, float yStep);

 void queueTouchEvent(int action, int pointer, float x, float y);

 boolean saveShownWallpaper(long time, boolean updateSettings);

 void onSurfaceLost();

 void pause();

 void resume();

 int getSurfaceWidth();

 int getSurfaceHeight();

 void destroy();
}
