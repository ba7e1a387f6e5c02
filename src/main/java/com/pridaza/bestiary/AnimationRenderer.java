/*
 * Draws a list of animation cells with OpenGL ES 2.0, each cell with its own texture and a grid
 * mesh of screenWidth by screenHeight quads. init links the one shader program and builds three
 * shared square grids, a shared quad index buffer and a grid for each cell. onFrame and getLayer
 * insert and remove cells while keeping cells, atlasSources, textureNames and the GL id arrays in
 * the same order. Each update advances every cell, then walks each active cell's layerIds. Per
 * layer it sets blend or stencil state and either draws the layer's grid with a distortion
 * attribute filled by BuffHelper, or collects runs of matching layers as quads in textBuffer and
 * draws them in one call.
 */
package com.pridaza.bestiary;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.PackedAssets;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Renders animation layers as distorted grids and batches text quads
 * into a shared client-side vertex buffer.
 */
final class AnimationRenderer extends GlRenderer
{

  /**
   * Cells in draw order; index i matches textureIds[i], cellVertexBufferIds[i],
   * cellIndexBufferIds[i], atlasSources[i], textureNames[i] and the pair vertexBufferIds[2i],
   * [2i+1]. Null when there are no cells; getFrame and onPauseChanged do not check for that.
   */
  public AnimationPlayer[] cells;
  private static int MODE_NONE = 0;
  private static int MODE_ONE = 1;
  private static int MODE_TWO = 2;
  private static int MODE_THREE = 3;
  private static int MODE_FOUR = 4;
  /**
   * Column-major 4x4 identity, loaded as MVPMatrix for batched quads so their positions pass
   * through unchanged apart from the ScreenRes scale.
   */
  static float[] IDENTITY_MATRIX = new float[] {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
  /**
   * UVMatrix value whose xy scale of 1 and zw offset of 0 make tc2 equal txuv in the vertex
   * shader.
   */
  static float[] DEFAULT_UV_PARAMS = new float[] {1.0f, 1.0f, 0.0f, 0.0f};
  /**
   * Length of the vparams uniform array per program; entry 0 also sizes the array declared in
   * VERTEX_SHADER, and with one program only entry 0 is read.
   */
  private static final int[] PARAM_COUNTS = new int[] {12, 6, 6, 6, 12, 6};
  /**
   * vparams used for layers with distortion mode 1: entries 8 and 9 scale myTxUV by 1 and all
   * others are 0, so txuv equals myTxUV and no distortion offset reaches the position or the
   * texture coordinate.
   */
  private static final float[] ZERO_WAVE_PARAMS = new float[] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f};
  /**
   * Client-side float4 per grid vertex fed to the myXDistort attribute; sized for bufferCapacity
   * vertices and refilled before each draw that reads it.
   */
  FloatBuffer effectBuffer;

  /**
   * Transformed xy is scaled by ScreenRes; myTxUV is scaled by vparams[8..9] and offset by
   * vparams[10..11] times (myXDistort.zw + 0.5), then mapped by UVMatrix. myXDistort.xy and .zw
   * then shift the texture coordinate through vparams[2..5] and the position through vparams[6..7]
   * and [0..1], while z and w pass through.
   */
  private static final String VERTEX_SHADER = "uniform mediump vec2  ScreenRes;\r\nuniform mediump mat4  MVPMatrix;\r\nuniform mediump vec4  UVMatrix;\r\nuniform mediump float vparams[" + PARAM_COUNTS[0] + "];\r\nattribute mediump vec3 myVertex;\r\nattribute mediump vec2 myTxUV;\r\nattribute mediump vec4 myXDistort;\r\nvarying mediump vec2 tCoord;\r\nvoid main()\r\n{\r\nmediump vec4 pos4 = MVPMatrix*vec4(myVertex,1.0);\r\nmediump vec2 pos = pos4.xy*ScreenRes;\r\nmediump vec2 txuv = myTxUV*vec2(vparams[8],vparams[9]) + vec2(vparams[10],vparams[11])*(myXDistort.zw + vec2(0.5,0.5));\r\nmediump vec2 tc2 = UVMatrix.xy*txuv + UVMatrix.zw;\r\ntCoord.xy = tc2 + myXDistort.xy*vec2(vparams[2],vparams[3])+myXDistort.zw*vec2(vparams[4],vparams[5]);\r\ngl_Position = vec4(pos + myXDistort.zw * vec2(vparams[0],vparams[1])+ myXDistort.xy * vec2(vparams[6],vparams[7]), pos4.z, pos4.w);\r\n}\r\n";
  /**
   * Sources come in vertex and fragment pairs, so length >> 1 is the program count, here 1. The
   * fragment shader adds add_vec, scaled by the texel's alpha, to the texel.
   */
  private static final String[] SHADER_SOURCES = { VERTEX_SHADER, "uniform sampler2D draw_tex;\r\nuniform mediump vec4  add_vec;\r\nvarying mediump vec2 tCoord;\r\n\r\nvoid main()\r\n{\r\nmediump vec4 res = texture2D(draw_tex, tCoord);\r\ngl_FragColor = (res.a*add_vec + res);\r\n}\r\n" };
  /**
   * Per-program attribute and uniform locations cached in init; many uploads check for -1 before
   * using them.
   */
  int[] vertexAttrLocs;
  int[] uvAttrLocs;
  int[] distortAttrLocs;
  int[] vparamsLocs;
  int[] mvpMatrixLocs;
  int[] uvMatrixLocs;
  int[] mulVecLocs;
  int[] addVecLocs;
  /**
   * Neutral mul_vec and add_vec values; a zero add_vec makes the fragment shader output the texel
   * unchanged.
   */
  float[] whiteColor;
  float[] zeroColor;

  /**
   * Vertex count effectBuffer holds, at 4 floats per vertex, so the buffer is bufferCapacity * 16
   * bytes. Once init or onFrame has sized it, it is at least 2600.
   */
  int bufferCapacity;

  /**
   * Uniform scale by 4, passed to stambuffer and stambufferwave in place of a layer's model
   * matrix.
   */
  float[] scaleMatrix4;
  /**
   * Batch of quads: 5 floats (x, y, z, u, v) per vertex and 4 vertices, so 20 floats, per quad.
   * 2600 vertices hold 650 quads, the same count quadIndexBuffer covers.
   */
  FloatBuffer textBuffer;
  int[] cellVertexBufferIds;
  int[] cellIndexBufferIds;
  int[] texInstances;
  int[] vbInstances;
  /**
   * Shared element buffer with six indices per quad for 650 quads; it is the last id in
   * vertexBufferIds.
   */
  int quadIndexBuffer;
  /**
   * Incremented on every update call, including calls before initialization.
   */
  int frameCount;
  boolean initialized2;
  /**
   * Scratch storage reused by every uploadGridBuffers call and cleared after each upload.
   */
  ShortBuffer indexBuffer;
  FloatBuffer vertexBuffer;
    
