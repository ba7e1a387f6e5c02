/*
 * Holds one sprite's route as a ring of (edge, node) pairs in 510 ints. The pair at head is the
 * current state, which pop never removes. setPath replaces everything queued after it, appendPath
 * writes further along at an int offset, and pop moves head two ints forward.
 */
package com.pridaza.bestiary.anim;

/**
* Class that handles queued path for animation
*/
final class StateQueue {
	final AnimationPlayer owner;
	private int[] buffer;
	private int head;
	private int size;
	public StateQueue(AnimationPlayer parent, int initialPose, int initialEdge) {
        owner = parent;
        head = 0;
        buffer = new int[255 * 2];
        buffer[0] = initialEdge;
        buffer[1] = initialPose;
        size = 1;	// single state at start
	}
	public final int getSize() {
		return size;
	}
	public final void setPath(int[] path) {
		for (int i = 0; i < path.length; i+=2) {
			buffer[(head + 1 + 1 + i) % buffer.length] = path[i];
			buffer[(head + 1 + 1 + i + 1) % buffer.length] = path[i+1];
		}

		size = (path.length/2) + 1;
	}
	public final void appendPath(int[] path, int prevLength) {
		for (int i = 0; i < path.length; i+=2) {
			buffer[(head + 1 + 1 + prevLength + i) % buffer.length] = path[i];
			buffer[(head + 1 + 1 + prevLength + i + 1) % buffer.length] = path[i+1];
		}

		size += path.length/2;
	}
	public final int getNextState() {
        return buffer[head + 1];
	}
	public final int getFrontEdge() {
        return buffer[head];
	}
	public final void pop() {
        if (size > 1) {
            buffer[head] = -1;
            // head stays even and below 510, so head + 1 in the getters never leaves the buffer.
            head = (head + 1 + 1) % buffer.length;
            size--;
        }
	}
}
