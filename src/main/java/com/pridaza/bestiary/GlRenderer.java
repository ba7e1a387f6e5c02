/*
 * Base class for OpenGL ES 2.0 renderers that keeps, per slot, a shader program and its attribute
 * and uniform locations, plus textures decoded from packed assets. init has to run before
 * linkProgram or getLocation: it makes one location table and one program id per slot, and two
 * shader ids per slot. uploadTextures builds one GL texture per name, taking the bitmap from the
 * PackedAssets at the same index. releaseResources drops all of these and deletes the GL objects
 * only when asked. The frame, layer and readiness methods are empty hooks that return null, 0 or
 * false.
 */
package com.pridaza.bestiary;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.BufferSlice;
import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.PackedAssets;

import java.lang.reflect.Array;
import java.util.Hashtable;

public class GlRenderer {
    /**
     * atlasSources[i] is the pack that holds textureNames[i]; uploadTextures reads the two arrays
     * in step.
     */
    protected PackedAssets[] atlasSources;
    /**
     * GL texture names in the same order as textureNames; null until uploadTextures runs and again
     * after releaseResources.
     */
    protected int[] textureIds;
    protected String[] textureNames;
    public float smoothing = 0.5F;
    public float fieldOfView = 120.0F;
    protected int mode = 0;
    protected float offsetX = 0.0F;
    protected float offsetY = 0.0F;
    /**
     * Number of program slots; init needs at least 1, since it fills locationTables[0] before the
     * loop.
     */
    int slotCount = 0;
    public boolean initialized = false;
    protected int[] vertexBufferIds;
    protected int[] gridBufferIds;
    /**
     * Two entries per slot: the vertex shader at slot * 2 and the fragment shader at slot * 2 + 1.
     */
    protected int[] shaderIds;
    protected int[] programIds;
    /**
     * One name-to-location map per slot, filled by linkProgram and read by getLocation.
     */
    protected Hashtable[] locationTables;

    public GlRenderer(String[] textureNames, PackedAssets[] atlasSources, int slotCount) {
        this.atlasSources = atlasSources;
        this.slotCount = slotCount;
        this.textureNames = textureNames;
    }

    /**
     * Creates and compiles one shader and returns its id, or 0 when glCreateShader returns 0 or
     * compilation fails; a shader that fails to compile is deleted before 0 is returned.
     */
    private static int compileShader(int type, String source) {
        int shaderId = GLES20.glCreateShader(type);
        int compileOk;
        if(shaderId != 0) {
            GLES20.glShaderSource(shaderId, source);
            GLES20.glCompileShader(shaderId);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status, 0);
            if(status[0] == 0) {
                compileOk = 0;
            } else {
                compileOk = shaderId;
            }

            if(compileOk == 0) {
                GLES20.glDeleteShader(shaderId);
                shaderId = 0;
            } else {
                shaderId = compileOk;
            }
        }