  int largestGridSize;
  /**
   * Makes no GL call itself; the program, textures and GL buffers come from init. smoothing 0.5
   * makes each grid span -0.25 to 0.25 in uploadGridBuffers.
   */
  public AnimationRenderer(final String[] atlases, final AnimationPlayer[] anim, final PackedAssets[] asset, final float f)
  {
    super(atlases,  asset, AnimationRenderer.SHADER_SOURCES.length >> 1);
    bufferCapacity = 0;
    // One slot per program, indexed by shaderIndex in update.
    this.vertexAttrLocs = new int[AnimationRenderer.SHADER_SOURCES.length >> 1];
    this.uvAttrLocs = new int[AnimationRenderer.SHADER_SOURCES.length >> 1];
    this.distortAttrLocs = new int[AnimationRenderer.SHADER_SOURCES.length >> 1];
    this.vparamsLocs = new int[AnimationRenderer.SHADER_SOURCES.length >> 1];
    this.mvpMatrixLocs = new int[AnimationRenderer.SHADER_SOURCES.length >> 1];
    this.uvMatrixLocs = new int[AnimationRenderer.SHADER_SOURCES.length >> 1];
    this.mulVecLocs = new int[AnimationRenderer.SHADER_SOURCES.length >> 1];
    this.addVecLocs = new int[AnimationRenderer.SHADER_SOURCES.length >> 1];
    this.whiteColor = new float[] {1.0f,  1.0f, 1.0f, 1.0f};
	this.zeroColor = new float[] {0.0f,  0.0f, 0.0f, 0.0f};
	this.scaleMatrix4 = new float[] {4.0f, 0.0f, 0.0f, 0.0f, 0.0f, 4.0f, 0.0f, 0.0f, 0.0f, 0.0f, 4.0f, 0.0f, 0.0f, 0.0f, 0.0f, 4.0f};

	this.largestGridSize = -1;
	this.frameCount = 0;
	this.initialized2 = false;
    smoothing = 0.5f;
    fieldOfView = f;
    this.cells = anim;
    // 110592 bytes give 55296 shorts and 188180 bytes give 47045 floats, exactly a 96x96 grid:
    // 96*96*6 indices and 97*97*5 floats. A larger grid makes the limit calls in uploadGridBuffers
    // throw IllegalArgumentException.
    this.indexBuffer = ByteBuffer.allocateDirect(110592).order(ByteOrder.nativeOrder()).asShortBuffer();
    this.vertexBuffer = ByteBuffer.allocateDirect(188180).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }
  
  /**
   * Builds a grid of widthScreens by textHeightScreens quads in the scratch buffers and uploads it
   * as static data into the given vertex buffer id (cornerOffset) and index buffer id
   * (edgeOffset). The GL context must be current.
   */
  @SuppressWarnings("cast")
private void uploadGridBuffers(final int widthScreens, final int textHeightScreens, final int cornerOffset, final int edgeOffset, final ShortBuffer indices, final FloatBuffer vertices)
  {
	  
    // The grid spans smoothing on each axis, centred on the origin: with smoothing 0.5 it runs
    // from -0.25 to 0.25.
    final float x_min = -this.smoothing / 2.0f;
    final float y_min = -this.smoothing / 2.0f;
    final float x_extent = this.smoothing;
    final float y_extent = this.smoothing;
    ((Buffer)vertices).limit((widthScreens + 1) * (textHeightScreens + 1) * 5);
    ((Buffer)vertices).position(0);
    // 5 floats for each of (w+1)*(h+1) vertices; a 3x3 grid needs 16 vertices and so 80 floats,
    // and the limit above is set to match before filling.
    BuffHelper.createquadsanduv(vertices, x_min, y_min, x_extent, y_extent, widthScreens, textHeightScreens, 0.0f);
    ((Buffer)vertices).position(0);
    ((Buffer)indices).position(0);
    ((Buffer)indices).limit(widthScreens * textHeightScreens * 6);
    // Six indices, two triangles, per quad; a 3x3 grid needs 54.
    BuffHelper.createquadsindices(indices, widthScreens, textHeightScreens);
    ((Buffer)indices).position(0);
    // The byte sizes come from the buffer limits.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cornerOffset);
    // Positions were reset to 0, so glBufferData reads each buffer from its start.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.limit() * 4, vertices, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, edgeOffset);
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.limit() * 2, indices, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    // clear restores position 0 and full limit, leaving the shared scratch buffers in a known
    // state for the next upload.
    vertices.clear();
    indices.clear();
  }
  
