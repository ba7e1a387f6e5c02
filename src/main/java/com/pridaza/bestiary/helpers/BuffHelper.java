package com.pridaza.bestiary.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for bitmaps, effect meshes, JSON handles, UTF-8 text in float arrays and zip
 * packs. All state is static and shared by every caller.
 */
public class BuffHelper {
  private static Object lock = null;
  private static byte[] tempBuffer = null;
  static {
    lock = new Object();
    // A 32 KB scratch buffer shared by every decode. The lock keeps two decodes from using it at
    // once.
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
      // Running out of memory gives null, the same as undecodable data.
      bmp = null;
    }
    return bmp;
  }
  
  // The effect fields, shared by every renderer: a wave height field (with its previous step), a
  // fluid velocity field and a tree's sway, a damped spring.
  private static int waveW, waveH, stamW, stamH;
  private static float[] waves, wavesPrev, stamU, stamV;
  private static float treeAngle, treeSpeed, treeStiffness = 20.0f;
  private static final int STREAM_WAVE = 0, STREAM_STAM = 1, STREAM_BOTH = 2, STREAM_TREE = 3;

  // Nearest field cell to a screen coordinate in -1..1.
  private static int cell(float screen, int size) {
    // -1 maps to cell 0 and 1 to size-1. With size 33, 0 maps to 16. Values outside -1..1 clamp to
    // the edge cells.
    int c = Math.round((screen + 1.0f) * 0.5f * (size - 1));
    return c < 0 ? 0 : (c >= size ? size - 1 : c);
  }

  private static float at(float[] field, int width, int height, int x, int y) {
    // Clamping makes a neighbour off the field repeat the border value.
    x = x < 0 ? 0 : (x >= width ? width - 1 : x);
    y = y < 0 ? 0 : (y >= height ? height - 1 : y);
    return field[y * width + x];
  }

  /**
   * Fills 4 floats for each of the (width+1)*(height+1) grid vertices, sampled where the vertex
   * lands on the screen through the matrix at offset: the wave's slope and height, the fluid's
   * velocity (times scaleX, scaleY) with the wave's height, or the tree's sway, more at the top.
   */
  private static void fillStream(Buffer buffer, float smoothing, float aspect, int width, int height, float[] m, int offset, int kind, float scaleX, float scaleY) {
    // Writes 4*(width+1)*(height+1) floats by absolute index from the current position, without
    // moving it. A 2x2 grid writes 36 floats.
    FloatBuffer out = (FloatBuffer) buffer;
    float[] h = waves, u = stamU, v = stamV;
    int pos = out.position();
    for (int j = 0; j <= height; j++) {
      for (int i = 0; i <= width; i++) {
        float x = smoothing * ((float) i / width - 0.5f);
        float y = smoothing * ((float) j / height - 0.5f);
        // Reads the 4x4 matrix column by column and uses only x and y, with z at 0.
        float sx = m[offset] * x + m[offset + 4] * y + m[offset + 12];
        float sy = (m[offset + 1] * x + m[offset + 5] * y + m[offset + 13]) * aspect;
        float a = 0.0f, b = 0.0f, c = 0.0f;
        if (kind != STREAM_STAM && kind != STREAM_TREE && h != null) {
          int wx = cell(sx, waveW), wy = cell(sy, waveH);
          a = (at(h, waveW, waveH, wx + 1, wy) - at(h, waveW, waveH, wx - 1, wy)) * 0.5f;
          b = (at(h, waveW, waveH, wx, wy + 1) - at(h, waveW, waveH, wx, wy - 1)) * 0.5f;
          c = h[wy * waveW + wx];
        }
        // For STREAM_BOTH, the fluid velocity replaces the wave slope in a and b, and c keeps the
        // wave height.
        if ((kind == STREAM_STAM || kind == STREAM_BOTH) && u != null) {
          int k = cell(sy, stamH) * stamW + cell(sx, stamW);
          a = u[k] * scaleX;
          b = v[k] * scaleY;
        }
        if (kind == STREAM_TREE) {
          // The sway is 0 on the bottom row and the full angle on the top row.
          a = treeAngle * j / height;
        }
        out.put(pos++, a).put(pos++, b).put(pos++, c).put(pos++, c);
      }
    }
  }

  public static void getbufffor(Buffer buffer, float bgcolR, float bgcolG, int width, int height, float[] dest, int offset) {
    // bgcolR is passed as the smoothing and bgcolG as the aspect.
    fillStream(buffer, bgcolR, bgcolG, width, height, dest, offset, STREAM_WAVE, 1.0f, 1.0f);
  }

  /**
   * Writes one layer's quad at float index start: 4 vertices of x, y, z, u, v, its corners
   * (a padding-wide square) through the matrix at offset, its uv from the cell's width, height, u
   * and v at animOffset. It writes past the buffer's limit, as the batch needs.
   */
  public static void pushtextquadweffect(Buffer textBuff, int start, int height, int columns, float padding, float alpha, float[] dest, int offset, float[] animationStates, int animOffset, float[] uvPadding) {
    // The duplicate shares the floats but has its own position and limit. Clearing it allows
    // absolute puts up to capacity and leaves the caller's buffer state untouched. Writes 20
    // floats from start.
    FloatBuffer out = ((FloatBuffer) textBuff).duplicate();
    out.clear();
    int pos = start;
    for (int corner = 0; corner < 4; corner++) {
      // Corner order: 0 is (0,0), 1 is (1,0), 2 is (0,1), 3 is (1,1).
      float cx = corner % 2;
      float cy = corner / 2;
      float x = padding * (cx - 0.5f);
      float y = padding * (cy - 0.5f);
      out.put(pos++, dest[offset] * x + dest[offset + 4] * y + dest[offset + 12]);
      out.put(pos++, dest[offset + 1] * x + dest[offset + 5] * y + dest[offset + 13]);
      out.put(pos++, dest[offset + 2] * x + dest[offset + 6] * y + dest[offset + 14]);
      out.put(pos++, animationStates[animOffset] * cx + animationStates[animOffset + 2]);
      // v is flipped, so the cy 0 corners take the scaled v plus its offset.
      out.put(pos++, animationStates[animOffset + 1] * (1.0f - cy) + animationStates[animOffset + 3]);
    }
  }

  public static void stambuffer(Buffer textBuff, float bgcolR, float bgcolG, int width, int height, float[] dest, int offset, int deltaOffset, float deltaX, int step, float scale) {
    // deltaX scales the u velocity and scale scales v.
    fillStream(textBuff, bgcolR, bgcolG, width, height, dest, offset, STREAM_STAM, deltaX, scale);
  }

  /**
   * Zeroes count floats from the position without moving it.
   */
  public static void zerofloatbuff(Buffer dest, int count) {
    FloatBuffer out = (FloatBuffer) dest;
    int pos = out.position();
    for (int i = 0; i < count; i++) {
      out.put(pos + i, 0.0f);
    }
  }

  public static void initwaves(int width, int height) {
    // Replaces any earlier field with two zeroed ones, so waves start flat.
    waveW = width;
    waveH = height;
    waves = new float[width * height];
    wavesPrev = new float[width * height];
  }

  /**
   * One step of the tree's sway over x seconds: the spring pulls it back, and it keeps 98% of its
   * speed.
   */
  public static void runTreeStep(float x) {
    // Speed is updated first and the angle uses the new speed. With stiffness 20, angle 0.1 and x
    // 0.016, speed drops by 0.032 before the 0.98 damping.
    treeSpeed = (treeSpeed - treeStiffness * treeAngle * x) * 0.98f;
    treeAngle += treeSpeed * x;
  }

  public static void freewaves() {
    // After this, wave steps and drawing return at once, and streams give zero slope and height.
    waves = null;
    wavesPrev = null;
  }

  // Two triangles for each of the width*height cells of the grid createquadsanduv makes.
  public static void createquadsindices(Buffer dest, int width, int height) {
    // Relative puts: 6 indices a cell, width*height*6 in all. The last vertex index,
    // (width+1)*(height+1)-1, must fit in a short.
    ShortBuffer out = (ShortBuffer) dest;
    for (int j = 0; j < height; j++) {
      for (int i = 0; i < width; i++) {
        // a is a cell's lower-left vertex and c is the vertex one row above it.
        short a = (short) (j * (width + 1) + i);
        short c = (short) (a + width + 1);
        out.put(a).put((short) (a + 1)).put(c).put(c).put((short) (a + 1)).put((short) (c + 1));
      }
    }
  }

  public static void getbufffortree(Buffer wholeOffset, float halfWidth, float halfHeight, int treeLevel, int step, float[] l, int nodeOffset, int treesize) {
    // halfWidth is the smoothing, halfHeight the aspect, treeLevel the grid width and step its
    // height.
    fillStream(wholeOffset, halfWidth, halfHeight, treeLevel, step, l, nodeOffset, STREAM_TREE, 1.0f, 1.0f);
  }

  /**
   * Adds the drag (delX, delY), times reducefactor, to the fluid within maxOffs (at least one
   * cell) of the screen point (centerX, centerY).
   */
  public static void stamdiff2(float centerX, float centerY, float delX, float delY, float maxOffs, float reducefactor) {
    float[] u = stamU, v = stamV;
    if (u == null) {
      return;
    }
    // The radius is at least one cell spacing. With stamW 33 the spacing is 0.0625, so even a zero
    // maxOffs reaches the nearest cell.
    float radius = Math.max(maxOffs, 2.0f / (stamW - 1));
    for (int y = 0; y < stamH; y++) {
      for (int x = 0; x < stamW; x++) {
        // Cell x maps to -1..1, the same mapping cell() inverts.
        float dx = x * 2.0f / (stamW - 1) - 1.0f - centerX;
        float dy = y * 2.0f / (stamH - 1) - 1.0f - centerY;
        if (dx * dx + dy * dy <= radius * radius) {
          u[y * stamW + x] += delX * reducefactor;
          v[y * stamW + x] += delY * reducefactor;
        }
      }
    }
  }

  /**
   * Presses the wave field down by maxDepth along the segment from (fromX, fromY) to (toX,
   * toY), in screen units.
   */
  public static void drawdiff(float fromX, float fromY, float toX, float toY, int maxDepth) {
    float[] h = waves;
    if (h == null) {
      return;
    }
    // Taking one more sample than the field's larger side touches every cell along a full-span
    // segment. The height is set, not added.
    int steps = Math.max(waveW, waveH);
    for (int s = 0; s <= steps; s++) {
      float t = (float) s / steps;
      h[cell(fromY + (toY - fromY) * t, waveH) * waveW + cell(fromX + (toX - fromX) * t, waveW)] = -maxDepth;
    }
  }

  // Pushes the tree by push, capped at maxSize, times reduceFactor; a positive stiffness
  // replaces the tree's.
  public static void runTreeDiff(float push, float maxSize, float reduceFactor, float stiffness) {
    // The push is clamped to -maxSize..maxSize before reduceFactor.
    treeSpeed += Math.max(-maxSize, Math.min(maxSize, push)) * reduceFactor;
    if (stiffness > 0.0f) {
      treeStiffness = stiffness;
    }
  }

  public static void initstam(int width, int height, boolean wide) {
    stamW = width;
    stamH = height;
    // Replaces any earlier field with zeroed velocities.
    stamU = new float[width * height];
    stamV = new float[width * height];
  }

  /**
   * One step of the fluid: randData relaxation passes spread its velocity to the neighbours at
   * addForce * timeStep per cell, then it loses decreaseTime of itself.
   */
  public static void runstamstep(float decreaseTime, float addForce, float foo1, float foo2, float timeStep, int randData) {
    float[] u = stamU, v = stamV;
    if (u == null) {
      return;
    }
    // Scaled by the cell count. addForce 0.001, timeStep 1 and a 32x32 field give a rate of 1.024.
    float rate = addForce * timeStep * stamW * stamH;
    for (int n = 0; n < randData; n++) {
      for (int k = 0; k < 2; k++) {
        float[] f = k == 0 ? u : v;
        for (int y = 0; y < stamH; y++) {
          for (int x = 0; x < stamW; x++) {
            float around = at(f, stamW, stamH, x - 1, y) + at(f, stamW, stamH, x + 1, y) + at(f, stamW, stamH, x, y - 1) + at(f, stamW, stamH, x, y + 1);
            // Updated in place, so later cells see already updated neighbours. Dividing by
            // 1+4*rate keeps each pass bounded for any positive rate.
            f[y * stamW + x] = (f[y * stamW + x] + rate * around) / (1.0f + 4.0f * rate);
          }
        }
      }
    }
    for (int k = 0; k < u.length; k++) {
      // decreaseTime 0.1 keeps 90% of the velocity each step.
      u[k] *= 1.0f - decreaseTime;
      v[k] *= 1.0f - decreaseTime;
    }
  }

  /**
   * One step of the wave field: each point is pulled toward its neighbours at speed time (a
   * quarter of it a neighbour) and keeps delta of its height.
   */
  public static void calcwavestep4(float time, float delta) {
    // On entry, next holds the step before h and is overwritten with the new step. Each point
    // becomes 2h - previous plus the neighbour pull, then is scaled by delta.
    float[] h = waves, next = wavesPrev;
    if (h == null || next == null) {
      return;
    }
    for (int y = 0; y < waveH; y++) {
      for (int x = 0; x < waveW; x++) {
        int k = y * waveW + x;
        float around = at(h, waveW, waveH, x - 1, y) + at(h, waveW, waveH, x + 1, y) + at(h, waveW, waveH, x, y - 1) + at(h, waveW, waveH, x, y + 1);
        next[k] = (2.0f * h[k] - next[k] + time * 0.25f * (around - 4.0f * h[k])) * delta;
      }
    }
    // Swapping makes the step just used the previous one for the next call, with no copy.
    wavesPrev = h;
    waves = next;
  }

  public static void stambufferwave(Buffer textBuff, float bgcolR, float bgcolG, int width, int height, float[] dest, int offset) {
    // Fluid velocity together with the wave height.
    fillStream(textBuff, bgcolR, bgcolG, width, height, dest, offset, STREAM_BOTH, 1.0f, 1.0f);
  }

  public static void stambufferwithwaveeffect(Buffer textBuff, float bgcolR, float bgcolG, int width, int height, float[] dest, int offset, int deltaOffset, float deltaX, int step, float scale) {
    fillStream(textBuff, bgcolR, bgcolG, width, height, dest, offset, STREAM_BOTH, deltaX, scale);
  }

  /**
   * The (numQuads+1)*(deltaBtwnQuads+1) vertices x, y, fromBegin, u, v of a grid from (halfWidth,
   * halfHeight) across (xOff, yOff), row by row from the bottom; v runs from 1 at the bottom to 0
   * at the top, as bitmap rows do.
   */
  public static void createquadsanduv(Buffer bigBuffer, float halfWidth, float halfHeight, float xOff, float yOff, int numQuads, int deltaBtwnQuads, float fromBegin) {
    // Relative puts of 5 floats a vertex, numQuads+1 a row. This matches createquadsindices with
    // width numQuads and height deltaBtwnQuads.
    FloatBuffer out = (FloatBuffer) bigBuffer;
    for (int j = 0; j <= deltaBtwnQuads; j++) {
      for (int i = 0; i <= numQuads; i++) {
        float u = (float) i / numQuads;
        float v = (float) j / deltaBtwnQuads;
        out.put(halfWidth + xOff * u).put(halfHeight + yOff * v).put(fromBegin).put(u).put(1.0f - v);
      }
    }
  }

  /*
   * JSON handles: a parsed text and each item read from it get a handle above 0 (0 is none);
   * jsondelete frees a root with every handle taken from it. An object's members are its items in
   * document order. Item types: 0 object, 1 array, 2 string, 3 null (an empty slot), 4 number,
   * 5 boolean, -1 no such item.
   */
  private static final Hashtable jsonItems = new Hashtable();
  private static int lastHandle = 0;

  private static final class JsonItem {
    final Object value;
    final String name;
    final int root;

    JsonItem(Object value, String name, int root) {
      this.value = value;
      this.name = name;
      this.root = root;
    }
  }

  private static int addJson(Object value, String name, int parent) {
    synchronized (jsonItems) {
      // Handles are never reused. A root is its own root, and an item takes its parent's root, so
      // parent must be a live handle.
      int handle = ++lastHandle;
      jsonItems.put(handle, new JsonItem(value, name, parent == 0 ? handle : ((JsonItem) jsonItems.get(parent)).root));
      return handle;
    }
  }

  private static Object jsonValue(int handle) {
    JsonItem item = (JsonItem) jsonItems.get(handle);
    // An unknown or deleted handle reads as null, so callers return 0, null or -1.
    return item == null ? null : item.value;
  }

  // The item at pos and the name it has there, or null.
  private static Object[] jsonAt(int object, int pos) {
    Object value = jsonValue(object);
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      return pos >= 0 && pos < array.length() ? new Object[] { array.opt(pos), null } : null;
    }
    if (value instanceof JSONObject) {
      // Walks the keys on every call, so reaching position pos takes pos steps.
      Iterator names = ((JSONObject) value).keys();
      for (int i = 0; names.hasNext(); i++) {
        String name = (String) names.next();
        if (i == pos) {
          return new Object[] { ((JSONObject) value).opt(name), name };
        }
      }
    }
    return null;
  }

  private static double number(Object[] item) {
    // Numbers and numeric strings read as double. Anything else, null and booleans included, reads
    // as 0.
    Object value = item == null ? null : item[0];
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    try {
      return value instanceof String ? Double.parseDouble((String) value) : 0.0;
    } catch (NumberFormatException e) {
      return 0.0;
    }
  }

  public static int jsonparse(String dat) {
    try {
      Object root = new JSONTokener(dat).nextValue();
      // Only an object or array root gets a handle. Scalars and unparsable text give 0.
      if (root instanceof JSONObject || root instanceof JSONArray) {
        return addJson(root, null, 0);
      }
    } catch (Exception e) {
      // not JSON
    }
    return 0;
  }

  public static void jsondelete(int handle) {
    synchronized (jsonItems) {
      for (Iterator i = jsonItems.values().iterator(); i.hasNext(); ) {
        // Only a root handle frees anything. Passing an item handle removes nothing, because items
        // carry their root's handle.
        if (((JsonItem) i.next()).root == handle) {
          i.remove();
        }
      }
    }
  }

  public static int jsonarraysize(int object) {
    Object value = jsonValue(object);
    // For an object, the size is its member count.
    return value instanceof JSONArray ? ((JSONArray) value).length() : (value instanceof JSONObject ? ((JSONObject) value).length() : 0);
  }

  public static String jsonarraystring(int object, int pos) {
    Object[] item = jsonAt(object, pos);
    // A missing item or JSON null gives null. Numbers and booleans give their text.
    return item == null || item[0] == null || item[0] == JSONObject.NULL ? null : item[0].toString();
  }

  public static int jsonarrayint(int object, int pos) {
    // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
    return (int) number(jsonAt(object, pos));
  }

  public static float jsonarrayfloat(int object, int pos) {
    return (float) number(jsonAt(object, pos));
  }

  public static double jsonarraydouble(int object, int pos) {
    return number(jsonAt(object, pos));
  }

  public static int jsonarrayitem(int object, int pos) {
    Object[] item = jsonAt(object, pos);
    // Each call makes a new handle, even for the same item. All of them live until their root is
    // deleted.
    return item == null ? 0 : addJson(item[0], (String) item[1], object);
  }

  public static int jsonarrayitemtype(int object, int pos) {
    Object[] item = jsonAt(object, pos);
    if (item == null) {
      return -1;
    }
    Object value = item[0];
    // JSONObject.NULL is none of the listed classes, so it falls to 3.
    return value instanceof JSONObject ? 0 : value instanceof JSONArray ? 1 : value instanceof String ? 2 : value instanceof Number ? 4 : value instanceof Boolean ? 5 : 3;
  }

  public static String jsonname(int object) {
    JsonItem item = (JsonItem) jsonItems.get(object);
    return item == null ? null : item.name;
  }

  public static int jsonobject(int object, String name) {
    Object value = jsonValue(object);
    Object member = value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
    // A missing member and a JSON null member both give 0.
    return member == null || member == JSONObject.NULL ? 0 : addJson(member, name, object);
  }

  public static int jsonint(int object, String name) {
    Object value = jsonValue(object);
    return (int) number(new Object[] { value instanceof JSONObject ? ((JSONObject) value).opt(name) : null });
  }

  // Text in float buffers: one UTF-8 byte a float, ended by a 0; returns the byte count.
  public static int putUTFString(String d, float[] str, int offset) {
    byte[] bytes = d.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++) {
      // str needs bytes.length+1 slots from offset; "é" takes 3. Bytes are kept as 0..255, which
      // floats hold exactly.
      str[offset + i] = bytes[i] & 0xFF;
    }
    str[offset + bytes.length] = 0.0f;
    return bytes.length;
  }

  // Reads from the offset length up to the ending 0.
  public static String getUTFString(float[] str, int length) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Stops at a 0 or at the end of the array. A U+0000 in the text ends it early.
    for (int i = length; i < str.length && str[i] != 0.0f; i++) {
      bytes.write((int) str[i]);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  public static String getUTFString2(byte[] buff, int offs, int len) {
    return new String(buff, offs, len, StandardCharsets.UTF_8);
  }

  /**
   * Walks a pack, a zip archive, and gives its file count and total unpacked size, or null for
   * data that is no archive. With buff, it also unpacks the files back to back into it, with their
   * names, offsets and sizes.
   */
  private static int[] readPack(byte[] d, byte[] buff, String[] name, int[] offset, int[] size) {
    // "PK" 3 4 is the zip local file header signature.
    if (d == null || d.length < 4 || d[0] != 'P' || d[1] != 'K' || d[2] != 3 || d[3] != 4) {
      return null;
    }
    int count = 0;
    int total = 0;
    byte[] chunk = new byte[8192];
    try {
      ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(d));
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.isDirectory()) {
          continue;
        }
        int start = total;
        // buff must hold the total, so callers size it first with a null buff.
        for (int n; (n = zip.read(chunk)) > 0; total += n) {
          if (buff != null) {
            System.arraycopy(chunk, 0, buff, total, n);
          }
        }
        if (buff != null) {
          name[count] = entry.getName();
          offset[count] = start;
          size[count] = total - start;
        }
        count++;
      }
    } catch (IOException | RuntimeException e) {
      return null;
    }
    return new int[] { count, total };
  }

  public static int getDecompressedFileNums(byte[] str) {
    int[] pack = readPack(str, null, null, null, null);
    return pack == null ? -1 : pack[0];
  }

  public static int getDecompressedBuffLength(byte[] str) {
    int[] pack = readPack(str, null, null, null, null);
    return pack == null ? -1 : pack[1];
  }

  public static int getDecompressed(byte[] d, byte[] str, String[] name, int[] offset, int[] size) {
    // 0 means unpacked and 1 means failed.
    return readPack(d, str, name, offset, size) == null ? 1 : 0;
  }
}
