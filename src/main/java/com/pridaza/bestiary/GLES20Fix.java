package com.pridaza.bestiary;

import android.opengl.GLES20;

/**
 * Two GLES20 calls with an int offset into the bound buffer; GLES20 has them as overloads of the
 * same names.
 */
public class GLES20Fix {

    public static void glDrawElements(int mode, int count, int type, int offset) {
        GLES20.glDrawElements(mode, count, type, offset);
    }

    public static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
        GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset);
    }
}
