/*
 * Holds a window into a byte array, given as a start offset and a length, together with the
 * PackedAssets that owns it.
 */
package com.pridaza.bestiary.helpers;

public final class BufferSlice {
	final PackedAssets owner;
	public byte[] data;
	public int offset;
	public int length;

	public BufferSlice(PackedAssets owner, byte[] buffer, int offset, int len) {
		this.owner = owner;
		this.data = buffer;
		this.offset = offset;
		this.length = len;
	}
}
