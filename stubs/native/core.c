/*
 * Stand-in for the native emulation cores libcgba, libcgbc, libcnes, libcmd, libcn64, libcnds,
 * libcpce, libcpsx, libcsnes, libcwsc and libcpsp behind com.cyderel.retrobox.emu.core.Emu*.
 * It emulates nothing: loadRom keeps a sample of the ROM's bytes, each run draws an RGB565 picture
 * from them, the frame count and the keys, and leaves silence; states hold the frame count and keys,
 * and a saved state also shows player 1's stick (NDS: touch point), the active cheats and the FDS side.
 * Built once per core with -DCORE_<X> -DCORE=Emu<X>.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JN2(c, m) Java_com_cyderel_retrobox_emu_core_##c##_##m
#define JN1(c, m) JN2(c, m)
#define FN(ret, m, ...) JNIEXPORT ret JNICALL JN1(CORE, m)(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define STR2(x) #x
#define STR(x) STR2(x)

/* width, height, max width, max height, frames per second, sound rate */
#if defined(CORE_GBA)
enum { W = 240, H = 160, MAXW = 240, MAXH = 160, RATE = 32768 }; static const double FPS = 59.7275;
#elif defined(CORE_GBC)
enum { W = 160, H = 144, MAXW = 256, MAXH = 224, RATE = 44100 }; static const double FPS = 59.7275;
#elif defined(CORE_NES)
enum { W = 256, H = 240, MAXW = 256, MAXH = 240, RATE = 44100 }; static const double FPS = 60.0988;
#elif defined(CORE_MD)
enum { W = 320, H = 224, MAXW = 320, MAXH = 240, RATE = 44100 }; static const double FPS = 59.92;
#elif defined(CORE_N64)
enum { W = 320, H = 240, MAXW = 640, MAXH = 480, RATE = 44100 }; static const double FPS = 60.0;
#elif defined(CORE_NDS) /* both screens stacked */
enum { W = 256, H = 384, MAXW = 256, MAXH = 384, RATE = 32768 }; static const double FPS = 59.8261;
#elif defined(CORE_PCE)
enum { W = 256, H = 240, MAXW = 512, MAXH = 243, RATE = 44100 }; static const double FPS = 59.82;
#elif defined(CORE_PSX)
enum { W = 320, H = 240, MAXW = 1024, MAXH = 512, RATE = 44100 }; static const double FPS = 59.94;
#elif defined(CORE_SNES)
enum { W = 256, H = 224, MAXW = 512, MAXH = 478, RATE = 32040 }; static const double FPS = 60.0988;
#elif defined(CORE_WSC)
enum { W = 224, H = 144, MAXW = 224, MAXH = 144, RATE = 24000 }; static const double FPS = 75.47;
#elif defined(CORE_PSP)
enum { W = 480, H = 272, MAXW = 480, MAXH = 272, RATE = 44100 }; static const double FPS = 59.94;
#endif

typedef struct { long frame; int keys[4]; } State;

static unsigned char rom[65536];
static size_t romLen;
static char romPath[4096];
static State st, base, *ring;
static int analog[4][4], ringMax, ringCount, ringHead, interval, recording, preview, cheats, side;
static double speed = 1, fpsNow = -1;
static struct timespec fpsStart;
static int fpsFrames;
static char *optKey[64], *optVal[64];
static int optCount;
static short silence[4096];

static int sound(void) { return 2 * (int) (RATE / FPS + 0.5); } /* stereo shorts per frame */

static char *cstr(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Keeps the first bytes of the file; fails when it is missing, unreadable or empty. */
static int readRom(const char *path) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    size_t n;
    if (!f) return 0;
    n = fread(rom, 1, sizeof rom, f);
    fclose(f);
    if (!n) return 0;
    romLen = n;
    snprintf(romPath, sizeof romPath, "%s", path);
    memset(&st, 0, sizeof st);
    return 1;
}

/* Rows y0..y1-1 of the picture, packed at width W. */
static void draw(unsigned short *p, int y0, int y1) {
    unsigned k = st.keys[0] ^ (unsigned) st.keys[1] << 12 ^ (unsigned) analog[0][0] << 4
                 ^ (unsigned) analog[0][1] << 8;
    int x, y;
    if (!romLen) return;
    for (y = y0; y < y1; y++)
        for (x = 0; x < W; x++) {
            unsigned b = rom[((x >> 3) + (unsigned) ((y + st.frame) >> 3) * 64 + k * 7) % romLen];
            *p++ = (unsigned short) (b * 0x0843u ^ k * 0x2109u ^ (unsigned) st.frame);
        }
}

