package com.cyderel.retrobox.utility;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Tells whether the CPU can run the NEON-built native cores, from the ABIs Android reports.
 */
public class CpuFeatures {
    /** True once the ABI check has run; the bug report prints "Error" otherwise. */
    public static boolean isLibraryLoaded;
    private static boolean neon;

    static {
        // NEON (ASIMD) is mandatory on arm64-v8a. On armeabi-v7a it is assumed: the NDK builds
        // v7a code with NEON by default (r21 on) and practically every v7a device has it.
        // x86 and x86_64 have no NEON.
        List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
        neon = abis.contains("arm64-v8a") || abis.contains("armeabi-v7a");
        isLibraryLoaded = true;
    }

    /**
     * The result is fixed once the class loads, and is true whenever any listed ABI is ARM, even a
     * secondary one behind a primary x86 ABI.
     */
    public static boolean isSupportNeon() {
        return neon;
    }
}
