package com.sydalio.lib;

import java.util.Arrays;
import java.util.Collections;

public class ArrayShuffle {
    /**
     * Shuffles the array in place.
     */
    public static <T> void shuffle(T[] array) {
        Collections.shuffle(Arrays.asList(array));
    }
}