static int fill(JNIEnv *env, jobject buf, int y0, int y1) {
    unsigned short *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (!p || (*env)->GetDirectBufferCapacity(env, buf) < 2L * W * (y1 - y0)) return 0;
    draw(p, y0, y1);
    return 1;
}

static const char *option(const char *key) {
    int i;
    for (i = 0; i < optCount; i++)
        if (!strcmp(optKey[i], key)) return optVal[i];
    return NULL;
}

FN(void, create) {
    memset(&st, 0, sizeof st);
    memset(analog, 0, sizeof analog);
    romLen = 0;
    speed = 1;
    fpsNow = -1;
    fpsFrames = 0;
    preview = cheats = ringCount = side = 0;
}

FN(void, destroy) {
    free(ring);
    ring = NULL;
    ringMax = ringCount = recording = 0;
    romLen = 0;
}

FN(jboolean, loadRom, jstring path) {
    char *p = cstr(env, path);
    int ok = readRom(p);
    free(p);
    return ok;
}

FN(void, setRomSaveDataFile, jstring path) {}

FN(void, saveState, jstring path) {
    char *p = cstr(env, path);
    FILE *f = p ? fopen(p, "wb") : NULL;
    if (!f || fprintf(f, "%s %ld %d %d %d %d %d %d %d %d\n", STR(CORE), st.frame, st.keys[0], st.keys[1],
                      st.keys[2], st.keys[3], analog[0][0], analog[0][1], cheats, side) < 0)
        fprintf(stderr, STR(CORE) ": cannot save state to %s\n", p ? p : "(null)");
    if (f) fclose(f);
    free(p);
}

FN(void, loadState, jstring path) {
    char *p = cstr(env, path), name[32];
    FILE *f = p ? fopen(p, "rb") : NULL;
    State s;
    if (f && fscanf(f, "%31s %ld %d %d %d %d", name, &s.frame, &s.keys[0], &s.keys[1], &s.keys[2],
                    &s.keys[3]) == 6 && !strcmp(name, STR(CORE)))
        st = s;
    else
        fprintf(stderr, STR(CORE) ": no state of this core at %s\n", p ? p : "(null)");
    if (f) fclose(f);
    free(p);
}

FN(jboolean, run, jobject video, jshortArray audio) {
    int n;
    if (!romLen) return JNI_FALSE;
    st.frame++;
    fill(env, video, 0, H); /* NDS: both screens, the upper first; getSubImage gives the lower */
    if (audio) {
        n = (*env)->GetArrayLength(env, audio);
        (*env)->SetShortArrayRegion(env, audio, 0, n < sound() ? n : sound(), silence);
    }
    if (ring && recording && !preview && st.frame % interval == 0) {
        ring[ringHead] = st;
        ringHead = (ringHead + 1) % ringMax;
        if (ringCount < ringMax) ringCount++;
    }
    return JNI_TRUE;
}

FN(jboolean, startBios) {
    const char *p = option("gameset_set_bios_path");
#ifdef CORE_NDS
    p = option("gameset_nds_arm9bios_path");
#endif
    return readRom(p);
}

FN(void, endFrame) {
    struct timespec t;
    double s;
    clock_gettime(CLOCK_MONOTONIC, &t);
    if (!fpsFrames++) fpsStart = t;
    s = (t.tv_sec - fpsStart.tv_sec) + (t.tv_nsec - fpsStart.tv_nsec) / 1e9;
    if (s >= 1) {
        fpsNow = (fpsFrames - 1) / s;
        fpsFrames = 0;
    }
}

FN(void, reset) { st.frame = 0; }
FN(jdouble, getFpsNow) { return fpsNow; }
FN(jdouble, getFpsTarget) { return FPS * speed; }
FN(jint, getMaxWidth) { return MAXW; }
FN(jint, getMaxHeight) { return MAXH; }
FN(jint, getWidth) { return W; }
FN(jint, getHeight) { return H; }
FN(jint, getSoundBufferSize) { return sound(); }
FN(jint, getSoundRate) { return RATE; }
FN(void, setKeyState, jint player, jint mask) { st.keys[player & 3] = mask; }
FN(void, setPlaySpeed, jdouble times) { speed = times; }
FN(void, onPause) {}
FN(void, onResume) {}

FN(void, setOption, jstring key, jstring value) {
    char *k = cstr(env, key);
    int i;
    if (!k) return;
    if (!strcmp(k, "gameset_nes_fds_switch_side")) side = !side;
    for (i = 0; i < optCount && strcmp(optKey[i], k); i++) {}
    if (i == optCount) {
        if (optCount == 64) { free(k); return; }
        optKey[optCount++] = k;
    } else {
        free(k);
        free(optVal[i]);
    }
    optVal[i] = cstr(env, value);
    if (!optVal[i]) optVal[i] = strdup("");
}

