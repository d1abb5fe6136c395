/*
 * Exposes a native emulator core through static JNI methods implemented in the library "cgbc". The
 * static initializer loads it only on CPUs that CpuFeatures reports as NEON-capable, and
 * nativeLoaded records the outcome. getRomTitle is plain Java: it reads a title string from fixed
 * byte offsets near the start of a ROM file.
 */
package com.cyderel.retrobox.emu.core;

import android.graphics.Bitmap;

import com.cyderel.retrobox.utility.CpuFeatures;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EmuGBC {
    /**
     * False when NEON is missing or loading throws UnsatisfiedLinkError, so native calls should be
     * gated on it.
     */
    static public boolean nativeLoaded = false;

    static {
        try {
            if (CpuFeatures.isSupportNeon()) {
                System.loadLibrary("cgbc");
                nativeLoaded = true;
            }
        } catch (java.lang.UnsatisfiedLinkError exception) {
            // Other throwables from loading are not caught and fail class initialization.
            nativeLoaded = false;
        }
    }

    public static String getRomTitle(File bootFile) {
        String title = "";

        // Only the first 336 bytes are read, which covers offsets 0x134 through 0x142. If the file
        // can't be opened or read, the error is printed and buf stays all zeros, so the title
        // comes out empty.
        byte[] buf = new byte[336];
        try {
            FileInputStream is = new FileInputStream(bootFile);
            BufferedInputStream bis = new BufferedInputStream(is);            buf = new byte[336];
            // A single read may fill less than the buffer; bytes past a short file's end stay zero
            // and so end the title.
            bis.read(buf);            bis.close();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int len = 0;
        // Counts up to 15 bytes from offset 0x134, stopping at the first zero byte, so 'A', 'B',
        // 'C', 0 gives len 3.
        for (int i = 0x134; i < 0x143; i++) {            if (buf[i] == 0) {
                break;
            }
            len++;
        }

        byte[] titleBytes = new byte[len];        for (int i = 0x134; i < 0x134 + len; i++) {
            titleBytes[i - 0x134] = buf[i];
        }
        try {
            // US-ASCII decoding turns any byte above 0x7F into the replacement character; the
            // catch is for the checked UnsupportedEncodingException this constructor declares.
            title = new String(titleBytes, "US-ASCII");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return title;
    }

    /**
     * Any of these native calls throws UnsatisfiedLinkError if the library was not loaded.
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
    public static native boolean run(ByteBuffer pixels, short[] leftsamples);    public static native void endFrame();
    public static native void setOption(String key, String value);    public static native int getMaxWidth();
    public static native int getMaxHeight();    public static native int getWidth();
    public static native int getHeight();    public static native int getSoundRate();
    public static native double getFpsTarget();    public static native double getFpsNow();
    public static native void setCheatCode(String code);    public static native void resetAllCheatCode();
    public static native String checkCheatCode(String code);
}
