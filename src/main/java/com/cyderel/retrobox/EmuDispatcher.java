/*
 * Routes each emulator operation to one of eleven static core classes, chosen by a console code
 * read from ConsoleSettings. detectSystem stores that code in the static field currentSystem, and
 * every other method switches on it, so detectSystem must run first: until then the field is null,
 * and a switch on a null String throws NullPointerException. The lifecycle calls, the cheat calls
 * and the size queries check the core's nativeLoaded flag before calling into it, while the frame,
 * audio, ROM, save-state and input calls forward without that check. A code outside the eleven
 * turns void calls into no-ops and makes queries return fixed defaults such as false, 0, an empty
 * string or a 1024 by 512 frame.
 */
package com.cyderel.retrobox;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.emu.core.EmuGBA;
import com.cyderel.retrobox.emu.core.EmuGBC;
import com.cyderel.retrobox.emu.core.EmuMD;
import com.cyderel.retrobox.emu.core.EmuN64;
import com.cyderel.retrobox.emu.core.EmuNDS;
import com.cyderel.retrobox.emu.core.EmuNES;
import com.cyderel.retrobox.emu.core.EmuPCE;
import com.cyderel.retrobox.emu.core.EmuPSP;
import com.cyderel.retrobox.emu.core.EmuPSX;
import com.cyderel.retrobox.emu.core.EmuSNES;
import com.cyderel.retrobox.emu.core.EmuWSC;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Every member is static and the only state is currentSystem, so the whole process has one
 * selected system at a time. Calling detectSystem again after another console has been chosen in
 * settings changes the target of every later call, including destroyCore and resetAllCheatCode.
 * Those calls can then reach a different core class from the one that createCore set up.
 */
public class EmuDispatcher {

    /**
     * Not volatile, and written only by detectSystem. Every other method reads it as the selector
     * of its switch, so while it is null each of them throws NullPointerException instead of
     * falling to its default.
     */
    private static String currentSystem = null;

    /**
     * 检测当前激活游戏模拟器
     */
    public static boolean detectSystem(Context context) {
        // A new ConsoleSettings is built on each call, and its code replaces the stored one even
        // when it matches none of the cases below. After that, every other method falls through to
        // its default return or does nothing.
        currentSystem = new ConsoleSettings(context).getConsoleCode();
        // Every core class reports readiness through its own static flag
        // nativeLoaded. Any new case must check the flag its own core class exposes.
        switch (currentSystem) {
            // Each case only reads the flag of the matching core class and creates nothing, so
            // createCore still has to be called after a true result.
            case "PSX": return EmuPSX.nativeLoaded;    // PlayStation
            case "N64": return EmuN64.nativeLoaded;     // 任天堂64
            case "NDS": return EmuNDS.nativeLoaded;     // 任天堂DS
            case "PSP": return EmuPSP.nativeLoaded;    // PSP
            case "GBA": return EmuGBA.nativeLoaded;     // Game Boy Advance
            case "SNES": return EmuSNES.nativeLoaded;   // 超级任天堂
            case "GBC": return EmuGBC.nativeLoaded;     // Game Boy Color
            case "NES": return EmuNES.nativeLoaded;     // 红白机
            case "PCE": return EmuPCE.nativeLoaded;     // PC Engine
            case "MD": return EmuMD.nativeLoaded;       // 世嘉MD
            case "WSC": return EmuWSC.nativeLoaded;
        }
        // An unrecognised code still reports the PSX flag, while currentSystem keeps the
        // unrecognised value. Example: with code "GG" and the PSX library loaded, this returns
        // true, yet createCore then matches no case and loadRom returns false. So a true result
        // does not promise that later calls reach any core.
        return EmuPSX.nativeLoaded;
    }

    // 创建核心库
    public static void createCore() {
        // Depends on detectSystem having set currentSystem first. When the selected core's library
        // is missing, the guard skips create and nothing tells the caller that no core exists.
        switch (currentSystem) {
            case "PSX":
                // This guard pattern repeats in every case of the lifecycle methods. The core's
                // create runs only when that same class reports its library as loaded, so a
                // missing library becomes a silent no-op rather than a call into an unloaded
                // class.
                if (EmuPSX.nativeLoaded)
                    EmuPSX.create();  // PSX模拟器
                break;
            case "N64":
                if (EmuN64.nativeLoaded)
                    EmuN64.create();  // N64模拟器
                break;
            case "NDS":
                if (EmuNDS.nativeLoaded)
                    EmuNDS.create();  // Nintendo DS模拟器
                break;
            case "PSP":
                if (EmuPSP.nativeLoaded)
                    EmuPSP.create();  // PlayStation Portable模拟器
                break;
            case "GBA":
                if (EmuGBA.nativeLoaded)
                    EmuGBA.create();  // Game Boy Advance模拟器
                break;
            case "SNES":
                if (EmuSNES.nativeLoaded)
                    EmuSNES.create();  // Super Nintendo模拟器
                break;
            case "GBC":
                if (EmuGBC.nativeLoaded)
                    EmuGBC.create();  // Game Boy Color模拟器
                break;
            case "NES":
                if (EmuNES.nativeLoaded)
                    EmuNES.create();  // NES模拟器
                break;
            case "PCE":
                if (EmuPCE.nativeLoaded)
                    EmuPCE.create();  // PCE模拟器
                break;
            case "MD":
                if (EmuMD.nativeLoaded)
                    EmuMD.create();  // MD模拟器
                break;
            // The last case has no break because nothing follows it. A new case added below it
            // would need a break here, or a WSC call would fall through into the new case.
            case "WSC":
                if (EmuWSC.nativeLoaded)
                    EmuWSC.create();  // WSC模拟器
        }
    }

