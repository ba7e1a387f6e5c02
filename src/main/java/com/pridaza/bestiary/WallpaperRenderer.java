/*
 * Drives an animated wallpaper on a GLSurfaceView. It picks which stored wallpaper descriptor to
 * show, builds a GlRenderer whose layers each pair an AnimationPlayer with a PackedAssets pack,
 * and then steps and draws them once per frame. It talks to the players only through float arrays
 * it shares with them. sceneBuffer carries surface size, offsets, touch state and, from offset
 * 256, a queue of outgoing commands; scriptBuffer carries the commands the scripts write back;
 * renderBuffer is handed to Lua.PrepareBroadcast after each frame. Touch input and offsets are
 * queued by the caller and folded into sceneBuffer only inside onDrawFrame, while the wallpaper
 * choice is kept in SharedPreferences as three descriptor/nanotime pairs, read and written under
 * RenderGlobals.LOCK.
 */
package com.pridaza.bestiary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.WindowManager;

import com.pridaza.bestiary.anim.AnimCache;
import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.anim.Lua;
import com.pridaza.bestiary.helpers.BService;
import com.pridaza.bestiary.helpers.BufferSlice;
import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.Downloader;
import com.pridaza.bestiary.helpers.FileCache;
import com.pridaza.bestiary.helpers.LocalBroadcaster;
import com.pridaza.bestiary.helpers.PackedAssets;
import com.pridaza.bestiary.helpers.WorkerThread;

import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Fills two roles, GLSurfaceView.Renderer and AnimListener. The overridden listener methods only
 * set fields or queue data; the GL callbacks onSurfaceCreated, onSurfaceChanged and onDrawFrame
 * act on that state later. destroy nulls the shared arrays, the context and the preferences, so no
 * callback may reach this object after it.
 */
public final class WallpaperRenderer implements GLSurfaceView.Renderer, AnimListener {
   /**
    * Descriptor restored through animStore whenever no saved choice exists or a chosen wallpaper
    * cannot be loaded; in those cases it is also written into all three preference records with
    * the stamp 1.
    */
   private static final String DEFAULT_WALLPAPER = "342$lua.lua#lua.lua|bgtree#baseworm|iceicefr.png#iceicefr.png|set_tree_bg#set_base_worm_other_sett_temp|0";
   /**
    * Set by stop(). Being static, it is shared by every renderer instance in the process.
    */
   private static boolean sRenderPaused = false;
   /**
    * Guards the static BuffHelper wave and stam set-up in the constructor and freewaves in
    * destroy, so two renderers cannot build and free those buffers at the same time.
    */
   private static final Object sBuffLock = new Object();
   Context context;
   /**
    * Offsets passed to setOffsets wait here until the next drain of the event queue. An X of -1000
    * is the marker for nothing pending, and the drain puts it back after copying the values.
    */
   private float pendingOffsetX;
   private float pendingOffsetY;
   private float pendingOffsetStepX;
   private float pendingOffsetStepY;
   /**
    * Declared here but not read or written by any method in this class.
    */
   private int eventIndex;
   /**
    * Index of the animStore entry being shown, as returned by restore; -1 until one is restored.
    * Commands 601 and 602 do nothing while it is -1.
    */
   int currentIndex;
   private BroadcastReceiver dataReceiver;
   private BroadcastReceiver rereadReceiver;
   AssetManager assets;
   SharedPreferences prefs;
   private WorkerThread worker;
   Handler handler;
   /**
    * Both event counters count floats, not events, and only ever grow by 4. The slot used is the
    * counter modulo 1024; since 1024 is a multiple of 4, a 4-float record never wraps across the
    * end of the ring.
    */
   private volatile int eventWriteIdx;
   private volatile int eventReadIdx;
   String locale;
   /**
    * Shared with every AnimationPlayer. Slots 4-7 hold offsets (slot 4 is -1000 when none is new),
    * slots 8-16 and 17-25 hold touch state for pointers 0 and 1, and slots 26-31 hold the
    * surface-change flag, aspect ratio, 0.5, target fps, width and height. From offset 256 comes
    * the outgoing command queue, whose write position sits at slot 256.
    */
   float[] sceneBuffer;
   /**
    * Written back by the scripts. Slot 0 above zero means commands are waiting, and the records
    * start at slot 1.
    */
   float[] scriptBuffer;
   AnimCache animStore;
   GlRenderer[] scenes;
   float[] renderBuffer;
   private FileCache[] dataDirs;
   PackedAssets[] resourceSets;
   Downloader httpClient;
   /**
    * Queue of AnimationStep transitions built from commands 201 and 203. The code that adds to it
    * stops the head and then retargets or appends, so it never holds more than two. Each frame
    * advances only the head and removes it once advance reports it is done.
    */
   List timeline;
   /**
    * Copied from the FV7 preference. When false, targetFps is 140, the stam grid is 24 instead of
    * 48, the live simulation step is 55 ms instead of 33 ms, and non-live renderers run the
    * slow-frame check in onDrawFrame.
    */
   private boolean fvEnabled;
   boolean isLive;
   boolean isSettings;
   boolean hasLayerInfo;
   public final float defaultScale;
   public float targetFps;
   private int pendingSelect;
   int drawCount;
   float touchX;
   float touchY;
   long lastGalaNanos;
   private final long startNanos;
   private long startTime;
   private long elapsedNanos;
   long lastFpsNanos;
   int fpsSampleCount;
   boolean isStopped;
   boolean isVisible;
   boolean needsLayerInit;
   boolean needsViewportReset;
   int surfaceWidth;
   int surfaceHeight;
   int frameCount;
   long frameTimeMs;
   int idleFrames;
   long lastFrameNanos;
   private boolean isTouchDown;
   /**
    * Nanotime of the last down event for pointers 0 and 1, used to fill the held-for seconds on
    * later move and up events.
    */
   private final long[] lastEventNanos;
   boolean needsRefresh;
   long lastTickNanos;
   long nextStepNanos;
   double avgDelta;
   /**
    * Ring of 1024 floats holding 256 touch events of 4 floats each: action, pointer, x and y in
    * pixels.
    */
   private final float[] eventQueue;
   private int peakQueue;
   /**
    * Draw requests produced by script commands 0, 1 and 2, 9 floats each, consumed and emptied by
    * the next visible frame.
    */
   float[] drawQueue;
   private int drawQueueLen;
   private String pendingCommand;
   boolean pendingReset;
   /**
    * Simulation parameters. Slots 1-5 feed runstamstep and slots 6-9 feed each scene's update;
    * resetTuning restores slots 1-9, and command 401 can overwrite any slot below 100.
    */
   private final float[] tuning;
   int userId;
   String userToken;
   String[] userKeys;
   byte[][] userValues;
   /**
    * Guards userId, userToken, userKeys and userValues as a group. setUserData writes all four
    * under it, and readers copy all four out under it before using them, so they never mix fields
    * from two different calls.
    */
   final Object userLock;
   /**
    * Size of the outgoing command area in sceneBuffer; records start after HEADER_OFFSET.
    */
   private final int QUEUE_CAPACITY;
   private final int HEADER_OFFSET;
   private IntBuffer pixelBuffer = null;
   int[] textureIds = null;
   int[] frameBuffers = null;
   int pendingIndex;
   int layerCount;
   float speedFactor;
   int statFrames;
   int statEvents;

   /**
    * Uses the context's own AssetManager for every pack built by this renderer.
    */
   public WallpaperRenderer(Context context, Handler handler, boolean isLive, boolean isSettings, String command) {
      this(context.getAssets(), context, handler, isLive, isSettings, command);
   }