  /**
   * Only the low byte of mode picks the action; for 111 the upper three bytes carry the clear
   * colour. Codes not listed change no GL state.
   */
  private static void applyRenderMode(final int mode, final AnimationPlayer cell)
  {
    switch (mode & 0xFF) {
      // 0 selects premultiplied-alpha blending.
      case 0:
          GLES20.glEnable(GLES20.GL_BLEND);
          GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        break;
      case 1:
          GLES20.glDisable(GLES20.GL_BLEND);
        break;
      // 2 clears to a fixed colour, then blends with GL_ONE_MINUS_SRC_COLOR.
      case 2:
          GLES20.glClearColor(0.3f, 0.3f, 0.0f, 1.0f);
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
          GLES20.glEnable(GLES20.GL_BLEND);
          GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        break;
      // 112 (0x70): each of the top three bytes of the cell's stateTypes[0] shifts a 0.65 base by
      // (byte - 127) / 255, so 127 gives 0.65 and 255 about 1.15, which glClearColor clamps to 1.
      // With a null cell nothing is cleared, and the blend function stays as it was.
      case 112:
        if (cell != null) {
          final int clearColour = cell.stateTypes[0];
          GLES20.glClearColor(0.65f + ((clearColour >> 24 & 0xFF) - 127) / 255.0f, 0.65f + ((clearColour >> 16 & 0xFF) - 127) / 255.0f, 0.65f + ((clearColour >> 8 & 0xFF) - 127) / 255.0f, 1.0f);
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        break;
      // 111 (0x6F): the colour comes from the top three bytes of mode, so mode 111 itself gives
      // black and 0xFF00006F gives red. Colour, depth and stencil are all cleared.
      case 111:
          GLES20.glClearColor((mode >> 24 & 0xFF) / 255.0f, (mode >> 16 & 0xFF) / 255.0f, (mode >> 8 & 0xFF) / 255.0f, 1.0f);
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
          GLES20.glEnable(GLES20.GL_BLEND);
        break;
      default:
        break;
    }
  }
  
  /**
   * Linear search for the first cell whose startState equals animRef; null when none matches or
   * there are no cells.
   */
  @Override
public final AnimationPlayer getAnim(final int animRef) {
	    if (this.cells != null) {
	      for (int i = 0; i < this.cells.length; ++i) {
	        if (this.cells[i].startState == animRef) {
	          return this.cells[i];
	        }
	      }
	    }
	    return null;
	  }
  
  /**
   * After super.release, each cell releases itself, and the scratch index and vertex buffers are
   * dropped.
   */
  @Override
public final void release() {
	    super.release();
	    // The cells array is null once its last cell was removed through getLayer.
	    if (this.cells != null) {
	      for (int i = 0; i < this.cells.length; ++i) {
	        this.cells[i].release();
	      }
	    }
	    this.indexBuffer = null;
	    this.vertexBuffer = null;
	  }
  
  /**
   * Advances every cell, then draws each active cell in array order, layer by layer, with program
   * 0. dx, dxP, dy and dyP reach only the BuffHelper fills for subModes 1 and 5.
   */
  @Override
public final void update(final int dx, final float dxP, final int dy, final float dyP, final long lastTime, final long time) {
	    ++this.frameCount;
		    if (!this.initialized || this.cells == null) {
		      return;
		    }
		    // All cells advance, active or not, before any drawing.
		    for (int i = 0; i < this.cells.length; ++i) {
		      this.cells[i].update(lastTime, time);
		    }
		    // animCount counts the active cells reached so far; only the first can trigger the
		    // full clear below.
		    int animCount = 0;
		    int lastShaderIndex = -1;
		    for (int index = 0; index < this.cells.length; ++index) {
		      final AnimationPlayer cell = this.cells[index];
		      if (!cell.active) {
		        continue;
		      }
		      ++animCount;
		      // Both branches yield 0, so every cell uses program 0 and glUseProgram runs once per
		      // update.
		      final int shaderIndex = (cell.shapeCount == 0) ? 0 : 0;
		      if (lastShaderIndex != shaderIndex) {
		          GLES20.glUseProgram(this.programIds[shaderIndex]);
		        lastShaderIndex = shaderIndex;
		      }
		      // Texture i belongs to cell i.
		      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[index]);
		      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		      // Unless the first active cell clears through its own code 111 or 112, mode 111 with
		      // zero upper bytes clears colour, depth and stencil to opaque black.
		      if (animCount == 1 && (cell.blendMode & 0xFF) != 0x6F && (cell.blendMode & 0xFF) != 0x70) {
		        applyRenderMode(111, cell);
		      }
		      applyRenderMode(cell.blendMode, cell);
		      // Grid vertices are 20 bytes: position as 3 floats at byte 0 and texture coordinate
		      // as 2 floats at byte 12. Each attribute records the buffer bound when its pointer
		      // is set, so ARRAY_BUFFER can be unbound right after.
		      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.cellVertexBufferIds[index]);
		      GLES20Fix.glVertexAttribPointer(this.vertexAttrLocs[shaderIndex], 3, GLES20.GL_FLOAT, false, 20, 0);
		      GLES20.glEnableVertexAttribArray(this.vertexAttrLocs[shaderIndex]);
		      if (this.uvAttrLocs[shaderIndex] != -1) {
		        GLES20Fix.glVertexAttribPointer(this.uvAttrLocs[shaderIndex], 2, GLES20.GL_FLOAT, false, 20, 12);
		        GLES20.glEnableVertexAttribArray(this.uvAttrLocs[shaderIndex]);
		      }
		      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		      // The cell's index buffer stays bound for glDrawElements calls with offset 0.
		      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.cellIndexBufferIds[index]);
		      // Seeding with the cell's blend mode lets a layer whose code equals it skip a
		      // repeated glBlendFunc.
		      int lastBlendMode = cell.blendMode;
		      if (this.mulVecLocs[shaderIndex] != -1) {
		          GLES20.glUniform4fv(this.mulVecLocs[shaderIndex], 1, this.whiteColor, 0);
		      }
		      if (this.addVecLocs[shaderIndex] != -1) {
		          GLES20.glUniform4fv(this.addVecLocs[shaderIndex], 1, this.zeroColor, 0);
		      }
	            // Same uniform values setOffset writes; ScreenRes y is offsetX / offsetY.
	            if (this.getLocation("ScreenRes", shaderIndex) != -1) {
	                GLES20.glUniform2f(this.getLocation("ScreenRes", shaderIndex), 1.0f, this.offsetX / this.offsetY);
	            }
	            if (this.getLocation("draw_tex", shaderIndex) != -1) {
	                GLES20.glUniform1i(this.getLocation("draw_tex", shaderIndex), 0);
	            }
	            // Pads shaderParams to PARAM_COUNTS entries (12). Null becomes all zeros; a
	            // shorter array, say of 8, is copied into a new 12-entry array whose entries 8 to
	            // 11 are 0. A longer array is kept and only its first 12 entries are sent.
	            if (this.vparamsLocs[shaderIndex] != -1) {
		        final int len = AnimationRenderer.PARAM_COUNTS[shaderIndex];
		        if (cell.shaderParams == null) {
		          cell.shaderParams = new float[len];
		          for (int k = 0; k < len; ++k){
		            cell.shaderParams[k] = 0.0f;
		          }
		        }
		        if (cell.shaderParams.length < len) {
		          final float[] oldParams = cell.shaderParams;
		          cell.shaderParams = new float[len];
		          for (int k = 0; k < oldParams.length; ++k) {
		            cell.shaderParams[k] = oldParams[k];
		          }
		        }
		            if (this.vparamsLocs[shaderIndex] != -1) {
		          GLES20.glUniform1fv(this.vparamsLocs[shaderIndex], AnimationRenderer.PARAM_COUNTS[shaderIndex], cell.shaderParams, 0);
		            }
		      }
		      ((Buffer)this.textBuffer).position(0);
		      // For xDistort 3 the distortion attribute is zero over the whole grid, set once
		      // here; the per-layer distortion fill below is skipped for such cells.
		      if (cell.xDistort == 3) {
		        ((Buffer)this.effectBuffer).position(0);
		        ((Buffer)this.effectBuffer).limit((cell.screenWidth + 1) * (cell.screenHeight + 1) * 4);
		        BuffHelper.zerofloatbuff(this.effectBuffer, this.effectBuffer.limit());
		        GLES20.glVertexAttribPointer(this.distortAttrLocs[shaderIndex], 4, GLES20.GL_FLOAT, false, 0, this.effectBuffer);
		        GLES20.glEnableVertexAttribArray(this.distortAttrLocs[shaderIndex]);
		      }
		      // lastMode 0 draws a layer from a grid, 1 and 4 add the layer as a quad to
		      // textBuffer, 2 draws the collected quads, and 3 adds the layer and then draws.
		      // lastColor starts at 0x7F7F7F7F, whose bytes all map to 0 below, matching the zero
		      // add_vec set above. extraWaveEffects is the position of the last layer in a
		      // detected run, -1 for none.
		      int lastMode = 0;
		      int lastColor = 0x7F7F7F7F;
		      int textBufferIndex = 0;
		      boolean needsRebind = false;
		      int l = 0;
		      int extraWaveEffects = -1;
		      int textCount = 0;
		      while (l < cell.layerIds.length) {
		        final int layer = cell.layerIds[l];
		        // Float offset of this layer's UVMatrix in cell.texCoords; a negative value keeps
		        // the layer from drawing.
		        final int animOffset = cell.animCounts[layer];
		        final int flags = cell.stateFlags[layer];
		        // The low byte of flags is the layer's blend or control code. Bits 8 to 13 must be
		        // non-zero for the layer to draw, change blending or change the add vector.
		        int alphaWhole = flags & 0xFF;
		        int color = cell.stateKinds[layer];
		        final int alphaFloat = flags >> 8 & 0xFFFFFF & 0x3F;
		        // On the last layer of a run, mode 3 adds that layer and then flushes the batch.
		        if (l == extraWaveEffects) {
		          lastMode = 3;
		        }
		        // Codes 10 and 11 steer batching directly: 11 starts collecting and 10 flushes.
		        if (alphaWhole == 10) {
		          lastMode = 2;
		        }
		        if (alphaWhole == 11) {
		          lastMode = 1;
		        }
		        // Runs are detected only for cells with xDistort 7 while in grid mode. The scan
		        // stops at the first later layer whose animCounts, stateFlags or stateKinds
		        // differ, and needs at least one matching neighbour. Example: positions 2, 3 and 4
		        // match and 5 differs, so extraWaveEffects becomes 4; positions 2 and 3 are added
		        // in mode 4, and position 4 in mode 3, which then draws all three quads in one
		        // call.
		        if (cell.xDistort == 7 && lastMode != 1 && lastMode != 2 && lastMode != 4 && lastMode != 3 && animOffset >= 0 && alphaFloat > 0) {
		          boolean goodTextBuffer = false;
		          int next = l + 1;
		          for (; next < cell.layerIds.length; ++next) {
		            final int nextLayer = cell.layerIds[next];
		            if (cell.animCounts[nextLayer] != animOffset || cell.stateFlags[nextLayer] != flags || cell.stateKinds[nextLayer] != color) {
		              break;
		            }
		            goodTextBuffer = true;
		          }
		          if (goodTextBuffer) {
		            textCount = 0;
		            textBufferIndex = 0;
		            lastMode = 4;
		            extraWaveEffects = next - 1;
		          }
		        }
		        // Blend codes apply only to visible layers outside mode 1, not while
		        // cell.blendMode is 1 (the value applyRenderMode maps to disabled blending), and
		        // not when unchanged. In the else branch alphaWhole is reset so lastBlendMode
		        // keeps the code in force.
		        if (alphaFloat > 0 && lastMode != 1) {
		          if (cell.blendMode != 1 && alphaWhole != lastBlendMode) {
		            switch (alphaWhole) {
		              case 0:
		                  GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		                break;
		              case 14:
		                  GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_SRC_COLOR);
		                break;
		              case 2:
		                  GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
		                break;
		              // Codes 3 and 4 both select additive blending.
		              case 3:
		                  GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		                break;
		              case 4:
		                  GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		                break;
		              case 5:
		                  GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE);
		                break;
		              case 6:
		                  GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
		                break;
		              case 7:
		                  GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ZERO);
		                break;
		              // Code 8 writes stencil value 1 wherever later draws land, with colour
		              // writes off; code 9 turns colour writes back on and stops the stencil test.
		              case 8:
		                  GLES20.glColorMask(false, false, false, false);
		                  GLES20.glEnable(GLES20.GL_STENCIL_TEST);
		                  GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 1);
		                  GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
		                break;
		              case 9:
		                  GLES20.glColorMask(true, true, true, true);
		                  GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		                break;
		              // Any other code, 10 and 11 among them, leaves the blend state as it is.
		              default:
		                break;
		            }
		          }
		        }
		        else {
		          alphaWhole = lastBlendMode;
		        }
		        // Each byte of color maps to (byte - 127) / 127: 0xFF gives about 1.008, 0x7F
		        // gives 0, 0x00 gives -1. The top byte lands in add_vec.x (red) and the low byte
		        // in add_vec.w, so 0xFF7F7F7F adds about one texel alpha to red. When skipped,
		        // color reverts so lastColor is kept.
		        if (lastColor != color && alphaFloat != 0) {
		          final float cr = ((color & 0xFF) - 127) / 127.0f;
		          final float cg = ((color >> 8 & 0xFF) - 127) / 127.0f;
		          final float cb = ((color >> 16 & 0xFF) - 127) / 127.0f;
		          final float ca = ((color >> 24 & 0xFF) - 127) / 127.0f;
		          if (this.addVecLocs[shaderIndex] != -1) {
		              GLES20.glUniform4f(this.addVecLocs[shaderIndex], ca, cb, cg, cr);
		          }
		        }
		        else {
		          color = lastColor;
		        }
		        switch (lastMode) {
		          // Case 3 has no break: after adding the layer it falls into the flush of case 2.
		          case 3:
		            if (animOffset >= 0 && alphaFloat > 0) {
		              BuffHelper.pushtextquadweffect(this.textBuffer, textBufferIndex, 1, 1, this.smoothing, this.offsetX / this.offsetY, cell.modelMatrices, layer * 16, cell.texCoords, animOffset, cell.shaderParams);
		              ++textCount;
		              textBufferIndex += 20;
		            }
		          case 2:
		            // Flushes only when quads are waiting and this layer is visible. The
		            // distortion is zero for all textCount * 4 vertices (16 floats per quad), and
		            // identity MVPMatrix with DEFAULT_UV_PARAMS leaves batched positions and
		            // coordinates untransformed apart from ScreenRes and vparams.
		            if (textBufferIndex > 0 && alphaFloat > 0) {
		              ((Buffer)this.effectBuffer).position(0);
		              ((Buffer)this.effectBuffer).limit(textCount * 16);
		              BuffHelper.zerofloatbuff(this.effectBuffer, this.effectBuffer.limit());
		              ((Buffer)this.textBuffer).limit(textBufferIndex);
		              if (this.mvpMatrixLocs[shaderIndex] != -1) {
		                  GLES20.glUniformMatrix4fv(this.mvpMatrixLocs[shaderIndex], 1, false, AnimationRenderer.IDENTITY_MATRIX, 0);
		              }
		              if (this.uvMatrixLocs[shaderIndex] != -1) {
		                  GLES20.glUniform4fv(this.uvMatrixLocs[shaderIndex], 1, AnimationRenderer.DEFAULT_UV_PARAMS, 0);
		              }
		              // The attributes now read client-side arrays, which needs ARRAY_BUFFER
		              // unbound; each is disabled before being repointed.
		              GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		              GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		              GLES20.glDisableVertexAttribArray(this.uvAttrLocs[shaderIndex]);
		              GLES20.glDisableVertexAttribArray(this.vertexAttrLocs[shaderIndex]);
		              GLES20.glDisableVertexAttribArray(this.distortAttrLocs[shaderIndex]);
		              GLES20.glVertexAttribPointer(this.distortAttrLocs[shaderIndex], 4, GLES20.GL_FLOAT, false, 0, this.effectBuffer);
		              GLES20.glEnableVertexAttribArray(this.distortAttrLocs[shaderIndex]);
		              ((Buffer)this.textBuffer).position(0);
		              GLES20.glVertexAttribPointer(this.vertexAttrLocs[shaderIndex], 3, GLES20.GL_FLOAT, false, 20, this.textBuffer);
		              GLES20.glEnableVertexAttribArray(this.vertexAttrLocs[shaderIndex]);
		              ((Buffer)this.textBuffer).position(3);
		              // Position 3 starts the texture-coordinate pointer at the u float of the
		              // first vertex, with the same 20-byte stride.
		              GLES20.glVertexAttribPointer(this.uvAttrLocs[shaderIndex], 2, GLES20.GL_FLOAT, false, 20, this.textBuffer);
		              GLES20.glEnableVertexAttribArray(this.uvAttrLocs[shaderIndex]);
		              ((Buffer)this.textBuffer).position(0);
		              // quadIndexBuffer covers vertices 4q to 4q+3 for quad q, so textCount * 6
		              // indices cover exactly the quads written; 3 quads use 18 indices over
		              // vertices 0 to 11.
		              GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.quadIndexBuffer);
		              GLES20Fix.glDrawElements(GLES20.GL_TRIANGLES, textCount * 6, GLES20.GL_UNSIGNED_SHORT, 0);
		              GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		              GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		              GLES20.glDisableVertexAttribArray(this.uvAttrLocs[shaderIndex]);
		              GLES20.glDisableVertexAttribArray(this.vertexAttrLocs[shaderIndex]);
		              GLES20.glDisableVertexAttribArray(this.distortAttrLocs[shaderIndex]);
		              // The cell's grid pointers were replaced, so the next grid-mode layer
		              // restores them.
		              needsRebind = true;
		              // The drawn quads leave the batch, so a later run starts from an empty one.
		              textCount = 0;
		              textBufferIndex = 0;
		            }
		            // After a flush, or a flush request with nothing to draw, grid mode resumes.
		            lastMode = 0;
		            break;
		          // Modes 1 and 4 only add the layer's quad; nothing is drawn until a mode 2 or 3
		          // layer.
		          case 1:
		          case 4:
		            if (animOffset >= 0 && alphaFloat > 0) {
		              BuffHelper.pushtextquadweffect(this.textBuffer, textBufferIndex, 1, 1, this.smoothing, this.offsetX / this.offsetY, cell.modelMatrices, layer * 16, cell.texCoords, animOffset, cell.shaderParams);
		              ++textCount;
		              textBufferIndex += 20;
		            }
		            break;
		          case 0:
		            // Restores what a flush or a shared grid replaced: the cell's vertex pointers,
		            // its vparams, its index buffer and, for xDistort 3, the zero distortion
		            // array.
		            if (needsRebind) {
		              GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.cellVertexBufferIds[index]);
		              GLES20Fix.glVertexAttribPointer(this.vertexAttrLocs[shaderIndex], 3, GLES20.GL_FLOAT, false, 20, 0);
		              GLES20.glEnableVertexAttribArray(this.vertexAttrLocs[shaderIndex]);
		              if (this.uvAttrLocs[shaderIndex] != -1) {
		                GLES20Fix.glVertexAttribPointer(this.uvAttrLocs[shaderIndex], 2, GLES20.GL_FLOAT, false, 20, 12);
		                GLES20.glEnableVertexAttribArray(this.uvAttrLocs[shaderIndex]);
		              }
		              GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		              GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		              final int paramsCount = AnimationRenderer.PARAM_COUNTS[shaderIndex];
		              if (this.vparamsLocs[shaderIndex] != -1) {
		                  GLES20.glUniform1fv(this.vparamsLocs[shaderIndex], paramsCount, cell.shaderParams, 0);
		              }
		              GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.cellIndexBufferIds[index]);
		              if (cell.xDistort == 3) {
		                ((Buffer)this.effectBuffer).position(0);
		                ((Buffer)this.effectBuffer).limit((cell.screenWidth + 1) * (cell.screenHeight + 1) * 4);
		                BuffHelper.zerofloatbuff(this.effectBuffer, this.effectBuffer.limit());
		                GLES20.glVertexAttribPointer(this.distortAttrLocs[shaderIndex], 4, GLES20.GL_FLOAT, false, 0, this.effectBuffer);
		                GLES20.glEnableVertexAttribArray(this.distortAttrLocs[shaderIndex]);
		              }
		              needsRebind = false;
		            }
		            // The low byte of stateTypes[layer] selects the mesh and the top byte the
		            // distortion mode.
		            final int indexListOffset = cell.stateTypes[layer];
		            if (animOffset >= 0 && alphaFloat > 0) {
		              if (cell.vertexBuffers != null && cell.vertexBuffers.length > 0) {
		                ((Buffer)cell.vertexBuffers[0]).position(0);
		              }
		              // The layer's model matrix starts at layer * 16 in cell.modelMatrices.
		              if (this.mvpMatrixLocs[shaderIndex] != -1) {
		                  GLES20.glUniformMatrix4fv(this.mvpMatrixLocs[shaderIndex], 1, false, cell.modelMatrices, layer * 16);
		              }
		              if (this.uvMatrixLocs[shaderIndex] != -1) {
		                  GLES20.glUniform4fv(this.uvMatrixLocs[shaderIndex], 1, cell.texCoords, animOffset);
		              }
		              // Defaults are the cell's own grid sizes, replaced below when a shared grid
		              // is chosen.
		              int overrideHeight = cell.screenWidth;
		              int overrideWidth = cell.screenHeight;
		              // Low byte values 2, 3 and 4 pick the shared square grids built in init:
		              // 1x1, 3x3 and 5x5. For example, 3 gives indexList 1, a 3x3 grid drawn from
		              // gridBufferIds[2] and gridBufferIds[3].
		              if ((indexListOffset & 0xFF) >= 2 && (indexListOffset & 0xFF) <= 4) {
		                // Drawing from a shared grid replaces the cell's pointers, so the next
		                // grid-mode layer rebinds them.
		                needsRebind = true;
		                final int indexList = (indexListOffset & 0xFF) - 2;
		                overrideWidth = indexList * 2 + 1;
		                overrideHeight = indexList * 2 + 1;
		                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.gridBufferIds[indexList * 2]);
		                GLES20Fix.glVertexAttribPointer(this.vertexAttrLocs[shaderIndex], 3, GLES20.GL_FLOAT, false, 20, 0);
		                GLES20.glEnableVertexAttribArray(this.vertexAttrLocs[shaderIndex]);
		                if (this.uvAttrLocs[shaderIndex] != -1) {
		                  GLES20Fix.glVertexAttribPointer(this.uvAttrLocs[shaderIndex], 2, GLES20.GL_FLOAT, false, 20, 12);
		                  GLES20.glEnableVertexAttribArray(this.uvAttrLocs[shaderIndex]);
		                }
		                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.gridBufferIds[indexList * 2 + 1]);
		              }
		              // A top byte of 0 keeps the computed distortion; any other top byte gives
		              // zero distortion unless the low byte is 0 or 5.
		              final int distortionMode = indexListOffset >> 24 & 0xFF;
		                                              int subMode = cell.xDistort;
		              // Low byte 5 forces the getbufffor path whatever the cell's xDistort.
		              if( (indexListOffset & 0xFF)==5 ) subMode = 0;
		              
		              // Cells with xDistort 3 keep the zero array bound before the loop.
		              if (cell.xDistort != 3) {
		                if ((indexListOffset & 0xFF) == 0 || (indexListOffset & 0xFF) == 5 || distortionMode == 0) {
		                  // Each branch sizes effectBuffer at one float4 per grid vertex, so a 3x3
		                  // grid takes 16 vertices and 64 floats. subMode picks the fill: 0 and 7
		                  // from the layer's model matrix, 4 with the layer index as well, 1 and 2
		                  // with scaleMatrix4, 5 with the model matrix and the dx, dxP, dy, dyP
		                  // values; any other value gives zeros.
		                  if (subMode == 0 || subMode == 7) {
		                    ((Buffer)this.effectBuffer).position(0);
		                    ((Buffer)this.effectBuffer).limit((overrideHeight + 1) * (overrideWidth + 1) * 4);
		                    BuffHelper.getbufffor(this.effectBuffer, this.smoothing, this.offsetX / this.offsetY, overrideHeight, overrideWidth, cell.modelMatrices, layer * 16);
		                  }
		                  else if (subMode == 4) {
		                    ((Buffer)this.effectBuffer).position(0);
		                    ((Buffer)this.effectBuffer).limit((overrideHeight + 1) * (overrideWidth + 1) * 4);
		                    BuffHelper.getbufffortree(this.effectBuffer, this.smoothing, this.offsetX / this.offsetY, overrideHeight, overrideWidth, cell.modelMatrices, layer * 16, layer);
		                  }
		                  else if (subMode == 1) {
		                    ((Buffer)this.effectBuffer).position(0);
		                    ((Buffer)this.effectBuffer).limit((overrideHeight + 1) * (overrideWidth + 1) * 4);
		                    BuffHelper.stambuffer(this.effectBuffer, this.smoothing, 1.0f, overrideHeight, overrideWidth, this.scaleMatrix4, 0, dx, dxP, dy, dyP);
		                  }
		                  else if (subMode == 5) {
		                    ((Buffer)this.effectBuffer).position(0);
		                    ((Buffer)this.effectBuffer).limit((overrideHeight + 1) * (overrideWidth + 1) * 4);
		                    BuffHelper.stambufferwithwaveeffect(this.effectBuffer, this.smoothing, this.offsetX / this.offsetY, overrideHeight, overrideWidth, cell.modelMatrices, layer * 16, dx, dxP, dy, dyP);
		                  }
		                  else if (subMode == 2) {
		                    ((Buffer)this.effectBuffer).position(0);
		                    ((Buffer)this.effectBuffer).limit((overrideHeight + 1) * (overrideWidth + 1) * 4);
		                    BuffHelper.stambufferwave(this.effectBuffer, this.smoothing, 1.0f, overrideHeight, overrideWidth, this.scaleMatrix4, 0);
		                  }
		                  else {
		                    ((Buffer)this.effectBuffer).position(0);
		                    ((Buffer)this.effectBuffer).limit((overrideHeight + 1) * (overrideWidth + 1) * 4);
		                    BuffHelper.zerofloatbuff(this.effectBuffer, this.effectBuffer.limit());
		                  }
		                }
		                else {
		                    ((Buffer)this.effectBuffer).position(0);
		                    ((Buffer)this.effectBuffer).limit((overrideHeight + 1) * (overrideWidth + 1) * 4);
		                    BuffHelper.zerofloatbuff(this.effectBuffer, this.effectBuffer.limit());
		                    // Distortion mode 1 also swaps vparams for ZERO_WAVE_PARAMS. They stay
		                    // in the uniform for later layers of this cell until cell.shaderParams
		                    // is uploaded again.
		                    if (this.vparamsLocs[shaderIndex] != -1 && distortionMode == 1) {
		                        GLES20.glUniform1fv(this.vparamsLocs[shaderIndex], AnimationRenderer.PARAM_COUNTS[shaderIndex], AnimationRenderer.ZERO_WAVE_PARAMS, 0);
		                    }
		                }
		                // ARRAY_BUFFER is unbound here, so the pointer reads effectBuffer from
		                // client memory at draw time; the buffer must not be refilled before the
		                // draw below.
		                GLES20.glVertexAttribPointer(this.distortAttrLocs[shaderIndex], 4, GLES20.GL_FLOAT, false, 0, this.effectBuffer);
		                GLES20.glEnableVertexAttribArray(this.distortAttrLocs[shaderIndex]);
		              }
		              // Six indices per quad of the chosen grid, read from the element buffer
		              // bound above.
		              GLES20Fix.glDrawElements(GLES20.GL_TRIANGLES, overrideHeight * overrideWidth * 6, GLES20.GL_UNSIGNED_SHORT, 0);
		              break;
		            }
		            // Invisible grid-mode layers draw nothing.
		            break;
		          default:
		            break;
		          }
		        ++l;
		        // Skipped layers restored alphaWhole and color above, so these keep the last state
		        // actually applied.
		        lastBlendMode = alphaWhole;
		        lastColor = color;
		      }
		      // All three attributes are disabled after each cell so its client-side pointers do
		      // not carry into the next cell.
		      if (this.vertexAttrLocs[shaderIndex] != -1) {
		    	  GLES20.glDisableVertexAttribArray(this.vertexAttrLocs[shaderIndex]);
		      }
		      if (this.uvAttrLocs[shaderIndex] != -1) {
		    	  GLES20.glDisableVertexAttribArray(this.uvAttrLocs[shaderIndex]);
		      }
		      if (this.distortAttrLocs[shaderIndex] != -1) {
		    	  GLES20.glDisableVertexAttribArray(this.distortAttrLocs[shaderIndex]);
		      }
		      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		    }
		    // Drain pending GL errors.
		    while (GLES20.glGetError() != 0) {
		    }
		    // Leaves no buffer or program bound when update returns.
		    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		    GLES20.glUseProgram(0);
		  }
  
  /**
   * After the inherited offsets change, resets each program's uniforms: ScreenRes y to the new
   * offsetX / offsetY, draw_tex to unit 0, add_vec to zero and vparams to zeros. Before init
   * creates programIds nothing happens.
   */
  @Override
