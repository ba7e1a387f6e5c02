package com.pridaza.bestiary.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.Buffer;

public class BuffHelper {
  private static Object lock = null;
  private static byte[] tempBuffer = null;
  static {
    System.loadLibrary("buffutils");
    lock = new Object();
    tempBuffer = new byte[32768];
  }
  public static Bitmap decodeBitmap(byte[] data, int offset, int length) {
    Bitmap bmp = null;
    try {
      synchronized(lock) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTempStorage = tempBuffer;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        bmp = BitmapFactory.decodeByteArray(data, offset, length, opts);
      }
    } catch (OutOfMemoryError e) {
      bmp = null;
    }
    return bmp;
  }
  
  public static native void getbufffor(Buffer buffer, float bgcolR, float bgcolG, int width, int height, float[] dest, int offset);
  public static native void pushtextquadweffect(Buffer textBuff, int width, int height, int columns, float padding, float alpha, float[] dest, int offset, float[] animationStates, int animOffset, float[] uvPadding);
  public static native void stambuffer(Buffer textBuff, float bgcolR, float bgcolG, int width, int height, float[] dest, int offset, int deltaOffset, float deltaX, int step, float scale);

  public static native void zerofloatbuff(Buffer dest, int count);
  
  public static native void initwaves(int width, int height);
  public static native void runTreeStep(float x);
  public static native void freewaves();
  public static native void createquadsindices(Buffer dest, int width, int height);
  public static native void getbufffortree(Buffer wholeOffset, float halfWidth, float halfHeight, int treeLevel, int step, float[] l, int nodeOffset, int treesize);
  public static native void stamdiff2(float scw, float sch, float delX, float delY, float maxOffs, float reducefactor);
  public static native void drawdiff(float rate, float po2root2, float deljj, float delcol, int maxDepth);
  public static native void runTreeDiff(float progress, float maxSize, float reduceFactor, float cso);
  public static native void initstam(int width, int height, boolean wide);
  
  public static native void runstamstep(float decreaseTime, float addForce, float foo1, float foo2, float timeStep, int randData);
  public static native void calcwavestep4(float time, float delta);
  public static native void stambufferwave(Buffer textBuff, float bgcolR, float bgcolG, int width, int height, float[] dest, int offset);
  public static native void stambufferwithwaveeffect(Buffer textBuff, float bgcolR, float bgcolG, int width, int height, float[] dest, int offset, int deltaOffset, float deltaX, int vminus2o, float dij);

  
  public static native void createquadsanduv(Buffer bigBuffer, float halfWidth, float halfHeight, float xOff, float yOff, int numQuads, int deltaBtwnQuads, float fromBegin);
  
  public static native int jsonparse(String dat);
  public static native void jsondelete(int handle);
  public static native int jsonarraysize(int object);
  public static native String jsonarraystring(int object, int pos);
  public static native int jsonarrayint(int object, int pos);
  public static native float jsonarrayfloat(int object, int pos);
  public static native double jsonarraydouble(int object, int pos);
  public static native int jsonarrayitem(int object, int pos);
  public static native int jsonarrayitemtype(int object, int pos);  
  public static native String jsonname(int object);
  public static native int jsonobject(int object, String name);
  public static native int jsonint(int object, String name);
  
  public static native int putUTFString(String d, float[] str, int offset);
  public static native String getUTFString(float[] str, int length);
  public static native String getUTFString2(byte[] buff, int offs, int len);
  
  public static native int getDecompressedFileNums(byte[] str);
  public static native int getDecompressedBuffLength(byte[] str);
  public static native int getDecompressed(byte[] d, byte[] str, String[] name, int[] offset, int[] size);
  
}
