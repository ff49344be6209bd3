/*
 * Returns a pseudo-random int from 0 to 999999 by truncating Math.random() times one million.
 */
package com.evribex.bhapticsmanger.utils;

public class RandomUtils {

    public static int getRandom() {
        return (int)(Math.random() * 1000000);
    }


}
