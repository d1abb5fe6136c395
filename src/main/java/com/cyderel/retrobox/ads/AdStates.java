/*
 * Ad levels read from AdState; every manager skips its ads at WARNING.
 */
package com.cyderel.retrobox.ads;

public class AdStates {

    public static enum AdLevel {
        NOT_NEED, NEED, WARNING
    }
}