/* A code is valid when it holds hex digits, with only spaces, ':', '-', '+' or '.' between them. */
static int validCheat(const char *c) {
    int digits = 0;
    for (; *c; c++) {
        if ((*c >= '0' && *c <= '9') || (*c >= 'a' && *c <= 'f') || (*c >= 'A' && *c <= 'F')) digits++;
        else if (!strchr(" :-+.\r", *c)) return 0;
    }
    return digits > 0;
}

FN(jstring, checkCheatCode, jstring code) {
    char *c = cstr(env, code);
    int ok = c && validCheat(c);
    free(c);
    return ok ? code : (*env)->NewStringUTF(env, "");
}

FN(void, setCheatCode, jstring code) {
    char *c = cstr(env, code);
    if (c && validCheat(c)) cheats++;
    free(c);
}

FN(void, resetAllCheatCode) { cheats = 0; }

/* Keeps the state every stateFrames frames, the newest maxStates of them, in memory. */
FN(void, setPlayBackStateSave, jboolean enable, jint stateFrames, jint maxStates, jstring path) {
    free(ring);
    ring = NULL;
    ringCount = ringHead = 0;
    recording = enable && stateFrames > 0 && maxStates > 0;
    if (!recording) return;
    interval = stateFrames;
    ringMax = maxStates;
    ring = calloc(ringMax, sizeof *ring);
}

FN(jint, getPlayBackStateNum) { return ringCount; }

/* 0 is the state when the preview began, n the n-th newest kept state. */
FN(void, loadPlayBackState, jint depth) {
    if (depth <= 0) st = base;
    else if (depth <= ringCount) st = ring[(ringHead - depth + ringMax) % ringMax];
}

FN(void, enterPlayBackPreview, jboolean enable) {
    if (enable && !preview) base = st;
    preview = enable;
}

/* Copies the picture in pixels (RGB565 at width W) into the bitmap. */
FN(jboolean, getBitmapByTexure, jobject bitmap, jobject pixels) {
    unsigned short *p = pixels ? (*env)->GetDirectBufferAddress(env, pixels) : NULL;
    jintArray argb;
    jint *a;
    int i;
    if (!p || !bitmap || (*env)->GetDirectBufferCapacity(env, pixels) < 2L * W * H) return JNI_FALSE;
    argb = (*env)->NewIntArray(env, W * H);
    a = (*env)->GetIntArrayElements(env, argb, NULL);
    for (i = 0; i < W * H; i++)
        a[i] = 0xFF000000 | (p[i] >> 11 & 31) * 255 / 31 << 16 | (p[i] >> 5 & 63) * 255 / 63 << 8
               | (p[i] & 31) * 255 / 31;
    (*env)->ReleaseIntArrayElements(env, argb, a, 0);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap),
                           "setPixels", "([IIIIIII)V"), argb, 0, W, 0, 0, W, H);
    return !(*env)->ExceptionCheck(env);
}

#if defined(CORE_PSX) || defined(CORE_PSP) || defined(CORE_N64) || defined(CORE_NDS)
/* NDS sends the touch point here as (0, x, y, 0, 0). */
FN(void, inputAnalogStick, jint player, jint a, jint b, jint c, jint d) {
    int *v = analog[player & 3];
    v[0] = a; v[1] = b; v[2] = c; v[3] = d;
}
#endif

#ifdef CORE_NDS
FN(void, getSubImage, jobject pixels) { fill(env, pixels, H / 2, H); }
#endif

#ifdef CORE_PSX
FN(jboolean, checkRom, jstring path) {
    char *p = cstr(env, path);
    FILE *f = p ? fopen(p, "rb") : NULL;
    int ok = f && fgetc(f) != EOF;
    if (f) fclose(f);
    free(p);
    return ok;
}

/* A .m3u playlist lists one image per line; any other image is one disc. */
FN(jint, getDiskNumImages) {
    size_t n = strlen(romPath);
    char line[4096];
    int count = 0;
    FILE *f;
    if (n < 4 || strcmp(romPath + n - 4, ".m3u") || !(f = fopen(romPath, "r"))) return 1;
    while (fgets(line, sizeof line, f))
        if (line[0] != '#' && line[strspn(line, " \r\n")]) count++;
    fclose(f);
    return count ? count : 1;
}

FN(void, loadMcds, jstring mcd1, jstring mcd2) {}

/* A path loads that image; without one, diskId picks an image of the current set. */
FN(jboolean, changeDisk, jstring path, jint diskId) {
    char *p = cstr(env, path);
    State keep = st;
    int ok;
    if (p) {
        ok = readRom(p);
        st = keep;
    } else {
        ok = diskId >= 0 && diskId < JN1(CORE, getDiskNumImages)(env, cls);
    }
    free(p);
    return ok;
}
#endif