   /**
    * Reads the display size and preferences, sets up the native BuffHelper buffers and the shared
    * float arrays, then builds the scenes. A live renderer gets one fixed menu-and-background
    * scene. Other renderers pick a saved wallpaper descriptor and load its layers, falling back to
    * DEFAULT_WALLPAPER if loading stops for a download.
    */
   private WallpaperRenderer(AssetManager assets, Context context, Handler handler, boolean isLive, boolean isSettings, String command) {
      this.defaultScale = 0.5F;
      this.targetFps = 120.0F;
      this.pendingSelect = -1;
      this.QUEUE_CAPACITY = 32768;
      this.HEADER_OFFSET = 256;
      this.needsRefresh = false;
      this.dataReceiver = null;
      this.rereadReceiver = null;
      this.pendingCommand = null;
      this.pendingReset = false;
      this.fvEnabled = true;
      this.idleFrames = 0;
      this.lastFrameNanos = 0L;
      this.lastGalaNanos = 0L;
      this.surfaceWidth = 480;
      this.surfaceHeight = 800;
      this.isVisible = false;
      this.needsLayerInit = false;
      this.needsViewportReset = false;
      this.isStopped = true;
      this.frameCount = 0;
      this.fpsSampleCount = 0;
      this.drawCount = 0;
      this.lastFpsNanos = 0L;
      this.pendingIndex = -1;
      this.frameTimeMs = 0L;
      this.isLive = false;
      this.isSettings = true;
      this.layerCount = 0;
      this.speedFactor = 4.2F;
      this.pendingOffsetX = -1000.0F;
      this.pendingOffsetY = 0.0F;
      this.pendingOffsetStepX = 0.0F;
      this.pendingOffsetStepY = 0.0F;
      this.hasLayerInfo = false;
      this.lastEventNanos = new long[2];
      this.isTouchDown = false;
      this.eventIndex = 0;
      this.currentIndex = -1;
      this.lastTickNanos = 0L;
      this.nextStepNanos = 0L;
      this.avgDelta = 0.03D;
      this.statFrames = 0;
      this.statEvents = 0;
      this.drawQueue = new float[1024];
      this.drawQueueLen = 0;
      this.startTime = 0L;
      this.elapsedNanos = 0L;
      this.eventWriteIdx = 0;
      this.eventReadIdx = 0;
      this.eventQueue = new float[1024];
      this.peakQueue = 0;
      this.userId = -1;
      this.userToken = null;
      this.userKeys = null;
      this.userValues = null;
      this.userLock = new Object();
      this.renderBuffer = new float[65540];
      this.renderBuffer[0] = 0.0F;
      this.renderBuffer[1] = 0.0F;
      this.pendingCommand = command;
      this.startNanos = System.nanoTime();
      this.isLive = isLive;
      this.isSettings = isSettings;
      this.context = context;
      this.assets = assets;
      ((WindowManager)this.context.getSystemService("window")).getDefaultDisplay().getRotation();
      // Starting surface size, taken from the display; onSurfaceChanged replaces it with the real
      // surface size.
      int width = ((WindowManager)this.context.getSystemService("window")).getDefaultDisplay().getWidth();
      int height = ((WindowManager)this.context.getSystemService("window")).getDefaultDisplay().getHeight();
      this.surfaceWidth = width;
      this.surfaceHeight = height;
      // Opens the preference file in private mode (0); all wallpaper records and the NS, E and F
      // strings used by scripts live in it.
      SharedPreferences preferences = this.prefs = context.getSharedPreferences("ESRE", 0);
      boolean fv;
      synchronized(RenderGlobals.LOCK) {
         int freq = this.prefs.getInt("FREQ", -1);
         fv = this.prefs.getBoolean("FV7", true);
         // Passes the stored FREQ value and the FV7 flag to Lua before any player exists, under
         // the same lock that guards other preference access.
         Lua.setUUID(freq, fv, false);
      }

      this.fvEnabled = fv;
      // Landscape raises the target to 240 fps, but a cleared FV7 then overrides it to 140. For
      // example, a 1920x1080 display with FV7 false ends at 140.
      if (width > height) {
         this.targetFps = 240.0F;
      }

      if (!this.fvEnabled) {
         this.targetFps = 140.0F;
      }

      // The live renderer reads from two data directories, while the other mode reads only from
      // the main wallpaper directory that the selection logic below fills.
      if (this.isLive) {
         this.dataDirs = new FileCache[2];
         this.dataDirs[0] = new FileCache("FAVDIR", this.context, true);
         this.dataDirs[1] = new FileCache("INTDIR", this.context, true);
      } else {
         this.dataDirs = new FileCache[1];
         this.dataDirs[0] = new FileCache("SH_MAIN_WALLPAPER_DIR", this.context);
      }

      // The content server's address is the "URL" setting; the shipped one is this.
      this.httpClient = new Downloader(context, this.prefs.getString("URL", "http://www.wallpaper-studio.example"));
      this.locale = context.getResources().getConfiguration().locale.getLanguage();
      if (this.locale == null || this.locale == "") {
         this.locale = "en";
      }

      this.tuning = new float[100];
      this.resetTuning();
      // These two shared packs are handed to the later PackedAssets built by this renderer, and
      // destroy resets them.
      this.resourceSets = new PackedAssets[2];
      this.resourceSets[0] = new PackedAssets(null, this.assets, this.httpClient, "inc", null, this.locale, null, true, -1);
      this.resourceSets[1] = new PackedAssets(null, this.assets, this.httpClient, "settings", null, this.locale, null, true, -1);
      this.worker = new WorkerThread();
      this.timeline = new ArrayList();
      this.handler = handler;
      // Header slots 26-31 are filled before any player sees the buffer. For example, a 1080x1920
      // surface gives an aspect of 0.5625 in slot 27, and slot 26 starts at -1000, meaning no
      // surface change yet.
      this.sceneBuffer = new float[32800];
      this.sceneBuffer[26] = -1000.0F;
      this.sceneBuffer[27] = (float)this.surfaceWidth / this.surfaceHeight;
      this.sceneBuffer[28] = 0.5F;
      this.sceneBuffer[29] = this.targetFps;
      this.sceneBuffer[30] = this.surfaceWidth;
      this.sceneBuffer[31] = this.surfaceHeight;
      // Slot 0 at zero means no script commands are waiting, so the first frame runs none.
      this.scriptBuffer = new float[32768];
      this.scriptBuffer[0] = 0.0F;
      this.scriptBuffer[1] = 0.0F;
      synchronized(sBuffLock) {
         // BuffHelper keeps this state statically, which is why it is built under sBuffLock. The
         // stam grid is 48 by 48 with FV7 on and 24 by 24 with it off.
         BuffHelper.initwaves(32, 48);
         int stamSize = 48;
         if (!fv) {
            stamSize = 24;
         }

         BuffHelper.initstam(stamSize, stamSize, fv);
      }

      // The cache shares the preference file and the worker thread with this renderer; restore and
      // the saved-value lookups below depend on it.
      this.animStore = new AnimCache(preferences, this.worker);
      IntentFilter rereadFilter = new IntentFilter();
      rereadFilter.addAction("pridaza.intent.action.wallpaper.data.needreread");
      // Every renderer listens for the reread broadcast; destroy unregisters it.
      this.rereadReceiver = new RereadReceiver(this);
      LocalBroadcaster.getInstance(this.context).registerReceiver(this.rereadReceiver, rereadFilter);
      if (this.isLive) {
         PackedAssets menuAssets = new PackedAssets(this.context, this.assets, this.httpClient, "menu", this.resourceSets, this.locale, this.dataDirs, true, -1);
         String[] images = new String[]{"iceicebg.png", "iceicefr_en.png"};
         PackedAssets bgAssets = this.makeResourceSet("bg_anim", -1);
         // Both players write into the same three shared arrays, and the background player is
         // listed first both in the player array and in the pack array.
         AnimationPlayer menuPlayer = new AnimationPlayer(menuAssets, "lua.lua", null, null, this.sceneBuffer, this.scriptBuffer, this.renderBuffer, this.httpClient, -1, this.targetFps, this.isLive);
         AnimationPlayer bgPlayer = new AnimationPlayer(bgAssets, "lua.lua", null, null, this.sceneBuffer, this.scriptBuffer, this.renderBuffer, this.httpClient, -1, this.targetFps, this.isLive);
         this.scenes = new GlRenderer[]{new AnimationRenderer(images, new AnimationPlayer[]{bgPlayer, menuPlayer}, new PackedAssets[]{bgAssets, menuAssets}, this.targetFps)};
      } else {
         if (!this.isLive) {
            // Only a non-live renderer listens for data-updated broadcasts.
            IntentFilter dataFilter = new IntentFilter();
            dataFilter.addAction("pridaza.intent.action.wallpaper.data.updated");
            this.dataReceiver = new DataUpdatedReceiver(this);
            LocalBroadcaster.getInstance(context).registerReceiver(this.dataReceiver, dataFilter);
         }

         boolean useSavedSettings = false;
         String wallpaper;
         // Chooses among the settings, main and last-viewed records by their stored nanotimes. The
         // defaults -1, -2 and -3 differ, so absent keys never compare equal. With no settings
         // record (-2), the last-viewed wallpaper is used if it has a stamp, and otherwise the
         // default. Whichever record is adopted is written into all three by saveWallpaperState,
         // so the next run finds the stamps equal.
         synchronized(RenderGlobals.LOCK) {
            long mainTime = this.readLongPref("SH_MAIN_WALLPAPER_NANOTIME", -1L);
            long settTime = this.readLongPref("SH_SETT_WALLPAPER_NANOTIME", -2L);
            long lastViewedTime = this.readLongPref("SH_LAST_VIEWED_NANOTIME", -3L);
            FileCache mainDir = new FileCache("SH_MAIN_WALLPAPER_DIR", this.context);
            FileCache lastViewedDir = new FileCache("SH_LAST_VIEWED_DIR", this.context);
            if (settTime == -2L) {
               if (lastViewedTime > -1L) {
                  wallpaper = this.readStringPref("SH_LAST_VIEWED", DEFAULT_WALLPAPER);
                  this.saveWallpaperState(lastViewedTime, wallpaper);
                  mainDir.clear();
                  mainDir.copyFrom(lastViewedDir);
               } else {
                  this.saveWallpaperState(1L, DEFAULT_WALLPAPER);
                  mainDir.clear();
                  lastViewedDir.clear();
                  wallpaper = DEFAULT_WALLPAPER;
               }
            } else if (mainTime != settTime) {
               // A settings choice wins only if it was stamped less than 15 s ago. For example,
               // settTime 4e9 ns behind nanoTime gives 4.0 and adopts it, while 20.0 falls back to
               // the main wallpaper. The above-zero test rejects stamps ahead of the current
               // clock.
               double sinceSett = (System.nanoTime() - settTime) / 1.0E9D;
               if (sinceSett > 0.0D && sinceSett < 15.0D) {
                  wallpaper = this.readStringPref("SH_SETT_WALLPAPER", DEFAULT_WALLPAPER);
                  this.saveWallpaperState(settTime, wallpaper);
                  mainDir.clear();
                  // The main data directory is emptied and refilled with the last-viewed files, so
                  // the adopted wallpaper finds its downloaded files there.
                  mainDir.copyFrom(lastViewedDir);
               } else {
                  wallpaper = this.readStringPref("SH_MAIN_WALLPAPER", DEFAULT_WALLPAPER);
                  this.saveWallpaperState(mainTime, wallpaper);
                  lastViewedDir.clear();
                  // Only when the main wallpaper is kept does loadScenes reuse the user settings
                  // saved for it.
                  useSavedSettings = true;
               }
            } else {
               // With matching main and settings stamps, a last-viewed wallpaper taken over only
               // if it was stamped under 5 s ago; equal last-viewed and settings stamps mean
               // nothing newer was viewed.
               double sinceLastViewed = (System.nanoTime() - lastViewedTime) / 1.0E9D;
               if (lastViewedTime == settTime) {
                  wallpaper = this.readStringPref("SH_MAIN_WALLPAPER", DEFAULT_WALLPAPER);
                  lastViewedDir.clear();
                  useSavedSettings = true;
               } else if (sinceLastViewed > 0.0D && sinceLastViewed < 5.0D) {
                  wallpaper = this.readStringPref("SH_LAST_VIEWED", DEFAULT_WALLPAPER);
                  this.saveWallpaperState(lastViewedTime, wallpaper);
                  mainDir.clear();
                  mainDir.copyFrom(lastViewedDir);
               } else {
                  wallpaper = this.readStringPref("SH_MAIN_WALLPAPER", DEFAULT_WALLPAPER);
                  this.saveWallpaperState(mainTime, wallpaper);
                  lastViewedDir.clear();
                  useSavedSettings = true;
               }
            }
         }

         // Empty placeholder renderer; loadScenes fills its layers through onFrame.
         this.scenes = new GlRenderer[]{new AnimationRenderer(null, null, null, this.targetFps)};
         // restore maps the descriptor to an animStore index, which every later lookup in
         // loadScenes uses.
         this.currentIndex = this.animStore.restore(wallpaper);
         // A false result means a pack started a download and the scene is incomplete. The
         // fallback resets all three records and both directories, then loads the default with
         // fresh settings.
         if (!this.loadScenes(useSavedSettings)) {
            // fall back to the built-in wallpaper
            synchronized(RenderGlobals.LOCK) {
               FileCache mainDir = new FileCache("SH_MAIN_WALLPAPER_DIR", this.context);
               FileCache lastViewedDir = new FileCache("SH_LAST_VIEWED_DIR", this.context);
               this.saveWallpaperState(1L, DEFAULT_WALLPAPER);
               mainDir.clear();
               lastViewedDir.clear();
               this.currentIndex = this.animStore.restore(DEFAULT_WALLPAPER);
               this.loadScenes(false);
            }
         }
      }

   }