    // 销毁核心库
    public static void destroyCore() {
        // Uses the code stored at the moment of this call, not the one that was current when
        // createCore ran. A detectSystem call in between that stores a different code makes this
        // destroy another core, or none, and leaves the first one alive.
        switch (currentSystem) {
            case "PSX":
                if (EmuPSX.nativeLoaded)
                    EmuPSX.destroy();  // PSX模拟器
                break;
            case "N64":
                if (EmuN64.nativeLoaded)
                    EmuN64.destroy();  // N64模拟器
                break;
            case "NDS":
                if (EmuNDS.nativeLoaded)
                    EmuNDS.destroy();  // Nintendo DS模拟器
                break;
            case "PSP":
                if (EmuPSP.nativeLoaded)
                    EmuPSP.destroy();  // PlayStation Portable模拟器
                break;
            case "GBA":
                if (EmuGBA.nativeLoaded)
                    EmuGBA.destroy();  // Game Boy Advance模拟器
                break;
            case "SNES":
                if (EmuSNES.nativeLoaded)
                    EmuSNES.destroy();  // Super Nintendo模拟器
                break;
            case "GBC":
                if (EmuGBC.nativeLoaded)
                    EmuGBC.destroy();  // Game Boy Color模拟器
                break;
            case "NES":
                if (EmuNES.nativeLoaded)
                    EmuNES.destroy();  // NES模拟器
                break;
            case "PCE":
                if (EmuPCE.nativeLoaded)
                    EmuPCE.destroy();  // PCE模拟器
                break;
            case "MD":
                if (EmuMD.nativeLoaded)
                    EmuMD.destroy();  // MD模拟器
                break;
            // As in createCore, this final case relies on being last instead of ending in a break.
            // Keep that in mind when appending a system.
            case "WSC":
                if (EmuWSC.nativeLoaded)
                    EmuWSC.destroy();  // WSC模拟器
        }
    }

    // 暂停核心库
    public static void pauseCore() {
        // Guarded the same way as createCore. With the library missing, the pause is skipped, just
        // as resumeCore skips the matching resume, so the pair stays balanced per core.
        switch (currentSystem) {
            case "PSX":
                if (EmuPSX.nativeLoaded) EmuPSX.onPause();  // PSX模拟器
                break;
            case "N64":
                if (EmuN64.nativeLoaded) EmuN64.onPause();  // N64模拟器
                break;
            case "NDS":
                if (EmuNDS.nativeLoaded) EmuNDS.onPause();  // Nintendo DS模拟器
                break;
            case "PSP":
                if (EmuPSP.nativeLoaded) EmuPSP.onPause();  // PlayStation Portable模拟器
                break;
            case "GBA":
                if (EmuGBA.nativeLoaded) EmuGBA.onPause();  // Game Boy Advance模拟器
                break;
            case "SNES":
                if (EmuSNES.nativeLoaded) EmuSNES.onPause();  // Super Nintendo模拟器
                break;
            case "GBC":
                if (EmuGBC.nativeLoaded) EmuGBC.onPause();  // Game Boy Color模拟器
                break;
            case "NES":
                if (EmuNES.nativeLoaded) EmuNES.onPause();  // NES模拟器
                break;
            case "PCE":
                if (EmuPCE.nativeLoaded) EmuPCE.onPause();  // PCE模拟器
                break;
            case "MD":
                if (EmuMD.nativeLoaded) EmuMD.onPause();  // MD模拟器
                break;
            // Final case without a break, like the other lifecycle switches. A case placed after
            // it would receive WSC pauses through fall-through.
            case "WSC":
                if (EmuWSC.nativeLoaded) EmuWSC.onPause();  // WSC模拟器
        }
    }

    // 恢复核心库
    public static void resumeCore() {
        // Reaches only the core named by currentSystem now. A resume after the selected system has
        // changed goes to the new core, while the paused one is left as it was.
        switch (currentSystem) {
            case "PSX":
                if (EmuPSX.nativeLoaded) EmuPSX.onResume();  // PSX模拟器
                break;
            case "N64":
                if (EmuN64.nativeLoaded) EmuN64.onResume();  // N64模拟器
                break;
            case "NDS":
                if (EmuNDS.nativeLoaded) EmuNDS.onResume();  // Nintendo DS模拟器
                break;
            case "PSP":
                if (EmuPSP.nativeLoaded) EmuPSP.onResume();  // PlayStation Portable模拟器
                break;
            case "GBA":
                if (EmuGBA.nativeLoaded) EmuGBA.onResume();  // Game Boy Advance模拟器
                break;
            case "SNES":
                if (EmuSNES.nativeLoaded) EmuSNES.onResume();  // Super Nintendo模拟器
                break;
            case "GBC":
                if (EmuGBC.nativeLoaded) EmuGBC.onResume();  // Game Boy Color模拟器
                break;
            case "NES":
                if (EmuNES.nativeLoaded) EmuNES.onResume();  // NES模拟器
                break;
            case "PCE":
                if (EmuPCE.nativeLoaded) EmuPCE.onResume();  // PCE模拟器
                break;
            case "MD":
                if (EmuMD.nativeLoaded) EmuMD.onResume();  // MD模拟器
                break;
            // Same rule as the other last cases: a system added after this line needs a break
            // inserted here first.
            case "WSC":
                if (EmuWSC.nativeLoaded) EmuWSC.onResume();  // WSC模拟器
        }
    }

    // 重置核心库
    public static void resetCore() {
        // Guarded, unlike runFrame and loadRom. A reset on a core whose library is missing does
        // nothing, while a run call on such a core would go straight to the core class without a
        // check.
        switch (currentSystem) {
            case "PSX":
                if (EmuPSX.nativeLoaded) EmuPSX.reset();  // PSX模拟器
                break;
            case "N64":
                if (EmuN64.nativeLoaded) EmuN64.reset();  // N64模拟器
                break;
            case "NDS":
                if (EmuNDS.nativeLoaded) EmuNDS.reset();  // Nintendo DS模拟器
                break;
            case "PSP":
                if (EmuPSP.nativeLoaded) EmuPSP.reset();  // PlayStation Portable模拟器
                break;
            case "GBA":
                if (EmuGBA.nativeLoaded) EmuGBA.reset();  // Game Boy Advance模拟器
                break;
            case "SNES":
                if (EmuSNES.nativeLoaded) EmuSNES.reset();  // Super Nintendo模拟器
                break;
            case "GBC":
                if (EmuGBC.nativeLoaded) EmuGBC.reset();  // Game Boy Color模拟器
                break;
            case "NES":
                if (EmuNES.nativeLoaded) EmuNES.reset();  // NES模拟器
                break;
            case "PCE":
                if (EmuPCE.nativeLoaded) EmuPCE.reset();  // PCE模拟器
                break;
            case "MD":
                if (EmuMD.nativeLoaded) EmuMD.reset();  // MD模拟器
                break;
            // Last case without a break, so appending a system below it requires adding one.
            case "WSC":
                if (EmuWSC.nativeLoaded) EmuWSC.reset();  // WSC模拟器
        }
    }

