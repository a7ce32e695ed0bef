package com.sydalio.lib;

import java.util.Random;

public class RandomNumber {
    private static final Random random = new Random();

    /**
     * A whole number from min to max, both included.
     */
    public static int get(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * One number for each {min, max} pair, in order.
     */
    public static int[] gets(int[][] ranges) {
        int[] numbers = new int[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            numbers[i] = get(ranges[i][0], ranges[i][1]);
        }
        return numbers;
    }
}