public final void setOffset(final int widthOffsets, final int heightOffsets) {
    super.setOffset(widthOffsets, heightOffsets);
    if (this.programIds != null) {
      for (int ix = 0; ix < this.programIds.length; ++ix) {
    	  GLES20.glUseProgram(this.programIds[ix]);
	        if (this.getLocation("ScreenRes", ix) != -1) {
	            GLES20.glUniform2f(this.getLocation("ScreenRes", ix), 1.0f, this.offsetX / this.offsetY);
	        }
	        if (this.getLocation("draw_tex", ix) != -1) {
	            GLES20.glUniform1i(this.getLocation("draw_tex", ix), 0);
	        }
        if (this.mulVecLocs[ix] != -1) {
            GLES20.glUniform4fv(this.mulVecLocs[ix], 1, this.whiteColor, 0);
        }
        if (this.addVecLocs[ix] != -1) {
            GLES20.glUniform4fv(this.addVecLocs[ix], 1, this.zeroColor, 0);
        }
        if (this.vparamsLocs[ix] != -1 && AnimationRenderer.PARAM_COUNTS[ix] > 0) {
          final float[] zeroParams = new float[AnimationRenderer.PARAM_COUNTS[ix]];
          for (int iy = 0; iy < zeroParams.length; ++iy) 
          {
            zeroParams[iy] = 0.0f;
          }
		        GLES20.glUniform1fv(this.vparamsLocs[ix], AnimationRenderer.PARAM_COUNTS[ix], zeroParams, 0);

        }
        GLES20.glUseProgram(0);
      }
    }
  }
  
  /**
   * Inserts anim as a new cell at id. An id past the end is clamped so the cell is appended, so
   * with two cells id 5 becomes 2; with existing cells a negative id throws
   * ArrayIndexOutOfBoundsException. Once initialized it also creates the texture, grows
   * effectBuffer if needed and uploads the cell's grid.
   */
  @Override
