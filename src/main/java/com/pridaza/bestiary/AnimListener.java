package com.pridaza.bestiary;

/**
 * Lifecycle and input callbacks for an animation surface; onTouch returns whether the event was
 * handled.
 */
public interface AnimListener {

 void stop();

 void setPaused(boolean paused);

 void setRect(float left, float top, float right, float bottom);

 void setViewport(int width, int height, float scaleX, float scaleY);

 boolean onTouch(long time, boolean down);

 void start();

 void pause();

 void resume();

 int getSurfaceWidth();

 int getSurfaceHeight();

 void destroy();
}
