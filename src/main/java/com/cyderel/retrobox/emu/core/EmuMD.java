/*
 * Exposes a native emulator core to Java through static JNI methods implemented in the library
 * "cmd". The library is loaded in the static initializer only when CpuFeatures reports NEON
 * support, and nativeLoaded tells callers whether the native methods are usable. getRomKey runs in
 * plain Java and works either way.
 */
package com.cyderel.retrobox.emu.core;

import android.graphics.Bitmap;

import com.cyderel.retrobox.utility.CpuFeatures;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class EmuMD {
    /**
     * Remains false if NEON is unsupported or loading throws UnsatisfiedLinkError; being public
     * and non-final, other code can also change it.
     */
    static public boolean nativeLoaded = false;

    static {
        try {
            if (CpuFeatures.isSupportNeon()) {
                System.loadLibrary("cmd");
                nativeLoaded = true;
            }
        } catch (java.lang.UnsatisfiedLinkError exception) {
            // Only UnsatisfiedLinkError is handled here; anything else thrown while loading fails
            // class initialization.
            nativeLoaded = false;
        }
    }

    public static String getRomKey(File bootFile) {
		// Strips the extension from the bare file name and passes it through
		// FileUtils.normalizeUtf8, so the directory never affects the key.
		return FileUtils.normalizeUtf8(FileUtils.removeExtension(bootFile.getName()));
	}

    /**
     * Calling any native method below without the library loaded throws UnsatisfiedLinkError.
     */
    public static native void create();    public static native void destroy();    public static native int getSoundBufferSize();
    public static native boolean loadRom(String filePath);    public static native boolean getBitmapByTexure(Bitmap bm, ByteBuffer pixels);
    public static native void setKeyState(int mask, int state);    public static native void onResume();
    public static native void onPause();    public static native void reset();
    public static native boolean startBios();    public static native void saveState(String filePath);
    public static native void setPlayBackStateSave(boolean enable, int state_frame_num, int max_record_state, String saveFilePath);
    public static native void enterPlayBackPreview(boolean enable);    public static native void loadState(String filePath);
    public static native void setPlaySpeed(double times);    public static native void loadPlayBackState(int playStatePos);
    public static native int getPlayBackStateNum();    public static native void setRomSaveDataFile(String name);
    public static native boolean run(ByteBuffer pixels,short[] leftsamples);    public static native void endFrame();
    public static native void setOption(String key, String value);    public static native int getMaxWidth();
    public static native int getMaxHeight();    public static native int getWidth();
    public static native int getHeight();    public static native int getSoundRate();
    public static native double getFpsTarget();    public static native double getFpsNow();
    public static native void setCheatCode(String code);    public static native void resetAllCheatCode();
    public static native String checkCheatCode(String code);
}