public final void onFrame(int id, final AnimationPlayer anim, final String texPath, final Bitmap tex, final PackedAssets source) {
    if (this.cells != null) {
      if (id > this.cells.length) {
        id = this.cells.length;
      }
      final AnimationPlayer[] animations = new AnimationPlayer[this.cells.length + 1];
      final PackedAssets[] sources = new PackedAssets[this.cells.length + 1];
      final String[] texnames = new String[this.cells.length + 1];
      int oldPosition = 0;
      animations[id] = anim;
      sources[id] = source;
      texnames[id] = texPath;
      // Copies the old entries around slot id: id 0 with [A, B] gives [N, A, B].
      for (int index = 0; index < animations.length; ++index) {
        if (index != id) {
          animations[index] = this.cells[oldPosition];
          sources[index] = this.atlasSources[oldPosition];
          texnames[index] = this.textureNames[oldPosition];
          ++oldPosition;
        }
      }
      this.cells = animations;
      this.atlasSources = sources;
      this.textureNames = texnames;
    }
    else {
      // With no cells, each parallel array starts with just the new entry.
      this.cells = new AnimationPlayer[1];
      this.atlasSources = new PackedAssets[1];
      this.textureNames = new String[1];
      this.textureIds = new int[1];
      this.cellVertexBufferIds = new int[1];
      this.cellIndexBufferIds = new int[1];
      this.cells[0] = anim;
      this.atlasSources[0] = source;
      this.textureNames[0] = texPath;
    }
    // Before initialization only the CPU arrays change; init creates the GL objects for every
    // cell.
    if (!this.initialized) {
      return;
    }
      int[] textureIds;
      // Linear filtering and clamp-to-edge wrapping; the loop runs once since textureIds has
      // length 1.
      if (tex != null) {
        textureIds = new int[1];
        for (int textureIndex = 0; textureIndex < textureIds.length; ++textureIndex) {
          final int[] bufferIds = new int[1];
            GLES20.glGenTextures(1, bufferIds, 0);
          final int bufferId = bufferIds[0];
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bufferId);
          GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tex, 0);
          GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
          GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
          GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
          GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
          textureIds[textureIndex] = bufferId;
        }
      }
      else {
        // Without an image the cell still takes its slots, with texture 0, so every id array
        // stays as long as cells.
        textureIds = new int[1];
      }
      final int textCapacity = 2600;
      // effectBuffer must hold the larger of this grid's vertex count and 2600. A 60x60 grid needs
      // 61*61 = 3721 vertices, so the buffer is replaced by one of 3721 * 16 bytes; it never
      // shrinks.
      final int newCapacity = Math.max((anim.screenWidth + 1) * (anim.screenHeight + 1), textCapacity);
      if (newCapacity > this.bufferCapacity) {
        this.bufferCapacity = newCapacity;
        ((Buffer)this.effectBuffer).clear();
        this.effectBuffer = ByteBuffer.allocateDirect(this.bufferCapacity * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
      // One vertex and one index buffer for the new cell, filled from the shared scratch buffers.
      final int[] buffers = new int[2];
      GLES20.glGenBuffers(buffers.length, buffers, 0);
      this.uploadGridBuffers(anim.screenWidth, anim.screenHeight, buffers[0], buffers[1], this.indexBuffer, this.vertexBuffer);
      // Ids go into each parallel array at position id, and into vertexBufferIds as the pair at id
      // * 2 and id * 2 + 1, the layout init builds.
      this.textureIds = IntArrays.insertAt(id, textureIds[0], this.textureIds);
      this.cellVertexBufferIds = IntArrays.insertAt(id, buffers[0], this.cellVertexBufferIds);
      this.cellIndexBufferIds = IntArrays.insertAt(id, buffers[1], this.cellIndexBufferIds);
      this.vertexBufferIds = IntArrays.insertAt(id * 2, buffers[0], this.vertexBufferIds);
      this.vertexBufferIds = IntArrays.insertAt(id * 2 + 1, buffers[1], this.vertexBufferIds);
  }
  
  @Override
public final void releaseResources(final boolean includeTextures) {
    super.releaseResources(includeTextures);
  }
  
  /**
   * Number of cells, 0 when there are none.
   */
  @Override
public final int getFrameCount() {
	    return (this.cells == null) ? 0 : this.cells.length;
	  }
  
  /**
   * Only the upper end is checked: a negative index throws, and so does a null cells array.
   */
  @Override
public final AnimationPlayer getFrame(final int layerIndex) {
	    return (layerIndex < this.cells.length) ? this.cells[layerIndex] : null;
	  }
  
  /**
   * Copies paused into the first cell's active flag; update draws only cells whose active is true.
   * Needs at least one cell.
   */
  @Override
public final void onPauseChanged(final boolean paused) {
	    this.cells[0].active = paused;
  }
  
  /**
   * Removes the cell at layerIndex and returns it, or returns null when the index is at or above
   * the count; removing the last cell sets cells, atlasSources and textureNames to null. When
   * initialized it deletes the cell's texture and buffer pair and drops their ids. A negative
   * index throws.
   */
  @Override
public final AnimationPlayer getLayer(final int layerIndex) {
    AnimationPlayer animToRemove = null;
    if (this.cells != null && layerIndex < this.cells.length) {
      animToRemove = this.cells[layerIndex];
      if (this.cells.length > 1) {
        final AnimationPlayer[] animations = new AnimationPlayer[this.cells.length - 1];
        final PackedAssets[] sources = new PackedAssets[this.cells.length - 1];
        final String[] texnames = new String[this.cells.length - 1];
        int oldPosition = 0;
        for (int index = 0; index < this.cells.length; ++index) {
          if (index != layerIndex) {
            animations[oldPosition] = this.cells[index];
            sources[oldPosition] = this.atlasSources[index];
            texnames[oldPosition] = this.textureNames[index];
            ++oldPosition;
          }
        }
        this.cells = animations;
        this.atlasSources = sources;
        this.textureNames = texnames;
      }
      else {
        this.cells = null;
        this.atlasSources = null;
        this.textureNames = null;
      }
      if (this.initialized) {
        // Ids are read from the GL id arrays, which still have the old order; the buffer pair sits
        // at layerIndex * 2 and layerIndex * 2 + 1.
        final int texIdToRemove = this.textureIds[layerIndex];
        final int vertexBufferIdToRemove = this.vertexBufferIds[layerIndex * 2];
        final int indexBufferIdToRemove = this.vertexBufferIds[layerIndex * 2 + 1];
        GLES20.glUseProgram(0);
        GLES20.glDeleteTextures(1, new int[] { texIdToRemove }, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDeleteBuffers(2, new int[] { vertexBufferIdToRemove, indexBufferIdToRemove }, 0);
        if (this.cells != null) {
          this.textureIds = IntArrays.removeAt(layerIndex, this.textureIds);
          this.cellVertexBufferIds = IntArrays.removeAt(layerIndex, this.cellVertexBufferIds);
          this.cellIndexBufferIds = IntArrays.removeAt(layerIndex, this.cellIndexBufferIds);
        }
        else {
          this.textureIds = null;
          this.cellVertexBufferIds = null;
          this.cellIndexBufferIds = null;
        }
        // Removing twice at one slot drops both ids of the pair, since the index id moves down
        // after the first removal: [v0, i0, v1, i1, q] minus layer 0 gives [i0, v1, i1, q], then
        // [v1, i1, q].
        this.vertexBufferIds = IntArrays.removeAt(layerIndex * 2, this.vertexBufferIds);
        this.vertexBufferIds = IntArrays.removeAt(layerIndex * 2, this.vertexBufferIds);
      }
    }
    return animToRemove;
  }
  
  /**
   * Locations are read only after linking, and the scratch buffers are reused for the three fixed
   * grids and then each cell's grid. vertexBufferIds holds two ids per cell plus a last one used
   * as quadIndexBuffer. effectBuffer and textBuffer are allocated last, once every grid size is
   * known.
   */
  @Override
public final void init() {
    super.init();
    if (this.cells != null) {
      this.cellVertexBufferIds = new int[this.cells.length];
      this.cellIndexBufferIds = new int[this.cells.length];
    }
    this.texInstances = new int[3];
    this.vbInstances = new int[3];
    this.uploadTextures();
    for (int i = 0; i < AnimationRenderer.SHADER_SOURCES.length / 2; ++i) {
      // Locations are cached per program, so update looks up only ScreenRes and draw_tex by name.
      this.linkProgram(AnimationRenderer.SHADER_SOURCES[i * 2], AnimationRenderer.SHADER_SOURCES[i * 2 + 1], new String[] { "myVertex", "myXDistort", "myTxUV" }, new String[] { "MVPMatrix", "UVMatrix", "vparam_uv", "vparam_vert", "mul_vec", "add_vec", "draw_tex" , "ScreenRes" , "vparams"}, i);
      this.vertexAttrLocs[i] = this.getLocation("myVertex", i);
      this.uvAttrLocs[i] = this.getLocation("myTxUV", i);
      this.distortAttrLocs[i] = this.getLocation("myXDistort", i);
      this.vparamsLocs[i] = this.getLocation("vparams", i);
      this.mvpMatrixLocs[i] = this.getLocation("MVPMatrix", i);
      this.uvMatrixLocs[i] = this.getLocation("UVMatrix", i);
      this.mulVecLocs[i] = this.getLocation("mul_vec", i);
      this.addVecLocs[i] = this.getLocation("add_vec", i);
    }
    // A linked program stays usable after its shader objects are deleted.
    if (this.shaderIds != null) {
      for (int i = 0; i < this.shaderIds.length; ++i) {
    	  GLES20.glDeleteShader(this.shaderIds[i]);
      }
      this.shaderIds = null;
    }
    // Three shared square grids of 1x1, 3x3 and 5x5 quads, as (vertex, index) id pairs at
    // gridBufferIds[2i] and [2i+1].
    this.gridBufferIds = new int[6];
    GLES20.glGenBuffers(this.gridBufferIds.length, this.gridBufferIds, 0);
    for (int i = 0; i < 3; ++i) {
      final int widthScreens = i * 2 + 1;
      final int textHeightScreens = i * 2 + 1;
      this.uploadGridBuffers(widthScreens, textHeightScreens, this.gridBufferIds[i * 2], this.gridBufferIds[i * 2 + 1], this.indexBuffer, this.vertexBuffer);
    }
    // Two ids per cell plus one extra slot, always last, which becomes quadIndexBuffer; with no
    // cells only that slot exists.
    if (this.cells == null) {
      this.vertexBufferIds = new int[1];
    }
    else {
      this.vertexBufferIds = new int[this.cells.length * 2 + 1];
    }
    GLES20.glGenBuffers(this.vertexBufferIds.length, this.vertexBufferIds, 0);
    this.quadIndexBuffer = this.vertexBufferIds[this.vertexBufferIds.length - 1];
    final int quadCount = 650;
    final ShortBuffer textBufferStartZero = ByteBuffer.allocateDirect(6 * quadCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    // Two triangles (six indices) for every four-vertex text quad.
    for (int textBufferEnd = 650, quad = 0; quad < textBufferEnd; ++quad) {
      // Each quad owns 4 vertices from quad * 4, and both inner loops run once. Quad q gets 4q+2,
      // 4q+3, 4q, 4q, 4q+3, 4q+1, so quad 1 gets 6, 7, 4, 4, 7, 5. The largest index, 2599, fits
      // in a short.
      final short quadStart = (short)(quad * 2 * 2);
      for (short quad_row = 1; quad_row <= 1; ++quad_row) {
        for (int quad_column = 0; quad_column <= 0; ++quad_column) {
          final short pointB = (short)(quadStart + quad_column + 1 + quad_row * 2);
          final short pointC = (short)(quadStart + quad_column + (quad_row - 1) * 2);
          textBufferStartZero.put((short)(quadStart + quad_column + quad_row * 2));
          textBufferStartZero.put(pointB);
          textBufferStartZero.put(pointC);
          textBufferStartZero.put(pointC);
          textBufferStartZero.put(pointB);
          textBufferStartZero.put((short)(quadStart + quad_column + 1 + (quad_row - 1) * 2));
        }
      }
    }
    ((Buffer)textBufferStartZero).position(0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.quadIndexBuffer);
    // 650 quads * 6 indices * 2 bytes = 7800 bytes.
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, textBufferStartZero.capacity() * 2, textBufferStartZero, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    // Each cell takes the consecutive pair at cell_count * 2, and its grid's vertex count sets a
    // floor for bufferCapacity.
    if (this.cells != null) {
      for (int cell_count = 0; cell_count < this.cells.length; ++cell_count) {
        this.cellVertexBufferIds[cell_count] = this.vertexBufferIds[cell_count * 2];
        this.cellIndexBufferIds[cell_count] = this.vertexBufferIds[cell_count * 2 + 1];
        final AnimationPlayer anim = this.cells[cell_count];
        final int gridWidth = anim.screenWidth;
        final int gridHeight = anim.screenHeight;
        if ((gridWidth + 1) * (gridHeight + 1) > this.bufferCapacity) {
          this.bufferCapacity = (gridWidth + 1) * (gridHeight + 1);
          this.largestGridSize = (gridWidth + 1) * (gridHeight + 1);
        }
        this.uploadGridBuffers(gridWidth, gridHeight, this.cellVertexBufferIds[cell_count], this.cellIndexBufferIds[cell_count], this.indexBuffer, this.vertexBuffer);
      }
    }
    final int textCapacity = 2600;
    // Quad batches need distortion data for 2600 vertices, so capacity never drops below that.
    if (textCapacity > this.bufferCapacity) {
      this.bufferCapacity = textCapacity;
    }
    // effectBuffer takes 4 floats of 4 bytes per vertex; textBuffer takes 5 floats per vertex for
    // 2600 vertices, 52000 bytes.
    this.effectBuffer = ByteBuffer.allocateDirect(this.bufferCapacity * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    this.textBuffer = ByteBuffer.allocateDirect(textCapacity * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    ((Buffer)this.textBuffer).position(0);
  }
  
  /**
   * True when at least one cell's xDistort equals mode; false when there are no cells.
   */
  @Override
  public final boolean isReady(final int mode) {
    boolean ready = false;
    if (this.cells != null) {
      for (int i = 0; i < this.cells.length; ++i) {
        if (this.cells[i].xDistort == mode)
        {
        	ready = true;
        	break;
        }
      }
    }
    return ready;
  }
}