   private long readLongPref(String key, long defaultValue) {
      return this.prefs.getLong(key, defaultValue);
   }

   /**
    * Lets code elsewhere in the package build a pack with this renderer's asset manager, client,
    * shared sets, locale and data dirs.
    */
   static PackedAssets createResourceSet(WallpaperRenderer renderer, String name, int index) {
      return renderer.makeResourceSet(name, index);
   }

   /**
    * Each pack built here gets both shared resource sets and the renderer's data directories, and
    * passes true in the same argument as the two shared sets.
    */
   private PackedAssets makeResourceSet(String name, int index) {
      return new PackedAssets(null, this.assets, this.httpClient, name, this.resourceSets, this.locale, this.dataDirs, true, index);
   }

   private String readStringPref(String key, String defaultValue) {
      return this.prefs.getString(key, defaultValue);
   }

   // Drains queued touch events (4 floats each) into the scene buffer.
   private void processEventQueue(long now) {
      // Drains every queued event in one call. Only this GL-thread method advances eventReadIdx,
      // and it moves it before reading the slot.
      while(true) {
         int readIdx = this.eventReadIdx;
         int slot;
         if (readIdx < this.eventWriteIdx) {
            this.eventReadIdx += 4;
            slot = readIdx % 1024;
         } else {
            slot = -1;
         }

         // Once the queue is empty, pending offsets are copied into slots 4-7 and cleared. Without
         // any, slot 4 is set to -1000, so the scripts see new offsets on exactly one frame.
         if (slot == -1) {
            if (this.pendingOffsetX != -1000.0F) {
               this.sceneBuffer[4] = this.pendingOffsetX;
               this.sceneBuffer[5] = this.pendingOffsetY;
               this.sceneBuffer[6] = this.pendingOffsetStepX;
               this.sceneBuffer[7] = this.pendingOffsetStepY;
               this.pendingOffsetX = -1000.0F;
            } else {
               this.sceneBuffer[4] = -1000.0F;
            }

            return;
         }

         int action = (int)this.eventQueue[slot];
         int pointer = (int)this.eventQueue[slot + 1];
         // Converts pixels to the -1..1 range with y pointing up. On a 480x800 surface, x 240 maps
         // to 0, x 480 maps to 1, and y 0 maps to 1.
         float x = this.eventQueue[slot + 2] * 2.0F / this.surfaceWidth - 1.0F;
         float y = 1.0F - this.eventQueue[slot + 3] * 2.0F / this.surfaceHeight;
         // Each of the two tracked pointers owns 9 slots: pointer 0 uses 8-16 and pointer 1 uses
         // 17-25. Events for higher pointers are read and dropped.
         int base = pointer * 9 + 8;
         if (pointer < 2) {
            switch(action) {
            // Down: state 1, start and current position set to the touch point, and held time 0;
            // the time is kept for later move and up events.
            case 0:
               this.sceneBuffer[base] = 1.0F;
               this.sceneBuffer[base + 1] = 0.0F;
               this.sceneBuffer[base + 2] = x;
               this.sceneBuffer[base + 3] = y;
               this.sceneBuffer[base + 4] = x;
               this.sceneBuffer[base + 5] = y;
               this.sceneBuffer[base + 8] = 0.0F;
               this.lastEventNanos[pointer] = now;
               break;
            // Up: state -1, current and end position set, and slot 8 of the block holds the
            // seconds since the down event.
            case 1:
               this.sceneBuffer[base] = -1.0F;
               this.sceneBuffer[base + 1] = 0.0F;
               this.sceneBuffer[base + 4] = x;
               this.sceneBuffer[base + 5] = y;
               this.sceneBuffer[base + 6] = x;
               this.sceneBuffer[base + 7] = y;
               this.sceneBuffer[base + 8] = (float)((now - this.lastEventNanos[pointer]) / 1.0E9D);
               break;
            // Move adds 2 to the state. A fresh down (1) stays odd until a frame ends, and
            // onDrawFrame then makes it even, so odd marks a down that no frame has finished yet.
            case 2:
               this.sceneBuffer[base] += 2.0F;
               this.sceneBuffer[base + 4] = x;
               this.sceneBuffer[base + 5] = y;
               this.sceneBuffer[base + 6] = x;
               this.sceneBuffer[base + 7] = y;
               this.sceneBuffer[base + 8] = (float)((now - this.lastEventNanos[pointer]) / 1.0E9D);
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Writes one stamp and one descriptor into the settings, main and last-viewed records together,
    * so the next selection sees equal stamps and keeps the main wallpaper. commit writes
    * synchronously, and callers hold RenderGlobals.LOCK.
    */
   private void saveWallpaperState(long time, String wallpaper) {
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putLong("SH_SETT_WALLPAPER_NANOTIME", time);
      editor.putLong("SH_MAIN_WALLPAPER_NANOTIME", time);
      editor.putLong("SH_LAST_VIEWED_NANOTIME", time);
      editor.putString("SH_SETT_WALLPAPER", wallpaper);
      editor.putString("SH_MAIN_WALLPAPER", wallpaper);
      editor.putString("SH_LAST_VIEWED", wallpaper);
      editor.commit();
   }

   /**
    * Stores all four user fields together under userLock. The arrays are kept by reference, and
    * keys must be at least as long as values, because they are indexed in step.
    */
   static void setUserData(WallpaperRenderer renderer, int userId, String userToken, byte[][] userValues, String[] userKeys) {
      synchronized(renderer.userLock) {
         renderer.userId = userId;
         renderer.userToken = userToken;
         renderer.userKeys = userKeys;
         renderer.userValues = userValues;
      }
   }

   private void savePrefPair(String longKey, long value, String stringKey, String stringValue) {
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putLong(longKey, value);
      editor.putString(stringKey, stringValue);
      editor.commit();
   }

   /**
    * Returns false and writes nothing when no user is set (id -1). Otherwise it stores data under
    * NS plus the slot and returns true, whether or not storage is mounted. With storage mounted,
    * it writes each user file into the favourites directory, then deletes every file there whose
    * name is missing from the names parsed out of data.
    */
   private boolean syncUserFiles(int slot, String data) {
      String storageState = Environment.getExternalStorageState();
      int id;
      byte[][] values;
      String[] keys;
      synchronized(this.userLock) {
         id = this.userId;
         values = this.userValues;
         keys = this.userKeys;
      }

      boolean synced;
      if (id == -1) {
         synced = false;
      } else {
         synchronized(RenderGlobals.LOCK) {
            this.writePrefString("NS" + slot, data);
            // The literal matches Environment.MEDIA_MOUNTED; with any other state only the
            // preference string is saved.
            if ("mounted".equals(storageState)) {
               FileCache favorites = new FileCache("FAVDIR", this.context, true);
               if (values != null) {
                  for(int idx = 0; idx < values.length; ++idx) {
                     favorites.writeFile(keys[idx], values[idx]);
                  }
               }

               List names = AnimCache.parseFileNames(data);
               String[] files = favorites.list();

               // For each stored file, scans the whole name list; a file is kept only on an exact
               // name match.
               for(int idx = 0; idx < files.length; ++idx) {
                  Iterator iterator = names.iterator();
                  boolean found;
                  while(true) {
                     if (!iterator.hasNext()) {
                        found = false;
                        break;
                     }

                     if (((String)iterator.next()).equals(files[idx])) {
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     favorites.deleteFile(files[idx]);
                  }
               }
            }

            synced = true;
         }
      }

      return synced;
   }

   // Executes the commands the scripts wrote into the script buffer: each entry is
   // [length, target, command, args...].
   private void runScriptCommands(long now) {
      // Records are read until a zero length; positions advance by length plus 1, because the
      // length counts the target, the command and its arguments but not itself. For example, a
      // record at 1 with length 4 is followed by the next at 6.
      if (this.scriptBuffer[0] > 0.0F) {
         int length;
         for(int pos = 1; this.scriptBuffer[pos] > 0.0F; pos = length + 1 + pos) {
            length = (int)this.scriptBuffer[pos];
            int target = (int)this.scriptBuffer[pos + 1];
            int base = pos + 2;
            int command = (int)this.scriptBuffer[base];
            switch(command) {
            // Commands 0 and 1 queue a draw record laid out as x, y, x2, y2, dx, dy, type,
            // strength, extra, which is the order onDrawFrame reads back.
            case 0:
            case 1: {
               float x = this.scriptBuffer[base + 1];
               float y = this.scriptBuffer[base + 2];
               float dx = this.scriptBuffer[base + 3];
               float dy = this.scriptBuffer[base + 4];
               float x2 = this.scriptBuffer[base + 5];
               float y2 = this.scriptBuffer[base + 6];
               float strength = this.scriptBuffer[base + 7];
               float extra = this.scriptBuffer[base + 8];
               // Below 1015 a whole 9-float record still fits in 1024 (1014 + 9 = 1023); beyond
               // that the request is dropped.
               if (this.drawQueueLen < 1015) {
                  this.drawQueue[this.drawQueueLen] = x;
                  this.drawQueue[this.drawQueueLen + 1] = y;
                  this.drawQueue[this.drawQueueLen + 2] = x2;
                  this.drawQueue[this.drawQueueLen + 3] = y2;
                  this.drawQueue[this.drawQueueLen + 4] = dx;
                  this.drawQueue[this.drawQueueLen + 5] = dy;
                  this.drawQueue[this.drawQueueLen + 6] = command;
                  this.drawQueue[this.drawQueueLen + 7] = strength;
                  this.drawQueue[this.drawQueueLen + 8] = extra;
                  this.drawQueueLen += 9;
               }
               break;
            }
            // Command 2 takes four values and zeroes the rest; onDrawFrame passes those four to
            // the tree diff.
            case 2:
               if (this.drawQueueLen < 1015) {
                  float a = this.scriptBuffer[base + 1];
                  float b = this.scriptBuffer[base + 2];
                  float c = this.scriptBuffer[base + 3];
                  float d = this.scriptBuffer[base + 4];
                  this.drawQueue[this.drawQueueLen] = a;
                  this.drawQueue[this.drawQueueLen + 1] = b;
                  this.drawQueue[this.drawQueueLen + 2] = c;
                  this.drawQueue[this.drawQueueLen + 3] = d;
                  this.drawQueue[this.drawQueueLen + 4] = 0.0F;
                  this.drawQueue[this.drawQueueLen + 5] = 0.0F;
                  this.drawQueue[this.drawQueueLen + 6] = command;
                  this.drawQueue[this.drawQueueLen + 7] = 0.0F;
                  this.drawQueue[this.drawQueueLen + 8] = 0.0F;
                  this.drawQueueLen += 9;
               }
               break;
            // Command 201 schedules a switch from one index to another, starting and ending the
            // given seconds after now. If two steps are already queued, the running one is stopped
            // and the waiting one is retargeted instead of a third being added.
            case 201: {
               int from = (int)this.scriptBuffer[base + 1];
               int to = (int)this.scriptBuffer[base + 2];
               long startDelay = (long)(this.scriptBuffer[base + 3] * 1.0E9D);
               long endDelay = (long)(1.0E9D * this.scriptBuffer[base + 4]);
               if (this.timeline.size() == 2) {
                  ((AnimationStep)this.timeline.get(0)).stop();
                  ((AnimationStep)this.timeline.get(1)).setTarget(to);
                  break;
               }

               // A single queued step is stopped before the new controller is appended, so the new
               // one runs next.
               if (this.scenes != null) {
                  AnimationController controller = new AnimationController(this, this.worker, this.scenes[0], from, to, now + startDelay, now + endDelay);
                  if (this.timeline.size() == 1) {
                     ((AnimationStep)this.timeline.get(0)).stop();
                  }

                  this.timeline.add(controller);
               }
               break;
            }
            // Command 203 works like 201 with target -1 and a single delay used as both start and
            // end time; it needs scenes to exist even for the retargeting path.
            case 203: {
               int from = (int)this.scriptBuffer[base + 1];
               long delay = (long)(1.0E9D * this.scriptBuffer[base + 2]);
               if (this.scenes != null) {
                  if (this.timeline.size() == 2) {
                     ((AnimationStep)this.timeline.get(0)).stop();
                     ((AnimationStep)this.timeline.get(1)).setTarget(-1);
                     break;
                  }

                  AnimationController controller = new AnimationController(this, this.worker, this.scenes[0], from, -1, now + delay, delay + now);
                  if (this.timeline.size() == 1) {
                     ((AnimationStep)this.timeline.get(0)).stop();
                  }

                  this.timeline.add(controller);
               }
               break;
            }
            // The text starts one slot after the command, skipping one value, and is shown through
            // a runnable posted to the handler's thread rather than from the GL thread.
            case 244: {
               String text = BuffHelper.getUTFString(this.scriptBuffer, base + 2);
               this.handler.post(new ToastRunnable(this, text));
               break;
            }
            // Command 245 toggles the last frame of the first scene: an argument of 0 deactivates
            // it and any other value activates it. With one frame or none, nothing changes.
            case 245:
               if ((int)this.scriptBuffer[base + 1] == 0) {
                  if (this.scenes != null && this.scenes.length > 0 && this.scenes[0].getFrameCount() > 1) {
                     this.scenes[0].getFrame(this.scenes[0].getFrameCount() - 1).active = false;
                  }
                  break;
               }

               if (this.scenes != null && this.scenes.length > 0 && this.scenes[0].getFrameCount() > 1) {
                  this.scenes[0].getFrame(this.scenes[0].getFrameCount() - 1).active = true;
               }
               break;
            // Replies to the scripts with command 246 and 1 for a settings renderer, 0 otherwise.
            case 246:
               this.sendCommand(246.0F, this.isSettings ? 1 : 0);
               break;
            // The chooser is opened through a runnable posted to the handler.
            case 247:
               this.handler.post(new ShowChooserRunnable(this));
               break;
            // Sets one tuning slot; indices of 100 or more are ignored. Command 402 puts slots 1-9
            // back to their defaults.
            case 401: {
               int index = (int)this.scriptBuffer[base + 1];
               float value = this.scriptBuffer[base + 2];
               if (index < this.tuning.length) {
                  this.tuning[index] = value;
               }
               break;
            }
            case 402:
               this.resetTuning();
               break;
            // Commands 501 and 502 pass text straight to animStore, as entry data and as an index
            // of addresses respectively.
            case 501: {
               String text = BuffHelper.getUTFString(this.scriptBuffer, base + 1);
               this.animStore.loadEntries(text);
               break;
            }
            case 502: {
               String text = BuffHelper.getUTFString(this.scriptBuffer, base + 1);
               this.animStore.loadUrlIndex(text);
               break;
            }
            // Commands 601 and 602 save or remove the stored string for the wallpaper on screen.
            case 601: {
               int index = this.currentIndex;
               String text = BuffHelper.getUTFString(this.scriptBuffer, base + 1);
               if (index != -1) {
                  this.animStore.saveString(index, text);
               }
               break;
            }
            case 602: {
               int index = this.currentIndex;
               if (index != -1) {
                  this.animStore.removeSaved(index);
               }
               break;
            }
            // Command 701 syncs files only for the current user id and replies 401 with that id;
            // for any other id it replies 402 with the id and 0.
            case 701: {
               int id = (int)this.scriptBuffer[base + 1];
               int slot = (int)this.scriptBuffer[base + 2];
               String text = BuffHelper.getUTFString(this.scriptBuffer, base + 3);
               if (id == this.userId) {
                  this.syncUserFiles(slot, text);
                  this.sendCommand(401.0F, id);
                  break;
               }

               this.sendCommand(402.0F, id, 0.0F);
               break;
            }
            // Commands 702 and 703 store and read the string kept under NS plus the slot; a
            // missing value is replied as an empty string under command 501.
            case 702: {
               int slot = (int)this.scriptBuffer[base + 1];
               String text = BuffHelper.getUTFString(this.scriptBuffer, base + 2);
               synchronized(RenderGlobals.LOCK) {
                  this.writePrefString("NS" + slot, text);
               }
               break;
            }
            case 703: {
               int slot = (int)this.scriptBuffer[base + 1];
               String stored;
               synchronized(RenderGlobals.LOCK) {
                  stored = this.readStringPref("NS" + slot, "");
               }

               this.sendStringCommand(stored, 501.0F, slot);
               break;
            }
            case 801: {
               String url = BuffHelper.getUTFString(this.scriptBuffer, base + 1);
               if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("market://")) {
                  url = "http://" + url;
               }

               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               // The view intent is started from a context that may not be an activity, so it
               // needs its own task.
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               this.context.startActivity(intent);
               break;
            }
            // Asks BService, with method 1, about the product named in the text.
            case 901: {
               String product = BuffHelper.getUTFString(this.scriptBuffer, base + 1);
               Intent intent = new Intent(this.context, BService.class);
               intent.putExtra("meth", 1);
               intent.putExtra("prd", product);
               this.context.startService(intent);
               break;
            }
            case 1532:
               if (this.scenes != null && this.scenes.length > 0) {
                  // The record's target picks which animation player of the first scene receives
                  // the values.
                  AnimationPlayer player = this.scenes[0].getAnim(target);
                  if (player != null && player.shaderParams != null) {
                     // The record's length - 2 values (after its target and command) are copied,
                     // and never more than the player's parameter array holds.
                     int count = player.shaderParams.length < length - 2 ? player.shaderParams.length : length - 2;
                     for(int idx = 0; idx < count; ++idx) {
                        player.shaderParams[idx] = this.scriptBuffer[base + 1 + idx];
                     }
                  }
               }
               break;
            // Commands 1702 and 1703 store and read the string under E plus the slot, replying
            // with 1501 and the slot.
            case 1702: {
               int slot = (int)this.scriptBuffer[base + 1];
               String text = BuffHelper.getUTFString(this.scriptBuffer, base + 2);
               synchronized(RenderGlobals.LOCK) {
                  this.writePrefString("E" + slot, text);
               }
               break;
            }
            case 1703: {
               int slot = (int)this.scriptBuffer[base + 1];
               String stored;
               synchronized(RenderGlobals.LOCK) {
                  stored = this.readStringPref("E" + slot, "");
               }

               this.sendStringCommand(stored, 1501.0F, slot);
               break;
            }
            // Replies 3103 with the string stored under F, or an empty string.
            case 2703: {
               String stored;
               synchronized(RenderGlobals.LOCK) {
                  stored = this.readStringPref("F", "");
               }

               this.sendStringCommand(stored, 3103.0F);
               break;
            }
            // Replies 3102 with the name of the first account of this type, or an empty string
            // when there is none.
            case 2704: {
               AccountManager manager = AccountManager.get(this.context);
               String accountName = "";
               if (manager != null) {
                  Account[] accounts = manager.getAccountsByType("com.google");
                  if (accounts != null && accounts.length > 0) {
                     Account account = accounts[0];
                     accountName = account.name == null ? "" : account.name;
                  }
               }

               this.sendStringCommand(accountName, 3102.0F);
               break;
            }
            // Releases the extra layer that loadScenes added, once; pendingSelect goes back to -1,
            // so a repeat does nothing.
            case 3203:
               if (this.pendingSelect >= 0) {
                  this.scenes[0].getLayer(this.pendingSelect).release();
                  this.pendingSelect = -1;
               }
               break;
            default:
               break;
            }
         }

         // Clearing slots 0 and 1 stops the same commands from running again until the scripts
         // write new ones.
         this.scriptBuffer[0] = 0.0F;
         this.scriptBuffer[1] = 0.0F;
      }
   }

   /**
    * Synchronous write; every caller holds RenderGlobals.LOCK.
    */
   private void writePrefString(String key, String value) {
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putString(key, value);
      editor.commit();
   }

   /**
    * Loads every layer of the current animStore entry: it builds a pack and a player, decodes the
    * layer image and hands all of them to renderer.onFrame under the layer index. It returns false
    * as soon as a pack starts an HTTP download, leaving the earlier layers in place. Entries whose
    * int value is 1 get one more layer at index count, which is remembered for command 3203.
    */
   private boolean loadScenes(boolean useSavedSettings) {
      GlRenderer renderer = this.scenes[0];

      while(renderer.getLayer(0) != null) {
      }

      this.resetTuning();
      // The image list sets the layer count; the script, extra and pack lists must be at least as
      // long.
      int count = this.animStore.getImages(this.currentIndex).length;

      for(int idx = 0; idx < count; ++idx) {
         String image = this.animStore.getImages(this.currentIndex)[idx];
         String script = this.animStore.getScripts(this.currentIndex)[idx];
         String extra = this.animStore.getExtras(this.currentIndex)[idx];
         String assetName = this.animStore.getPacks(this.currentIndex)[idx];
         String defaultSettings = this.animStore.getSavedValue(this.currentIndex);
         String settings;
         // Saved user settings are reused only if they were stored for this same index; otherwise
         // the entry's default is used. For example, a UID of 3 with currentIndex 5 falls back to
         // the default.
         if (useSavedSettings) {
            int index = this.currentIndex;
            int savedUid = this.prefs.getInt("SH_MAIN_USER_SETTINGS_UID", -1);
            settings = this.prefs.getString("SH_MAIN_USER_SETTINGS", null);
            if (settings != null && savedUid != index) {
               settings = null;
            }

            if (settings == null) {
               settings = defaultSettings;
            }
         } else {
            // A fresh load records the entry's default as the user settings and tags them with the
            // index, so a later run with saved settings picks them up.
            int index = this.currentIndex;
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt("SH_MAIN_USER_SETTINGS_UID", index);
            editor.putString("SH_MAIN_USER_SETTINGS", defaultSettings);
            editor.commit();
            settings = defaultSettings;
         }

         PackedAssets packed = new PackedAssets(null, this.assets, this.httpClient, assetName, this.resourceSets, this.locale, this.dataDirs, false, -1);
         // A pack that had to start a download cannot supply its files yet, so loading stops here.
         if (packed.isHttpStarted()) {
            return false;
         }

         AnimationPlayer player = new AnimationPlayer(packed, script, extra, settings, this.sceneBuffer, this.scriptBuffer, this.renderBuffer, this.httpClient, this.currentIndex, this.targetFps, this.isLive);
         BufferSlice slice = packed.findFile(image);
         Bitmap bitmap = BuffHelper.decodeBitmap(slice.data, slice.offset, slice.length);
         renderer.onFrame(idx, player, image, bitmap, packed);
         // The bitmap is recycled right after onFrame, so the renderer must not keep it past that
         // call.
         bitmap.recycle();
      }

      if (this.animStore.getIntValue(this.currentIndex) == 1) {
         PackedAssets packed = new PackedAssets(this.context, this.assets, this.httpClient, "animbg", this.resourceSets, this.locale, this.dataDirs, false, -1);
         AnimationPlayer player = new AnimationPlayer(packed, "lua.lua", "set_base_fish_error3", null, this.sceneBuffer, this.scriptBuffer, this.renderBuffer, this.httpClient, this.currentIndex, this.targetFps, this.isLive);
         BufferSlice slice = packed.findFile("iceicefr.png");
         Bitmap bitmap = BuffHelper.decodeBitmap(slice.data, slice.offset, slice.length);
         renderer.onFrame(count, player, "iceicefr.png", bitmap, packed);
         // Remembered so that script command 3203 can release this extra layer.
         this.pendingSelect = count;
         bitmap.recycle();
      }

      return true;
   }

   /**
    * Handled on the next visible frame, which sends command 11501 with "-".
    */
   static void requestReset(WallpaperRenderer renderer) {
      renderer.pendingReset = true;
   }

   /**
    * Handled at the start of the next onDrawFrame, which re-runs the wallpaper selection.
    */
   static void requestRefresh(WallpaperRenderer renderer) {
      renderer.needsRefresh = true;
   }

   /**
    * Only slots 1-9 are reset; slot 0 and slots 10-99 keep whatever command 401 wrote.
    */
   private void resetTuning() {
      this.tuning[1] = 0.07F;
      this.tuning[2] = 3.2E-4F;
      this.tuning[3] = 5.0E-5F;
      this.tuning[4] = 1.0F;
      this.tuning[5] = 5.0F;
      this.tuning[6] = 0.0F;
      this.tuning[7] = 0.0F;
      this.tuning[8] = 9.0F;
      this.tuning[9] = 9.0F;
   }

   /**
    * Sets only the static flag, so it affects every renderer instance in the process.
    */
   @Override
   public final void stop() {
      sRenderPaused = true;
   }

   /**
    * Only the latest values are kept; they reach sceneBuffer at the next drain, and earlier calls
    * since then are lost.
    */
   @Override
   public final void setOffsets(float x, float y, float dx, float dy) {
      this.pendingOffsetX = x;
      this.pendingOffsetY = y;
      this.pendingOffsetStepX = dx;
      this.pendingOffsetStepY = dy;
   }

   @Override
   public final void queueTouchEvent(int action, int pointer, float x, float y) {
      // An event is written only while 512 floats (128 events) or fewer are waiting; beyond that
      // it is dropped. The backlog can therefore never reach the 1024-float ring size.
      boolean allowed = true;
      boolean accept = false;
      int pending = this.eventWriteIdx - this.eventReadIdx;
      if (this.peakQueue > 60 && pending > this.peakQueue) {
         this.peakQueue = pending;
      }

      if (pending > 512) {
         if (action != 1) {
            allowed = false;
         }

         if (pending <= 128) {
            accept = allowed;
         }
      } else {
         accept = allowed;
      }

      if (accept) {
         // The write counter is advanced only after all four floats are stored, so the reader
         // never sees a half-written event.
         int slot = this.eventWriteIdx % 1024;
         this.eventQueue[slot] = action;
         this.eventQueue[slot + 1] = pointer;
         this.eventQueue[slot + 2] = x;
         this.eventQueue[slot + 3] = y;
         this.eventWriteIdx += 4;
      }

   }

   // Appends [length, count, values..., utf string] after the header at index 256.
   public final void sendStringCommand(String text, float... values) {
      // The length slot is offset by 10000, while sendCommand records begin directly with the
      // count. The text is written first, right after where the values will go, and the length,
      // count and values follow. The end marker and the new write position come last.
      int count = values.length;
      int pos = (int)this.sceneBuffer[HEADER_OFFSET];
      // The text is written as UTF-8, one byte a slot, after the header at 256, with a margin of
      // 10. When the record would not fit, it is silently dropped.
      if (HEADER_OFFSET + pos + count + 3 + text.getBytes(StandardCharsets.UTF_8).length + 10 < QUEUE_CAPACITY) {
         int textLen = BuffHelper.putUTFString(text, this.sceneBuffer, pos + HEADER_OFFSET + count + 3) + 1;
         ++pos;
         this.sceneBuffer[pos + HEADER_OFFSET] = count + 1 + textLen + 10000;
         int cursor = pos + 1;
         this.sceneBuffer[cursor + HEADER_OFFSET] = count;

         for(int idx = 0; idx < count; ++idx) {
            ++cursor;
            this.sceneBuffer[cursor + HEADER_OFFSET] = values[idx];
         }

         int end = cursor + textLen;
         this.sceneBuffer[end + HEADER_OFFSET + 1] = 0.0F;
         this.sceneBuffer[HEADER_OFFSET] = end;
      }

   }

   @Override
   public final void setLive(boolean live) {
      this.isLive = live;
   }

   /**
    * Appends [count, values...] after the current write position and writes a zero end marker. For
    * example, on an empty queue, sendCommand(246, 1) writes 2 at 257, 246 at 258, 1 at 259 and 0
    * at 260, and sets slot 256 to 3.
    */
   public final void sendCommand(float... values) {
      int count = values.length;
      int pos = (int)this.sceneBuffer[HEADER_OFFSET];
      if (pos + count + 3 < QUEUE_CAPACITY) {
         int cursor = pos + 1;
         this.sceneBuffer[cursor + HEADER_OFFSET] = count;

         for(int idx = 0; idx < count; ++idx) {
            ++cursor;
            this.sceneBuffer[cursor + HEADER_OFFSET] = values[idx];
         }

         this.sceneBuffer[cursor + HEADER_OFFSET + 1] = 0.0F;
         this.sceneBuffer[HEADER_OFFSET] = cursor;
      }

   }

   /**
    * Returns false when no user is set. Otherwise it records the user token and time as the
    * last-viewed wallpaper, rewrites the last-viewed directory with the user files and, when
    * updateSettings is true, also records them as the settings choice. The selection in the
    * constructor and in onDrawFrame later reads these records.
    */
   @Override
   public final boolean saveShownWallpaper(long time, boolean updateSettings) {
      int id;
      String token;
      byte[][] values;
      String[] keys;
      synchronized(this.userLock) {
         id = this.userId;
         token = this.userToken;
         values = this.userValues;
         keys = this.userKeys;
      }

      boolean saved;
      if (id == -1) {
         saved = false;
      } else {
         if (id != -1) {
            synchronized(RenderGlobals.LOCK) {
               this.savePrefPair("SH_LAST_VIEWED_NANOTIME", time, "SH_LAST_VIEWED", token);
               FileCache lastViewedDir = new FileCache("SH_LAST_VIEWED_DIR", this.context);
               lastViewedDir.clear();
               if (values != null) {
                  for(int idx = 0; idx < values.length; ++idx) {
                     lastViewedDir.writeFile(keys[idx], values[idx]);
                  }
               }

               if (updateSettings) {
                  this.savePrefPair("SH_SETT_WALLPAPER_NANOTIME", time, "SH_SETT_WALLPAPER", token);
               }
            }
         }

         saved = true;
      }

      return saved;
   }

   /**
    * Releases scene resources only if the surface had been created since the last stop. It always
    * marks layers for re-initialisation on the next visible frame.
    */
   @Override
   public final void onSurfaceLost() {
      this.isVisible = false;
      if (!this.isStopped && this.scenes != null) {
         for(int idx = 0; idx < this.scenes.length; ++idx) {
            this.scenes[idx].releaseResources(false);
         }
      }

      this.needsLayerInit = true;
      this.isStopped = true;
   }

   /**
    * Only hides the renderer; onDrawFrame skips all drawing and simulation until resume.
    */
   @Override
   public final void pause() {
      this.isVisible = false;
   }

   @Override
   public final void resume() {
      this.isVisible = true;
   }

   @Override
   public final int getSurfaceWidth() {
      return this.surfaceWidth;
   }

   @Override
   public final int getSurfaceHeight() {
      return this.surfaceHeight;
   }

   /**
    * Unregisters both receivers, releases scenes and shared packs, frees the wave buffers under
    * sBuffLock, cancels downloads and stops the worker, then drops every reference. Any callback
    * after this would meet null fields.
    */
   @Override
   public final void destroy() {
      if (this.dataReceiver != null) {
         LocalBroadcaster.getInstance(this.context).unregisterReceiver(this.dataReceiver);
         this.dataReceiver = null;
      }

      if (this.rereadReceiver != null) {
         LocalBroadcaster.getInstance(this.context).unregisterReceiver(this.rereadReceiver);
         this.rereadReceiver = null;
      }

      if (this.scenes != null) {
         for(int idx = 0; idx < this.scenes.length; ++idx) {
            this.scenes[idx].release();
            this.scenes[idx] = null;
         }
      }

      if (this.resourceSets != null && this.resourceSets.length > 0) {
         for(int idx = 0; idx < this.resourceSets.length; ++idx) {
            this.resourceSets[idx].reset();
            this.resourceSets[idx] = null;
         }
      }

      synchronized(sBuffLock) {
         BuffHelper.freewaves();
      }

      if (this.httpClient != null) {
         this.httpClient.cancel();
      }

      if (this.worker != null) {
         this.worker.quit();
      }

      this.scenes = null;
      this.resourceSets = null;
      this.animStore = null;
      this.timeline = null;
      this.rereadReceiver = null;
      this.dataReceiver = null;
      this.prefs = null;
      this.scriptBuffer = null;
      this.renderBuffer = null;
      this.httpClient = null;
      this.context = null;
      this.sceneBuffer = null;
   }

   @Override
   public final void onDrawFrame(GL10 gl) {
      if (!this.isLive) {
         // A non-live renderer publishes its index at 1000, 10000, 30000 and 60000 frames, adding
         // 0, 100000, 1000000 or 10000000. For example, index 7 at frame 30000 gives 1000007.
         if (this.drawCount % 1000 == 0) {
            if (this.drawCount == 1000) {
               RenderGlobals.currentId = this.currentIndex;
            } else if (this.drawCount == 10000) {
               RenderGlobals.currentId = 100000 + this.currentIndex;
            } else if (this.drawCount == 30000) {
               RenderGlobals.currentId = 1000000 + this.currentIndex;
            } else if (this.drawCount == 60000) {
               RenderGlobals.currentId = 10000000 + this.currentIndex;
            }
         }

         ++this.drawCount;
      }

      if (!this.fvEnabled && !this.isLive) {
         // Runs once per surface creation, on the 20th counted frame. If the renderer has been up
         // over 30 s and those 20 frames averaged over 0.12 s each, the broadcast goes out. For
         // example, 20 frames over 3 s average 0.15 s.
         if (this.idleFrames == 20 && (System.nanoTime() - this.startNanos) / 1.0E9D > 30.0D && (System.nanoTime() - this.lastFrameNanos) / 1.0E9D / 20.0D > 0.12D) {
            if ((System.nanoTime() - this.startNanos) / 1.0E9D > 3.0D) {
               Intent intent = new Intent();
               intent.setAction("pridaza.intent.action.wallpaper.data.galaice");
               LocalBroadcaster.getInstance(this.context).sendBroadcast(intent);
               this.lastGalaNanos = System.nanoTime();
            } else {
               this.idleFrames = 0;
               this.lastFrameNanos = System.nanoTime();
            }
         }

         // The counter keeps growing after 20, so the check is not repeated until onSurfaceCreated
         // resets it.
         ++this.idleFrames;
      }

      if (this.needsRefresh) {
         String wallpaper;
         // Same record selection as the constructor, except a newer settings choice is adopted
         // with no 15 s limit. With equal stamps, a last-viewed wallpaper wins only when it is
         // newer than the settings stamp and both it and this renderer's start are under 5 s old;
         // otherwise the current scene is kept.
         synchronized(RenderGlobals.LOCK) {
            long mainTime = this.readLongPref("SH_MAIN_WALLPAPER_NANOTIME", -1L);
            long settTime = this.readLongPref("SH_SETT_WALLPAPER_NANOTIME", -2L);
            long lastViewedTime = this.readLongPref("SH_LAST_VIEWED_NANOTIME", -3L);
            FileCache mainDir = new FileCache("SH_MAIN_WALLPAPER_DIR", this.context);
            FileCache lastViewedDir = new FileCache("SH_LAST_VIEWED_DIR", this.context);
            if (settTime == -2L) {
               if (lastViewedTime > -1L) {
                  wallpaper = this.readStringPref("SH_LAST_VIEWED", DEFAULT_WALLPAPER);
                  this.saveWallpaperState(lastViewedTime, wallpaper);
                  mainDir.clear();
                  mainDir.copyFrom(lastViewedDir);
               } else {
                  this.saveWallpaperState(1L, DEFAULT_WALLPAPER);
                  mainDir.clear();
                  lastViewedDir.clear();
                  wallpaper = DEFAULT_WALLPAPER;
               }
            } else if (mainTime != settTime) {
               // Adopting the settings record stamps all three records alike and copies the
               // last-viewed files into the main directory.
               wallpaper = this.readStringPref("SH_SETT_WALLPAPER", DEFAULT_WALLPAPER);
               this.saveWallpaperState(settTime, wallpaper);
               mainDir.clear();
               mainDir.copyFrom(lastViewedDir);
            } else {
               double sinceLastViewed = (System.nanoTime() - lastViewedTime) / 1.0E9D;
               double sinceStart = (System.nanoTime() - this.startNanos) / 1.0E9D;
               if (lastViewedTime != settTime && sinceLastViewed > 0.0D && sinceLastViewed < 5.0D && sinceStart > 0.0D && sinceStart < 5.0D) {
                  wallpaper = this.readStringPref("SH_LAST_VIEWED", DEFAULT_WALLPAPER);
                  this.saveWallpaperState(lastViewedTime, wallpaper);
                  mainDir.clear();
                  mainDir.copyFrom(lastViewedDir);
               } else {
                  wallpaper = null;
               }
            }
         }

         if (wallpaper != null) {
            this.currentIndex = this.animStore.restore(wallpaper);
            // Reloading uses fresh default settings; if a download interrupts it, the same default
            // fallback as in the constructor applies.
            if (this.scenes != null && !this.loadScenes(false)) {
               // fall back to the built-in wallpaper
               synchronized(RenderGlobals.LOCK) {
                  FileCache mainDir = new FileCache("SH_MAIN_WALLPAPER_DIR", this.context);
                  FileCache lastViewedDir = new FileCache("SH_LAST_VIEWED_DIR", this.context);
                  this.saveWallpaperState(1L, DEFAULT_WALLPAPER);
                  mainDir.clear();
                  lastViewedDir.clear();
                  this.currentIndex = this.animStore.restore(DEFAULT_WALLPAPER);
                  this.loadScenes(false);
               }
            }
         }

         this.needsRefresh = false;
      }

      if (this.isVisible) {
         // Viewport and GL state changes requested while hidden are applied on the first visible
         // frame.
         if (this.needsViewportReset) {
            GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DITHER);
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            this.needsViewportReset = false;
         }

         if (this.needsLayerInit) {
            if (this.scenes != null) {
               for(int idx = 0; idx < this.scenes.length; ++idx) {
                  this.scenes[idx].init();
               }
            }

            this.needsLayerInit = false;
         }

         // The constructor's command string is sent as command 601 only on the tenth visible
         // frame, giving the players a few frames to start first.
         if (this.pendingCommand != null && this.frameCount == 10) {
            this.sendStringCommand(this.pendingCommand, 601.0F);
            this.pendingCommand = null;
         }

         if (this.pendingReset) {
            this.sendStringCommand("-", 11501.0F, 1.0F);
            this.pendingReset = false;
         }

         // Frame zero, right after surface creation, restarts the timing base.
         if (this.frameCount == 0) {
            this.frameTimeMs = SystemClock.uptimeMillis();
            this.startTime = System.nanoTime();
            this.elapsedNanos = 0L;
         }

         if (this.frameCount % 1000 == 0) {
            SystemClock.uptimeMillis();
            this.frameCount = 1;
            this.frameTimeMs = SystemClock.uptimeMillis();
         }

         long now = System.nanoTime();
         double delta = (now - this.lastTickNanos) / 1.0E9D;
         this.lastTickNanos = now;
         // The step is capped at 0.03 s whenever a frame took over 0.09 s, so a stall, the first
         // frame (no tick before it) or one after a long hidden spell does not count as one huge
         // step, for the tree or for the average.
         double step = delta > 0.09D ? 0.03D : delta;
         // Exponential average giving 3% weight to the newest step. For example, an average of
         // 0.03 and a step of 0.016 give 0.02958.
         this.avgDelta = this.avgDelta * 0.97D + 0.03D * step;
         // Touch events are folded in before script commands run, and both happen before the
         // scenes update, so the players see this frame's input and replies.
         this.processEventQueue(now);
         this.runScriptCommands(now);
         // Only the head transition is advanced; it is removed once advance reports it has
         // finished.
         if (this.timeline.size() > 0 && ((AnimationStep)this.timeline.get(0)).advance(now)) {
            this.timeline.remove(0);
         }

         boolean stamActive = false;
         boolean waveActive = false;
         boolean treeActive = false;
         if (this.scenes != null) {
            for(int idx = 0; idx < this.scenes.length; ++idx) {
               GlRenderer scene = this.scenes[idx];
               // The simulation stages run only if some scene has a layer of one of these ready
               // states. Types 4 and 5 each enable more than one stage.
               if (scene.isReady(1) || scene.isReady(2) || scene.isReady(5)) {
                  stamActive = true;
               }

               if (scene.isReady(7) || scene.isReady(0) || scene.isReady(4) || scene.isReady(5)) {
                  waveActive = true;
               }

               if (scene.isReady(4)) {
                  treeActive = true;
               }
            }
         }

         if (this.drawQueueLen > 0) {
            // Each queued record is handled by its type and is dropped when its stage is inactive.
            // The queue is emptied either way.
            for(int pos = 0; pos < this.drawQueueLen; pos += 9) {
               float x = this.drawQueue[pos];
               float y = this.drawQueue[pos + 1];
               float x2 = this.drawQueue[pos + 2];
               float y2 = this.drawQueue[pos + 3];
               float dx = this.drawQueue[pos + 4];
               float dy = this.drawQueue[pos + 5];
               int type = (int)this.drawQueue[pos + 6];
               float strength = this.drawQueue[pos + 7];
               switch(type) {
               case 0:
                  if (waveActive) {
                     BuffHelper.drawdiff(x, y, x2, y2, (int)strength);
                  }
                  break;
               case 1:
                  if (stamActive) {
                     BuffHelper.stamdiff2(x, y, dx, dy, x2, strength);
                  }
                  break;
               case 2:
                  if (treeActive) {
                     BuffHelper.runTreeDiff(this.drawQueue[pos], this.drawQueue[pos + 1], this.drawQueue[pos + 2], this.drawQueue[pos + 3]);
                  }
                  break;
               default:
                  break;
               }
            }

            this.drawQueueLen = 0;
         }

         // Steps the simulation on a fixed interval, either when the step is due or when this
         // frame is closer to the due time than the predicted next frame and that next frame would
         // be late. For example, with the step due at 100 ms, now 90 ms and an average of 0.016 s,
         // the predicted frame is 106 ms; 10 is not below 6, so the step waits. With an average of
         // 0.03 s, the predicted frame is 120 ms and the step runs now.
         long predicted = now + (long)(1.0E9D * this.avgDelta);
         long distanceNow = Math.abs(this.nextStepNanos - now);
         long distancePredicted = Math.abs(this.nextStepNanos - predicted);
         if (now >= this.nextStepNanos || distanceNow < distancePredicted && predicted >= this.nextStepNanos) {
            // The next step is due 33 ms later, or 55 ms later for a live renderer with FV7 off.
            this.nextStepNanos = 33000000L + now;
            if (!this.fvEnabled && this.isLive) {
               this.nextStepNanos = 55000000L + now;
            }

            if (this.fpsSampleCount % 500 == 0) {
               this.lastFpsNanos = System.nanoTime();
            }

            ++this.fpsSampleCount;
            if (waveActive) {
               BuffHelper.calcwavestep4(1.3F, 0.97F);
            }

            if (stamActive) {
               BuffHelper.runstamstep(this.tuning[1], this.tuning[2], this.tuning[3], 1.0F, this.tuning[4], (int)this.tuning[5]);
            }

            if (treeActive) {
               BuffHelper.runTreeStep((float)step);
            }
         }

         if (this.scenes != null) {
            for(int idx = 0; idx < this.scenes.length; ++idx) {
               // Tuning slots 6 and 7 are passed as ints and slots 8 and 9 as floats, together
               // with the current time and the predicted next frame time.
               this.scenes[idx].update((int)this.tuning[6], this.tuning[8], (int)this.tuning[7], this.tuning[9], now, predicted);
            }
         }

         ++this.frameCount;
         // Slots 9 and 18 keep the previous touch states. When either state changed, an odd
         // positive state (a fresh down) becomes even. For example, a down stores 1, this frame
         // turns it into 2, and a later move makes it 4; an up stays -1.
         if (this.sceneBuffer[8] != this.sceneBuffer[9] || this.sceneBuffer[17] != this.sceneBuffer[18]) {
            if (this.sceneBuffer[8] > 0.0F && this.sceneBuffer[8] % 2.0F == 1.0F) {
               this.sceneBuffer[8] += 1.0F;
            }

            if (this.sceneBuffer[17] > 0.0F && this.sceneBuffer[17] % 2.0F == 1.0F) {
               this.sceneBuffer[17] += 1.0F;
            }

            this.sceneBuffer[9] = this.sceneBuffer[8];
            this.sceneBuffer[18] = this.sceneBuffer[17];
         }

         // The surface-change flag and the command queue are cleared after the players have read
         // them in update, so each command is delivered on one frame only.
         this.sceneBuffer[26] = -1000.0F;
         this.sceneBuffer[HEADER_OFFSET] = 0.0F;
         this.sceneBuffer[HEADER_OFFSET + 1] = 0.0F;
         Lua.PrepareBroadcast(this.renderBuffer);
      }

   }

   /**
    * Stores the new size and applies the viewport at once if visible, otherwise on the next
    * visible frame. Slot 26 set to 1 tells the players the surface changed; onDrawFrame puts it
    * back to -1000 after one frame.
    */
   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height) {
      this.surfaceWidth = width;
      this.surfaceHeight = height;
      if (this.isVisible) {
         GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
         GLES20.glDisable(GLES20.GL_DEPTH_TEST);
         GLES20.glDisable(GLES20.GL_CULL_FACE);
         GLES20.glDisable(GLES20.GL_DITHER);
         GLES20.glDisable(GLES20.GL_STENCIL_TEST);
         this.needsViewportReset = false;
      } else {
         this.needsViewportReset = true;
      }

      if (this.scenes != null) {
         for(int idx = 0; idx < this.scenes.length; ++idx) {
            this.scenes[idx].setOffset(width, height);
         }
      }

      this.sceneBuffer[26] = 1.0F;
      this.sceneBuffer[27] = (float)this.surfaceWidth / this.surfaceHeight;
      this.sceneBuffer[28] = 0.5F;
      this.sceneBuffer[29] = this.targetFps;
      this.sceneBuffer[30] = this.surfaceWidth;
      this.sceneBuffer[31] = this.surfaceHeight;
   }

   /**
    * Runs on each new GL context. It resets the frame counters so the timing and the slow-frame
    * check start again, and initialises the layers now or on the first visible frame. Clearing
    * isStopped lets onSurfaceLost release the resources later.
    */
   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      this.idleFrames = 0;
      this.lastFrameNanos = System.nanoTime();
      this.frameCount = 0;
      if (this.isVisible) {
         if (this.scenes != null) {
            for(int idx = 0; idx < this.scenes.length; ++idx) {
               this.scenes[idx].init();
            }
         }

         this.needsLayerInit = false;
      } else {
         this.needsLayerInit = true;
      }

      this.isStopped = false;
      this.touchX = 0.0F;
      this.touchY = 0.0F;
   }
}