        return shaderId;
    }

    public AnimationPlayer getAnim(int i) {
        return null;
    }

    public void init() {
        this.initialized = true;
        int slots = this.slotCount;
        Hashtable template = new Hashtable();
        // Array.newInstance builds a Hashtable[] of length slots, and the template instance is
        // reused as slot 0's table.
        this.locationTables = (Hashtable[])Array.newInstance(template.getClass(), slots);
        this.locationTables[0] = template;

        for(int i = 1; i < slots; ++i) {
            this.locationTables[i] = new Hashtable();
        }

        // Two shader ids per slot, e.g. 3 slots give 6 entries, matching the slot * 2 indexing in
        // linkProgram.
        this.shaderIds = new int[slots * 2];
        this.programIds = new int[slots];
    }

    /**
     * Returns null when linkProgram recorded no such name for slot id; a name that GL could not
     * find is stored as -1 and comes back as -1.
     */
    public final Integer getLocation(String key, int id) {
        return (Integer)this.locationTables[id].get(key);
    }

    /**
     * Runs releaseResources(false), which makes no GL calls, so a current GL context is not
     * needed.
     */
    public void release() {
        this.releaseResources(false);
    }

    public void update(int first, float firstValue, int second, float secondValue, long startTime, long endTime) {
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void onFrame(int index, AnimationPlayer anim, String path, Bitmap bitmap, PackedAssets source) {
    }

    /**
     * Compiles both shaders, links them into the program for slot, and records each uniform and
     * attribute location by name in that slot's table. Shader ids are stored even when they are 0,
     * so releaseResources finds them later; e.g. slot 2 writes shaderIds[4] and shaderIds[5].
     */
    public final void linkProgram(String vertexSrc, String fragmentSrc, String[] attribs, String[] uniforms, int slot) {
        int nameCount = 0;
        int[] programIds = this.programIds;
        Hashtable locationMap = this.locationTables[slot];
        int[] shaderStash = this.shaderIds;
        int shaderIndex = slot * 2;
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc);
        shaderStash[shaderIndex + 0] = vertexShader;
        shaderStash[shaderIndex + 1] = fragmentShader;
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        // Only a status of exactly 1 counts as linked.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        int finalProgram = 0;
        if(linkStatus[0] == 1) {
            finalProgram = program;
        }

        // After a failed link the slot's program id is 0, and the location lookups below run
        // against program 0.
        if(0 == finalProgram) {
            GLES20.glDeleteProgram(program);
            program = 0;
        } else {
            program = finalProgram;
        }

        // Uniforms and attributes share one map, and attributes are written second, so a name used
        // as both keeps the attribute's location.
        for(int i = 0; i < uniforms.length; ++i) {
            locationMap.put(uniforms[i], Integer.valueOf(GLES20.glGetUniformLocation(program, uniforms[i])));
        }

        while(nameCount < attribs.length) {
            locationMap.put(attribs[nameCount], Integer.valueOf(GLES20.glGetAttribLocation(program, attribs[nameCount])));
            ++nameCount;
        }

        programIds[slot] = program;
    }

    public void onPauseChanged(boolean paused) {
    }

    /**
     * Nulls every id array and clears initialized, so init has to run again before reuse; nothing
     * happens if init has not run. GL objects are deleted only when deleteGl is true, which needs
     * the owning GL context to be current.
     */
    public void releaseResources(boolean deleteGl) {
        if(this.initialized) {
            if(deleteGl) {
                // Unbinding the program first lets the glDeleteProgram calls below free programs
                // at once rather than marking an in-use program for later deletion.
                GLES20.glUseProgram(0);
            }

            int i;
            if(this.textureIds != null) {
                if(deleteGl) {
                    GLES20.glDeleteTextures(this.textureIds.length, this.textureIds, 0);
                }

                this.textureIds = null;
            }

            if(this.shaderIds != null) {
                for(i = 0; i < this.shaderIds.length; ++i) {
                    if(deleteGl) {
                        GLES20.glDeleteShader(this.shaderIds[i]);
                    }
                }

                this.shaderIds = null;
            }

            if(this.programIds != null) {
                for(i = 0; i < this.programIds.length; ++i) {
                    if(deleteGl) {
                        GLES20.glDeleteProgram(this.programIds[i]);
                    }
                }

                this.programIds = null;
            }

            if(deleteGl) {
                // Both buffer targets are unbound before their buffers are deleted.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }

            if(deleteGl) {
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            }

            if(this.vertexBufferIds != null) {
                if(deleteGl) {
                    GLES20.glDeleteBuffers(this.vertexBufferIds.length, this.vertexBufferIds, 0);
                }

                this.vertexBufferIds = null;
            }

            if(this.gridBufferIds != null) {
                if(deleteGl) {
                    GLES20.glDeleteBuffers(this.gridBufferIds.length, this.gridBufferIds, 0);
                }

                this.gridBufferIds = null;
            }

            if(deleteGl) {
                GLES20.glUseProgram(0);
            }

            this.initialized = false;
        }
    }

    public int getFrameCount() {
        return 0;
    }

    public AnimationPlayer getFrame(int index) {
        return null;
    }

    public AnimationPlayer getLayer(int i) {
        return null;
    }

    /**
     * For each name, generates a texture, decodes the image found in the matching pack, uploads it
     * as level 0, and sets linear filtering with edge clamping. A current GL context is needed.
     * With textureNames null, textureIds becomes null and nothing is uploaded.
     */
    public final void uploadTextures() {
        int[] ids = null;
        String[] names = this.textureNames;
        PackedAssets[] sources = this.atlasSources;
        if (names != null)
        {
          ids = new int[names.length];
          for (int i = 0; i < ids.length; i++)
          {
            // sources must be at least as long as names, since index i pairs the two.
            PackedAssets source = sources[i];
            String name = names[i];
            int[] generated = new int[1];
            GLES20.glGenTextures(1, generated, 0);
            int textureId = generated[0];
            BufferSlice slice = source.findFile(name);
            Bitmap bitmap = BuffHelper.decodeBitmap(slice.data, slice.offset, slice.length);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // The bitmap can be recycled right after texImage2D because GL has already copied its
            // pixels into the texture.
            bitmap.recycle();
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            ids[i] = textureId;
          }
        }
        this.textureIds = ids;
    }

    public boolean isReady(int index) {
        return false;
    }
}
