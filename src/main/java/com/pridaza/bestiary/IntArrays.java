/*
 * Copy-based helpers that return a new int array with one element inserted or removed.
 */
package com.pridaza.bestiary;

final class IntArrays
{
    /**
     * Later values shift right, so insertAt(1, 9, [4,5]) gives [4,9,5]. The index must be 0 to
     * array.length.
     */
    public static int[] insertAt(final int index, final int value, final int[] array) {
        final int[] newArray = new int[array.length + 1];
        newArray[index] = value;
        int j = 0;
        for (int i = 0; i < newArray.length; ++i) {
            if (i != index) {
                newArray[i] = array[j];
                ++j;
            }
        }
        return newArray;
    }
    
    /**
     * removeAt(0, [4,5]) gives [5]. The index must lie inside the array.
     */
    public static int[] removeAt(final int index, final int[] array) {
        final int[] newArray = new int[array.length - 1];
        int j = 0;
        for (int i = 0; i < array.length; ++i) {
            if (i != index) {
                newArray[j] = array[i];
                ++j;
            }
        }
        return newArray;
    }
}