    /**
     * 加载游戏ROM
     * @param rom 游戏ROM的绝对路径
     * @return 是否成功
     */
    public static boolean loadRom(String rom) {
        // There is no nativeLoaded check, so callers should only load after detectSystem returned
        // true. The boolean is the core's own loadRom result, and false is also what an
        // unrecognised code yields, so a false alone does not show which of the two happened.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.loadRom(rom);  // PSX模拟器
            case "N64":
                return EmuN64.loadRom(rom);  // N64模拟器
            case "NDS":
                return EmuNDS.loadRom(rom);  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.loadRom(rom);  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.loadRom(rom);  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.loadRom(rom);  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.loadRom(rom);  // Game Boy Color模拟器
            case "NES":
                return EmuNES.loadRom(rom);  // NES模拟器
            case "PCE":
                return EmuPCE.loadRom(rom);  // PCE模拟器
            case "MD":
                return EmuMD.loadRom(rom);  // MD模拟器
            case "WSC":
                return EmuWSC.loadRom(rom);  // WSC模拟器
        }
        // Reached only when no case matched, so the ROM path is ignored entirely.
        return false;
    }

    /**
     * 检测游戏ROM是否有效
     * 只对PS1 ROM检测当前游戏镜像是否有效，其他平台总是有效
     * @param rom 游戏ROM的绝对路径
     * @return 是否成功
     */
    public static boolean isRomValid(String rom) {
        // Only PSX performs a real check. Every other known code, and any unknown code, returns
        // true without looking at the file, so true does not mean the file was opened or parsed.
        switch (currentSystem) {
            // PS1 ROM检测当前游戏镜像是否有效
            case "PSX":
                // The && stops checkRom from running when the PSX library is missing, and in that
                // case the result is false. Example: PSX selected but not loaded gives false even
                // for a valid image.
                return EmuPSX.nativeLoaded && EmuPSX.checkRom(rom);
        }
        // Returned for all ten non-PSX systems and for unrecognised codes alike.
        return true;
    }

    /**
     * 启动Bios
     */
    public static boolean startBios() {
        // Like loadRom, this skips the nativeLoaded check and returns the core's own result. An
        // unknown code gets false without any core being touched.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.startBios();  // PSX模拟器
            case "N64":
                return EmuN64.startBios();  // N64模拟器
            case "NDS":
                return EmuNDS.startBios();  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.startBios();  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.startBios();  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.startBios();  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.startBios();  // Game Boy Color模拟器
            case "NES":
                return EmuNES.startBios();  // NES模拟器
            case "PCE":
                return EmuPCE.startBios();  // PCE模拟器
            case "MD":
                return EmuMD.startBios();  // MD模拟器
            case "WSC":
                return EmuWSC.startBios();  // WSC模拟器
        }
        // false here only means no case matched. It is not a result from any core.
        return false;
    }

    /**
     * 设置游戏运行速度
     */
    public static void setPlaySpeed(double speed) {
        // The speed is forwarded exactly as given, with no range check here. Zero, negative or NaN
        // values reach the selected core unchanged, and an unknown code drops the value.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.setPlaySpeed(speed);  // PSX模拟器
                break;
            case "N64":
                EmuN64.setPlaySpeed(speed);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.setPlaySpeed(speed);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.setPlaySpeed(speed);  // PlayStation Portable模拟器
                break;
            case "GBA":
                EmuGBA.setPlaySpeed(speed);  // Game Boy Advance模拟器
                break;
            case "SNES":
                EmuSNES.setPlaySpeed(speed);  // Super Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.setPlaySpeed(speed);  // Game Boy Color模拟器
                break;
            case "NES":
                EmuNES.setPlaySpeed(speed);  // NES模拟器
                break;
            case "PCE":
                EmuPCE.setPlaySpeed(speed);  // PCE模拟器
                break;
            case "MD":
                EmuMD.setPlaySpeed(speed);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.setPlaySpeed(speed);  // WSC模拟器
                break;
        }
    }

    // 结束当前帧
    public static void endFrame() {
        // Forwarded without a nativeLoaded check. For an unrecognised code the call does nothing,
        // so no frame is closed anywhere.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.endFrame();  // PSX模拟器
                break;
            case "N64":
                EmuN64.endFrame();  // N64模拟器
                break;
            case "NDS":
                EmuNDS.endFrame();  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.endFrame();  // PlayStation Portable模拟器
                break;
            case "GBA":
                EmuGBA.endFrame();  // Game Boy Advance模拟器
                break;
            case "SNES":
                EmuSNES.endFrame();  // Super Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.endFrame();  // Game Boy Color模拟器
                break;
            case "NES":
                EmuNES.endFrame();  // NES模拟器
                break;
            case "PCE":
                EmuPCE.endFrame();  // PCE模拟器
                break;
            case "MD":
                EmuMD.endFrame();  // MD模拟器
                break;
            case "WSC":
                EmuWSC.endFrame();  // WSC模拟器
                break;
        }
    }

    /**
     * 运行一帧
     */
    public static boolean runFrame(ByteBuffer videoBuffer, short[] audioBuffer) {
        // The caller allocates both buffers, and this method neither checks their capacity nor
        // resizes them, so they must suit what the selected core writes. For an unknown code it
        // returns false without touching either buffer.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.run(videoBuffer, audioBuffer);  // PSX模拟器
            case "N64":
                return EmuN64.run(videoBuffer, audioBuffer);  // N64模拟器
            case "NDS":
                return EmuNDS.run(videoBuffer, audioBuffer);  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.run(videoBuffer, audioBuffer);  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.run(videoBuffer, audioBuffer);  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.run(videoBuffer, audioBuffer);  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.run(videoBuffer, audioBuffer);  // Game Boy Color模拟器
            case "NES":
                return EmuNES.run(videoBuffer, audioBuffer);  // NES模拟器
            case "PCE":
                return EmuPCE.run(videoBuffer, audioBuffer);  // PCE模拟器
            case "MD":
                return EmuMD.run(videoBuffer, audioBuffer);  // MD模拟器
            case "WSC":
                return EmuWSC.run(videoBuffer, audioBuffer);  // WSC模拟器
        }
        // Default when no case matched. Neither the video buffer nor the audio array has been
        // written.
        return false;
    }

    /**
     * 返回NDS下屏帧缓存
     *
     * @param videoBuffer 视频帧缓存
     */
    public static void getSubImage(ByteBuffer videoBuffer) {
        // Only NDS fills this buffer. For every other code, known or not, the buffer is left
        // exactly as passed in, so a caller that reads it afterwards sees its previous contents.
        switch (currentSystem) {
            case "NDS":
                EmuNDS.getSubImage(videoBuffer);  // Nintendo DS模拟器
                break;
        }
    }

    /**
     * 获取音频缓存大小
     * @return 音频缓存大小
     */
    public static int getSoundBufferSize() {
        // Forwarded unguarded, and 0 for an unknown code. A short[] sized from that result is
        // empty, and integer division by it throws ArithmeticException, so callers that divide
        // should check for 0 first.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.getSoundBufferSize();  // PSX模拟器
            case "N64":
                return EmuN64.getSoundBufferSize();  // N64模拟器
            case "NDS":
                return EmuNDS.getSoundBufferSize();  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.getSoundBufferSize();  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.getSoundBufferSize();  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.getSoundBufferSize();  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.getSoundBufferSize();  // Game Boy Color模拟器
            case "NES":
                return EmuNES.getSoundBufferSize();  // NES模拟器
            case "PCE":
                return EmuPCE.getSoundBufferSize();  // PCE模拟器
            case "MD":
                return EmuMD.getSoundBufferSize();  // MD模拟器
            case "WSC":
                return EmuWSC.getSoundBufferSize();  // WSC模拟器
        }
        // The same 0 as getSoundRate's default, so a 0 from either method can mean that no case
        // matched.
        return 0;
    }

    /**
     * 返回音频缓存的采样率
     *
     * @return 音频缓存的采样率
     */
    public static int getSoundRate() {
        // Like getSoundBufferSize, this reads from the core class without a nativeLoaded check and
        // needs a loaded core for a meaningful rate.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.getSoundRate();  // PSX模拟器
            case "N64":
                return EmuN64.getSoundRate();  // N64模拟器
            case "NDS":
                return EmuNDS.getSoundRate();  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.getSoundRate();  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.getSoundRate();  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.getSoundRate();  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.getSoundRate();  // Game Boy Color模拟器
            case "NES":
                return EmuNES.getSoundRate();  // NES模拟器
            case "PCE":
                return EmuPCE.getSoundRate();  // PCE模拟器
            case "MD":
                return EmuMD.getSoundRate();  // MD模拟器
            case "WSC":
                return EmuWSC.getSoundRate();  // WSC模拟器
        }
        // 0 when no case matched. A caller passing it on as a sample rate should test for it
        // first.
        return 0;
    }

    /**
     * 从Bitmap获取纹理帧缓存
     * @param bitmap 纹理的图像
     * @param videoBuffer 帧缓存
     */
    public static boolean getBitmapFromTexture(Bitmap bitmap, ByteBuffer videoBuffer) {
        // Forwards to each core's getBitmapByTexure with both arguments unchanged and no
        // nativeLoaded check. An unknown code returns false and leaves the bitmap and buffer
        // untouched.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.getBitmapByTexure(bitmap, videoBuffer);  // PSX模拟器
            case "N64":
                return EmuN64.getBitmapByTexure(bitmap, videoBuffer);  // N64模拟器
            case "NDS":
                return EmuNDS.getBitmapByTexure(bitmap, videoBuffer);  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.getBitmapByTexure(bitmap, videoBuffer);  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.getBitmapByTexure(bitmap, videoBuffer);  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.getBitmapByTexure(bitmap, videoBuffer);  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.getBitmapByTexure(bitmap, videoBuffer);  // Game Boy Color模拟器
            case "NES":
                return EmuNES.getBitmapByTexure(bitmap, videoBuffer);  // NES模拟器
            case "PCE":
                return EmuPCE.getBitmapByTexure(bitmap, videoBuffer);  // PCE模拟器
            case "MD":
                return EmuMD.getBitmapByTexure(bitmap, videoBuffer);  // MD模拟器
            case "WSC":
                return EmuWSC.getBitmapByTexure(bitmap, videoBuffer);  // WSC模拟器
        }
        // Default for codes outside the eleven cases.
        return false;
    }

    /**
     * 返回画面的最大宽度
     * @return 画面宽度
     */
    public static int getMaxWidth() {
        // When a known core's library is missing, a fixed per-system width is returned instead of
        // calling into the class, so layout code still receives a non-zero size. Example: code
        // "GBA" with EmuGBA.nativeLoaded false returns 240, and getMaxHeight returns 160 for the
        // same case.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.nativeLoaded ? EmuPSX.getMaxWidth() : 1024;  // PSX模拟器
            case "N64":
                return EmuN64.nativeLoaded ? EmuN64.getMaxWidth() : 640;  // N64模拟器
            case "NDS":
                return EmuNDS.nativeLoaded ? EmuNDS.getMaxWidth() : 512;  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.nativeLoaded ? EmuPSP.getMaxWidth() : 480;  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.nativeLoaded ? EmuGBA.getMaxWidth() : 240;  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.nativeLoaded ? EmuSNES.getMaxWidth() : 512;  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.nativeLoaded ? EmuGBC.getMaxWidth() : 256;  // Game Boy Color模拟器
            case "NES":
                return EmuNES.nativeLoaded ? EmuNES.getMaxWidth() : 256;  // NES模拟器
            case "PCE":
                return EmuPCE.nativeLoaded ? EmuPCE.getMaxWidth() : 512;  // PCE模拟器
            case "MD":
                return EmuMD.nativeLoaded ? EmuMD.getMaxWidth() : 512;  // MD模拟器
            case "WSC":
                return EmuWSC.nativeLoaded ? EmuWSC.getMaxWidth() : 224;  // WSC模拟器
        }
        // An unknown code gets 1024, the same number as the unloaded PSX case, so the two cannot
        // be told apart from the width alone.
        return 1024;
    }

    /**
     * 返回画面的最大高度
     * @return 画面高度
     */
    public static int getMaxHeight() {
        // The fallbacks here pair with getMaxWidth case by case. Unloaded SNES, for example,
        // yields 512 by 478, and unloaded PCE yields 512 by 243, so a width edited there usually
        // needs the height here checked too.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.nativeLoaded ? EmuPSX.getMaxHeight() : 512;  // PSX模拟器
            case "N64":
                return EmuN64.nativeLoaded ? EmuN64.getMaxHeight() : 480;  // N64模拟器
            case "NDS":
                return EmuNDS.nativeLoaded ? EmuNDS.getMaxHeight() : 384;  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.nativeLoaded ? EmuPSP.getMaxHeight() : 272;  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.nativeLoaded ? EmuGBA.getMaxHeight() : 160;  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.nativeLoaded ? EmuSNES.getMaxHeight() : 478;  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.nativeLoaded ? EmuGBC.getMaxHeight() : 256;  // Game Boy Color模拟器
            case "NES":
                return EmuNES.nativeLoaded ? EmuNES.getMaxHeight() : 240;  // NES模拟器
            case "PCE":
                return EmuPCE.nativeLoaded ? EmuPCE.getMaxHeight() : 243;  // PCE模拟器
            case "MD":
                return EmuMD.nativeLoaded ? EmuMD.getMaxHeight() : 512;  // MD模拟器
            case "WSC":
                return EmuWSC.nativeLoaded ? EmuWSC.getMaxHeight() : 144;  // WSC模拟器
        }
        // With 592, this makes the default frame for an unknown code 1024 by 512.
        return 512;
    }

    /**
     * 获取当前画面的宽度
     *
     * @return 画面宽度
     */
    public static int getWidth() {
        // Uses the same fallback numbers as getMaxWidth, so with the library missing the current
        // width equals the maximum width. The two can only differ when both values come from a
        // loaded core class.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.nativeLoaded ? EmuPSX.getWidth() : 1024;  // PSX模拟器
            case "N64":
                return EmuN64.nativeLoaded ? EmuN64.getWidth() : 640;  // N64模拟器
            case "NDS":
                return EmuNDS.nativeLoaded ? EmuNDS.getWidth() : 512;  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.nativeLoaded ? EmuPSP.getWidth() : 480;  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.nativeLoaded ? EmuGBA.getWidth() : 240;  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.nativeLoaded ? EmuSNES.getWidth() : 512;  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.nativeLoaded ? EmuGBC.getWidth() : 256;  // Game Boy Color模拟器
            case "NES":
                return EmuNES.nativeLoaded ? EmuNES.getWidth() : 256;  // NES模拟器
            case "PCE":
                return EmuPCE.nativeLoaded ? EmuPCE.getWidth() : 512;  // PCE模拟器
            case "MD":
                return EmuMD.nativeLoaded ? EmuMD.getWidth() : 512;  // MD模拟器
            case "WSC":
                return EmuWSC.nativeLoaded ? EmuWSC.getWidth() : 224;  // WSC模拟器
        }
        // Same 1024 default as getMaxWidth. The width tables in both methods hold identical
        // numbers for every system.
        return 1024;
    }

    /**
     * 获取当前画面的高度
     *
     * @return 画面高度
     */
    public static int getHeight() {
        // The fallbacks repeat getMaxHeight number for number, so changing a value in one of the
        // four size tables leaves the others out of step unless all of them are edited.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.nativeLoaded ? EmuPSX.getHeight() : 512;  // PSX模拟器
            case "N64":
                return EmuN64.nativeLoaded ? EmuN64.getHeight() : 480;  // N64模拟器
            case "NDS":
                return EmuNDS.nativeLoaded ? EmuNDS.getHeight() : 384;  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.nativeLoaded ? EmuPSP.getHeight() : 272;  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.nativeLoaded ? EmuGBA.getHeight() : 160;  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.nativeLoaded ? EmuSNES.getHeight() : 478;  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.nativeLoaded ? EmuGBC.getHeight() : 256;  // Game Boy Color模拟器
            case "NES":
                return EmuNES.nativeLoaded ? EmuNES.getHeight() : 240;  // NES模拟器
            case "PCE":
                return EmuPCE.nativeLoaded ? EmuPCE.getHeight() : 243;  // PCE模拟器
            case "MD":
                return EmuMD.nativeLoaded ? EmuMD.getHeight() : 512;  // MD模拟器
            case "WSC":
                return EmuWSC.nativeLoaded ? EmuWSC.getHeight() : 144;  // WSC模拟器
        }
        // Same 512 default as getMaxHeight.
        return 512;
    }

    /**
     * 返回当前游戏的帧速设定
     * @return 当前游戏的帧速设定
     */
    public static double getFpsTarget() {
        // Unguarded, and 0 for an unknown code. Because the type is double, a frame timer
        // computing 1000.0 / getFpsTarget() then gets Infinity instead of an exception, so callers
        // should test for 0 before dividing.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.getFpsTarget();  // PSX模拟器
            case "N64":
                return EmuN64.getFpsTarget();  // N64模拟器
            case "NDS":
                return EmuNDS.getFpsTarget();  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.getFpsTarget();  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.getFpsTarget();  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.getFpsTarget();  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.getFpsTarget();  // Game Boy Color模拟器
            case "NES":
                return EmuNES.getFpsTarget();  // NES模拟器
            case "PCE":
                return EmuPCE.getFpsTarget();  // PCE模拟器
            case "MD":
                return EmuMD.getFpsTarget();  // MD模拟器
            case "WSC":
                return EmuWSC.getFpsTarget();  // WSC模拟器
        }
        // Reached only when currentSystem matches no case.
        return 0;
    }

    /**
     * 返回当前游戏的帧速
     * @return 当前游戏的帧速
     */
    public static double getFpsNow() {
        // Forwarded without a nativeLoaded check. Whatever the core measures comes back unchanged,
        // and an unknown code reads as 0 frames per second.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.getFpsNow();  // PSX模拟器
            case "N64":
                return EmuN64.getFpsNow();  // N64模拟器
            case "NDS":
                return EmuNDS.getFpsNow();  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.getFpsNow();  // PlayStation Portable模拟器
            case "GBA":
                return EmuGBA.getFpsNow();  // Game Boy Advance模拟器
            case "SNES":
                return EmuSNES.getFpsNow();  // Super Nintendo模拟器
            case "GBC":
                return EmuGBC.getFpsNow();  // Game Boy Color模拟器
            case "NES":
                return EmuNES.getFpsNow();  // NES模拟器
            case "PCE":
                return EmuPCE.getFpsNow();  // PCE模拟器
            case "MD":
                return EmuMD.getFpsNow();  // MD模拟器
            case "WSC":
                return EmuWSC.getFpsNow();  // WSC模拟器
        }
        // Same 0 default as getFpsTarget, with the same division caveat for callers.
        return 0;
    }

    /**
     * Input按键状态到模拟器
     *
     * @param key 按键
     * @param value 按键状态
     */
    public static void setKeyState(int key, int value) {
        // key and value are passed on as raw ints with no translation here, so each core
        // interprets the pair itself. An unknown code drops the input without any signal.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.setKeyState(key, value);  // PSX模拟器
                break;
            case "N64":
                EmuN64.setKeyState(key, value);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.setKeyState(key, value);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.setKeyState(key, value);  // PSP模拟器
                break;
            case "GBA":
                EmuGBA.setKeyState(key, value);  // Nintendo GBA模拟器
                break;
            case "SNES":
                EmuSNES.setKeyState(key, value);  // 超级Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.setKeyState(key, value);  // Nintendo GBC模拟器
                break;
            case "NES":
                EmuNES.setKeyState(key, value);  // Nintendo NES模拟器
                break;
            case "PCE":
                EmuPCE.setKeyState(key, value);  // PCE模拟器
                break;
            case "MD":
                EmuMD.setKeyState(key, value);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.setKeyState(key, value);  // WSC模拟器
                break;
        }
    }

    /**
     * 设置Key/Value参数对
     *
     * @param key 参数键
     * @param value 参数值
     */
    public static void setOption(String key, String value) {
        // Keys and values pass through as strings, and nothing here checks that the selected core
        // recognises the key. An unknown code drops the pair.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.setOption(key, value);  // PSX模拟器
                break;
            case "N64":
                EmuN64.setOption(key, value);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.setOption(key, value);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.setOption(key, value);  // PSP模拟器
                break;
            case "GBA":
                EmuGBA.setOption(key, value);  // Nintendo GBA模拟器
                break;
            case "SNES":
                EmuSNES.setOption(key, value);  // 超级Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.setOption(key, value);  // Nintendo GBC模拟器
                break;
            case "NES":
                EmuNES.setOption(key, value);  // Nintendo NES模拟器
                break;
            case "PCE":
                EmuPCE.setOption(key, value);  // PCE模拟器
                break;
            case "MD":
                EmuMD.setOption(key, value);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.setOption(key, value);  // WSC模拟器
                break;
        }
    }

    /**
     * 读取游戏进度
     * @param path 游戏进度的绝对路径
     */
    public static void loadState(String path) {
        // Returns nothing, so this call cannot tell the caller whether the state at path was read.
        // There is no nativeLoaded check, and an unknown code ignores the path.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.loadState(path);  // PSX模拟器
                break;
            case "N64":
                EmuN64.loadState(path);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.loadState(path);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.loadState(path);  // PSP模拟器
                break;
            case "GBA":
                EmuGBA.loadState(path);  // Nintendo GBA模拟器
                break;
            case "SNES":
                EmuSNES.loadState(path);  // 超级Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.loadState(path);  // Nintendo GBC模拟器
                break;
            case "NES":
                EmuNES.loadState(path);  // Nintendo NES模拟器
                break;
            case "PCE":
                EmuPCE.loadState(path);  // PCE模拟器
                break;
            case "MD":
                EmuMD.loadState(path);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.loadState(path);  // WSC模拟器
                break;
        }
    }

    /**
     * 存档
     *
     * @param path 存档全绝对路径
     */
    public static void saveState(String path) {
        // Like loadState, there is no result and no nativeLoaded check. The path goes to the core
        // unchanged, and this method creates no directories and verifies nothing about where it
        // points.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.saveState(path);  // PSX模拟器
                break;
            case "N64":
                EmuN64.saveState(path);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.saveState(path);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.saveState(path);  // PSP模拟器
                break;
            case "GBA":
                EmuGBA.saveState(path);  // Nintendo GBA模拟器
                break;
            case "SNES":
                EmuSNES.saveState(path);  // 超级Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.saveState(path);  // Nintendo GBC模拟器
                break;
            case "NES":
                EmuNES.saveState(path);  // Nintendo NES模拟器
                break;
            case "PCE":
                EmuPCE.saveState(path);  // PCE模拟器
                break;
            case "MD":
                EmuMD.saveState(path);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.saveState(path);  // WSC模拟器
                break;
        }
    }

    /**
     * 读取回放帧
     * @param pos 当前进度条位置
     */
    public static void loadPlayBackState(int pos) {
        // pos is neither compared with getPlayBackStateNum nor clamped here. The core receives
        // whatever the caller passes, including negative values or values past the stored count.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.loadPlayBackState(pos);  // PSX模拟器
                break;
            case "N64":
                EmuN64.loadPlayBackState(pos);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.loadPlayBackState(pos);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.loadPlayBackState(pos);  // PSP模拟器
                break;
            case "GBA":
                EmuGBA.loadPlayBackState(pos);  // Nintendo GBA模拟器
                break;
            case "SNES":
                EmuSNES.loadPlayBackState(pos);  // 超级Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.loadPlayBackState(pos);  // Nintendo GBC模拟器
                break;
            case "NES":
                EmuNES.loadPlayBackState(pos);  // Nintendo NES模拟器
                break;
            case "PCE":
                EmuPCE.loadPlayBackState(pos);  // PCE模拟器
                break;
            case "MD":
                EmuMD.loadPlayBackState(pos);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.loadPlayBackState(pos);  // WSC模拟器
                break;
        }
    }

    /**
     * 进入预览模式
     * @param enable 是否启用
     */
    public static void enterPlayBackPreview(boolean enable) {
        // One boolean both enters and leaves preview, so leaving it means calling again with
        // false. Unknown codes ignore both directions.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.enterPlayBackPreview(enable);  // PSX模拟器
                break;
            case "N64":
                EmuN64.enterPlayBackPreview(enable);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.enterPlayBackPreview(enable);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.enterPlayBackPreview(enable);  // PSP模拟器
                break;
            case "GBA":
                EmuGBA.enterPlayBackPreview(enable);  // Nintendo GBA模拟器
                break;
            case "SNES":
                EmuSNES.enterPlayBackPreview(enable);  // 超级Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.enterPlayBackPreview(enable);  // Nintendo GBC模拟器
                break;
            case "NES":
                EmuNES.enterPlayBackPreview(enable);  // Nintendo NES模拟器
                break;
            case "PCE":
                EmuPCE.enterPlayBackPreview(enable);  // PCE模拟器
                break;
            case "MD":
                EmuMD.enterPlayBackPreview(enable);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.enterPlayBackPreview(enable);  // WSC模拟器
                break;
        }
    }

    /**
     * 获取回放帧数
     * @return 回放帧数
     */
    public static int getPlayBackStateNum() {
        // Forwarded unguarded. An unknown code reports 0 stored frames, which leaves no valid
        // position for loadPlayBackState.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.getPlayBackStateNum();  // PSX模拟器
            case "N64":
                return EmuN64.getPlayBackStateNum();  // N64模拟器
            case "NDS":
                return EmuNDS.getPlayBackStateNum();  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.getPlayBackStateNum();  // PSP模拟器
            case "GBA":
                return EmuGBA.getPlayBackStateNum();  // Nintendo GBA模拟器
            case "SNES":
                return EmuSNES.getPlayBackStateNum();  // 超级Nintendo模拟器
            case "GBC":
                return EmuGBC.getPlayBackStateNum();  // Nintendo GBC模拟器
            case "NES":
                return EmuNES.getPlayBackStateNum();  // Nintendo NES模拟器
            case "PCE":
                return EmuPCE.getPlayBackStateNum();  // PCE模拟器
            case "MD":
                return EmuMD.getPlayBackStateNum();  // MD模拟器
            case "WSC":
                return EmuWSC.getPlayBackStateNum();  // WSC模拟器
        }
        // Default when no case matched.
        return 0;
    }

    /**
     * 设置存档参数，是否启用，录像模式，录像时长，录像帧保存路径
     * @param enable 是否启用
     * @param mode 录像方式
     * @param time 录像时长
     * @param saveDirectory 录像帧保存路径
     */
    public static void setPlayBackStateSave(boolean enable, int mode, int time, String saveDirectory) {
        // All four settings travel in one call and the dispatcher keeps none of them. To change
        // one setting, the caller must hold its own copy and resend the other three. An unknown
        // code drops the whole set.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.setPlayBackStateSave(enable, mode, time, saveDirectory);  // PSX模拟器
                break;
            case "N64":
                EmuN64.setPlayBackStateSave(enable, mode, time, saveDirectory);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.setPlayBackStateSave(enable, mode, time, saveDirectory);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.setPlayBackStateSave(enable, mode, time, saveDirectory);  // PSP模拟器
                break;
            case "GBA":
                EmuGBA.setPlayBackStateSave(enable, mode, time, saveDirectory);  // Nintendo GBA模拟器
                break;
            case "SNES":
                EmuSNES.setPlayBackStateSave(enable, mode, time, saveDirectory);  // 超级Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.setPlayBackStateSave(enable, mode, time, saveDirectory);  // Nintendo GBC模拟器
                break;
            case "NES":
                EmuNES.setPlayBackStateSave(enable, mode, time, saveDirectory);  // Nintendo NES模拟器
                break;
            case "PCE":
                EmuPCE.setPlayBackStateSave(enable, mode, time, saveDirectory);  // PCE模拟器
                break;
            case "MD":
                EmuMD.setPlayBackStateSave(enable, mode, time, saveDirectory);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.setPlayBackStateSave(enable, mode, time, saveDirectory);  // WSC模拟器
                break;
        }
    }

    /**
     * 设置ROM存档数据文件
     * @param path 存档数据文件参数
     */
    public static void setRomSaveDataFile(String path) {
        // path is passed to the core unchanged.
        switch (currentSystem) {
            // Like the save-state calls, this returns nothing and skips the nativeLoaded check. An
            // unrecognised code ignores the path.
            case "PSX":
                EmuPSX.setRomSaveDataFile(path);  // PSX模拟器
                break;
            case "N64":
                EmuN64.setRomSaveDataFile(path);  // N64模拟器
                break;
            case "NDS":
                EmuNDS.setRomSaveDataFile(path);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.setRomSaveDataFile(path);  // PSP模拟器
                break;
            case "GBA":
                EmuGBA.setRomSaveDataFile(path);  // Nintendo GBA模拟器
                break;
            case "SNES":
                EmuSNES.setRomSaveDataFile(path);  // 超级Nintendo模拟器
                break;
            case "GBC":
                EmuGBC.setRomSaveDataFile(path);  // Nintendo GBC模拟器
                break;
            case "NES":
                EmuNES.setRomSaveDataFile(path);  // Nintendo NES模拟器
                break;
            case "PCE":
                EmuPCE.setRomSaveDataFile(path);  // PCE模拟器
                break;
            case "MD":
                EmuMD.setRomSaveDataFile(path);  // MD模拟器
                break;
            case "WSC":
                EmuWSC.setRomSaveDataFile(path);  // WSC模拟器
                break;
        }
    }

    /**
     * 装载MCD卡片(PS1专用)
     * @param mcdPath1 MCD卡片的绝对路径
     * @param mcdPath2 MCD卡片的绝对路径
     */
    public static void loadMcds(String mcdPath1, String mcdPath2) {
        // Both card paths go in a single call. Every code other than PSX, including unknown ones,
        // ignores them, and the PSX call itself is made without a nativeLoaded check.
        switch (currentSystem) {
            // 目前只有PSX支持MCD卡片
            case "PSX":
                EmuPSX.loadMcds(mcdPath1, mcdPath2);
                break;
        }
    }

    /**
     * 获取数字光盘的数量(PS1专用)
     * @return 数字光盘的数量
     */
    public static int getDiskNumImages() {
        // Only PSX asks its core for a count. The PSX call is unguarded, unlike isRomValid, so it
        // needs the PSX library loaded.
        switch (currentSystem) {
            // 目前只有PSX支持数字光盘
            case "PSX":
                return EmuPSX.getDiskNumImages();
        }
        // Non-PSX systems report 1 rather than 0, so a loop from 0 up to this count runs once for
        // them instead of not at all.
        return 1;
    }

    /**
     * 更换当前激活数字光盘(PS1专用)
     * @param newDisk 新数字光盘的绝对路径
     * @param pos 数字光盘的序号
     * @return 是否成功
     */
    public static boolean changeDisk(String newDisk, int pos) {
        // Only PSX can change discs, and its call is made without a nativeLoaded check.
        switch (currentSystem) {
            // 目前只有PSX支持数字光盘
            case "PSX":
                return EmuPSX.changeDisk(newDisk, pos);
        }
        // Returned for every non-PSX code, so a false result does not by itself mean that the PSX
        // core rejected the disc.
        return false;
    }

    /**
     * 将遥杆值input到模拟器
     *
     * @param player 遥控器Index
     * @param index 遥杆Index
     * @param id 轴ID
     * @param xValue X轴值
     * @param yValue Y轴值
     */
    public static void inputAnalogStick(int player, int index, int id, int xValue, int yValue) {
        // Only PSX, N64, NDS and PSP take stick input. The other seven known codes and any unknown
        // one drop it silently, so stick movement has no effect on those systems.
        switch (currentSystem) {
            case "PSX":
                EmuPSX.inputAnalogStick(player, index, id, xValue, yValue);  // PSX模拟器
                break;
            case "N64":
                EmuN64.inputAnalogStick(player, index, id, xValue, yValue);  // Nintendo 64模拟器
                break;
            case "NDS":
                EmuNDS.inputAnalogStick(player, index, id, xValue, yValue);  // Nintendo DS模拟器
                break;
            case "PSP":
                EmuPSP.inputAnalogStick(player, index, id, xValue, yValue);  // PSP模拟器
                break;
        }
    }

    /**
     * 检测作弊码
     */
    public static String checkCheatCode(String code) {
        // When the library is loaded, returns the core's string unchanged. An unloaded core and an
        // unknown code both yield an empty string, so from the result alone the caller cannot tell
        // those two cases apart.
        switch (currentSystem) {
            case "PSX":
                return EmuPSX.nativeLoaded ? EmuPSX.checkCheatCode(code) : "";  // PSX模拟器
            case "N64":
                return EmuN64.nativeLoaded ? EmuN64.checkCheatCode(code) : "";  // N64模拟器
            case "NDS":
                return EmuNDS.nativeLoaded ? EmuNDS.checkCheatCode(code) : "";  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.nativeLoaded ? EmuPSP.checkCheatCode(code) : "";  // PSP模拟器
            case "GBA":
                return EmuGBA.nativeLoaded ? EmuGBA.checkCheatCode(code) : "";  // Nintendo GBA模拟器
            case "SNES":
                return EmuSNES.nativeLoaded ? EmuSNES.checkCheatCode(code) : "";  // 超级Nintendo模拟器
            case "GBC":
                return EmuGBC.nativeLoaded ? EmuGBC.checkCheatCode(code) : "";  // Nintendo GBC模拟器
            case "NES":
                return EmuNES.nativeLoaded ? EmuNES.checkCheatCode(code) : "";  // Nintendo NES模拟器
            case "PCE":
                return EmuPCE.nativeLoaded ? EmuPCE.checkCheatCode(code) : "";  // PCE模拟器
            case "MD":
                return EmuMD.nativeLoaded ? EmuMD.checkCheatCode(code) : "";  // MD模拟器
            case "WSC":
                return EmuWSC.nativeLoaded ? EmuWSC.checkCheatCode(code) : "";  // WSC模拟器
        }
        // Same empty string as the unloaded cases above.
        return "";
    }

    /**
     * 设置作弊码
     */
    public static void setCheatCode(String code) {
        // Guarded like the lifecycle calls. With the library missing, the code is dropped, and
        // since nothing is returned the caller learns nothing about whether it was accepted.
        switch (currentSystem) {
            case "PSX":
                if (EmuPSX.nativeLoaded) EmuPSX.setCheatCode(code);  // PSX模拟器
                break;
            case "N64":
                if (EmuN64.nativeLoaded) EmuN64.setCheatCode(code);  // N64模拟器
                break;
            case "NDS":
                if (EmuNDS.nativeLoaded) EmuNDS.setCheatCode(code);  // Nintendo DS模拟器
                break;
            case "PSP":
                if (EmuPSP.nativeLoaded) EmuPSP.setCheatCode(code);  // PSP模拟器
                break;
            case "GBA":
                if (EmuGBA.nativeLoaded) EmuGBA.setCheatCode(code);  // Nintendo GBA模拟器
                break;
            case "SNES":
                if (EmuSNES.nativeLoaded) EmuSNES.setCheatCode(code);  // 超级Nintendo模拟器
                break;
            case "GBC":
                if (EmuGBC.nativeLoaded) EmuGBC.setCheatCode(code);  // Nintendo GBC模拟器
                break;
            case "NES":
                if (EmuNES.nativeLoaded) EmuNES.setCheatCode(code);  // Nintendo NES模拟器
                break;
            case "PCE":
                if (EmuPCE.nativeLoaded) EmuPCE.setCheatCode(code);  // PCE模拟器
                break;
            case "MD":
                if (EmuMD.nativeLoaded) EmuMD.setCheatCode(code);  // MD模拟器
                break;
            case "WSC":
                if (EmuWSC.nativeLoaded) EmuWSC.setCheatCode(code);  // WSC模拟器
                break;
        }
    }

    /**
     * 重置所有作弊码
     */
    public static void resetAllCheatCode() {
        // Clears cheats only in the core that currentSystem names now. Cheats set while another
        // system was selected are not reached by this call.
        switch (currentSystem) {
            case "PSX":
                if (EmuPSX.nativeLoaded) EmuPSX.resetAllCheatCode();  // PSX模拟器
                break;
            case "N64":
                if (EmuN64.nativeLoaded) EmuN64.resetAllCheatCode();  // N64模拟器
                break;
            case "NDS":
                if (EmuNDS.nativeLoaded) EmuNDS.resetAllCheatCode();  // Nintendo DS模拟器
                break;
            case "PSP":
                if (EmuPSP.nativeLoaded) EmuPSP.resetAllCheatCode();  // PSP模拟器
                break;
            case "GBA":
                if (EmuGBA.nativeLoaded) EmuGBA.resetAllCheatCode();  // Nintendo GBA模拟器
                break;
            case "SNES":
                if (EmuSNES.nativeLoaded) EmuSNES.resetAllCheatCode();  // 超级Nintendo模拟器
                break;
            case "GBC":
                if (EmuGBC.nativeLoaded) EmuGBC.resetAllCheatCode();  // Nintendo GBC模拟器
                break;
            case "NES":
                if (EmuNES.nativeLoaded) EmuNES.resetAllCheatCode();  // Nintendo NES模拟器
                break;
            case "PCE":
                if (EmuPCE.nativeLoaded) EmuPCE.resetAllCheatCode();  // PCE模拟器
                break;
            case "MD":
                if (EmuMD.nativeLoaded) EmuMD.resetAllCheatCode();  // MD模拟器
                break;
            case "WSC":
                if (EmuWSC.nativeLoaded) EmuWSC.resetAllCheatCode();  // WSC模拟器
                break;
        }
    }

    /**
     * 由游戏ROM文件解析出对应的字符串
     */
    public static String resolveFile(File file) {
        // Every system but GBC gives the normalised file name without extension (getRomKey); GBC
        // gives the title from the cartridge header. Results are therefore not comparable
        // across systems. An unknown code returns an empty string.
        switch (currentSystem) {
            // The File is passed on as is, and nothing here checks that it exists or that its type
            // fits the selected system. No nativeLoaded check is made.
            case "PSX":
                return EmuPSX.getRomKey(file);  // PSX模拟器
            case "N64":
                return EmuN64.getRomKey(file);  // N64模拟器
            case "NDS":
                return EmuNDS.getRomKey(file);  // Nintendo DS模拟器
            case "PSP":
                return EmuPSP.getRomKey(file);  // PSP模拟器
            case "GBA":
                return EmuGBA.getRomKey(file);  // Nintendo GBA模拟器
            case "SNES":
                return EmuSNES.getRomKey(file);  // 超级Nintendo模拟器
            case "GBC":
                // GBC is the single case calling a different core method, so code that compares or
                // stores these strings has to allow for the GBC result having a different source.
                return EmuGBC.getRomTitle(file);  // Nintendo GBC模拟器
            case "NES":
                return EmuNES.getRomKey(file);  // Nintendo NES模拟器
            case "PCE":
                return EmuPCE.getRomKey(file);  // PCE模拟器
            case "MD":
                return EmuMD.getRomKey(file);  // MD模拟器
            case "WSC":
                return EmuWSC.getRomKey(file);  // WSC模拟器
        }
        return "";
    }
}
