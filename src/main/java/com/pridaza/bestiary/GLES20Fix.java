package com.pridaza.bestiary;

/**
 * Native replacements for two GLES20 calls, loaded from the "glesfix" library when the class is
 * first used.
 */
public class GLES20Fix {
    /**
     * Patched versions of specific GLES20 calls.
     */
	
	static {
        System.loadLibrary("glesfix");
    }
	
    public static native void glDrawElements(int mode, int count, int type, int offset);
    public static native void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset);
}
