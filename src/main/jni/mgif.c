/*
 * mgif: GIF87a/GIF89a decoder behind jp.alvetor.gifplayer.imganim.GifAnimation.
 *
 * One decoder for the whole process (GifAnimation serializes every call on its class).
 * The file is read as a stream; nativeGifDecRead parses one block and, for an image, composes it
 * at once onto a canvas of the logical screen size (after applying the previous frame's
 * disposal). nativeGifDecDecodeToBitmap(index, bitmap) copies the canvas holding frame `index`
 * into the bitmap through Bitmap.setPixels; when `index` is not the frame on the canvas (after
 * the trailer, in AnimationController's low-memory mode) the frames are composed again from the
 * start of the file, or onward from the current one.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <unistd.h>

#define MAX_PIXELS (1L << 24)   /* logical screen and bitmap: at most 16M pixels (64 MB) */
#define DIRTY (1 << 30)         /* g.cur after an error: the canvas must be composed again */
#define NO_GCE ((struct gce){ 0, -1, 0 })

static struct {
    FILE *fp;
    long start;                 /* offset of the first block after the global colour table */
    long fwd;                   /* offset where the forward read (nativeGifDecRead) stands */
    int w, h;                   /* logical screen */
    uint32_t gct[256];
    uint32_t bg;                /* ARGB from nativeSetBg */
    uint32_t *canvas, *saved;   /* saved: the canvas before a frame with disposal 3 */
    int cur;                    /* index of the frame composed on the canvas, -1 none */
    int count;                  /* frames the forward read has given */
    int end;                    /* 0x3B or -1 once the forward read has ended */
    struct gce { int delay, trans, disp; } gc, fgc;  /* graphic control for the next image;
                                                       fgc: that of the forward read */
    int delay, disp, x0, y0, x1, y1;         /* the composed frame, its rect clipped */
} g = { .bg = 0xFF000000u, .cur = -1 };

static int blk;                 /* bytes left in the data sub-block, -1 after the terminator */

#define rd() getc_unlocked(g.fp)

static int rd16(void)
{
    int a = rd(), b = rd();
    return (a < 0 || b < 0) ? -1 : a | b << 8;
}

static int read_table(uint32_t *t, int n)
{
    for (int i = 0; i < 256; i++)
        t[i] = 0xFF000000u;     /* indexes past the table are opaque black */
    for (int i = 0; i < n; i++) {
        int r = rd(), gr = rd(), b = rd();
        if ((r | gr | b) < 0)
            return -1;
        t[i] = 0xFF000000u | (uint32_t)r << 16 | (uint32_t)gr << 8 | (uint32_t)b;
    }
    return 0;
}

/* Next byte of a sub-block sequence: -1 at its terminator, -2 at the end of the file. */
static int sub_byte(void)
{
    while (blk == 0) {
        int n = rd();
        if (n < 0)
            return -2;
        if (n == 0) {
            blk = -1;
            return -1;
        }
        blk = n;
    }
    if (blk < 0)
        return -1;
    blk--;
    int c = rd();
    return c < 0 ? -2 : c;
}

static int skip_sub_blocks(void)
{
    int c;
    while ((c = sub_byte()) >= 0)
        ;
    return c == -1 ? 0 : -1;
}

/* Fills the clipped rect with the background (src NULL) or copies it from src. */
static void rect_op(uint32_t *dst, const uint32_t *src, int x0, int y0, int x1, int y1)
{
    for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++)
            dst[(long)y * g.w + x] = src ? src[(long)y * g.w + x] : g.bg;
}

static void gif_close(void)
{
    uint32_t bg = g.bg;
    if (g.fp)
        fclose(g.fp);
    free(g.canvas);
    free(g.saved);
    memset(&g, 0, sizeof g);
    g.bg = bg;
    g.cur = -1;
}

/* LZW image data, drawn onto the canvas at (fx, fy); transparent pixels keep what is below. */
static int lzw(int mcs, const uint32_t *pal, int trans, int fx, int fy, int fw, int fh, int ilace)
{
    static uint16_t prefix[4096];
    static uint8_t suffix[4096], stack[4097];
    static const int istart[4] = { 0, 4, 2, 1 }, istep[4] = { 8, 8, 4, 2 };
    int clear = 1 << mcs, size = mcs + 1, next = clear + 2, old = -1, first = 0;
    int nbits = 0, px = 0, y = 0, pass = 0;
    uint32_t bits = 0;

    blk = 0;
    for (;;) {
        while (nbits < size) {
            int c = sub_byte();
            if (c == -2)
                return -1;      /* truncated file */
            if (c == -1)
                return 0;       /* data ended without an end code: keep what was drawn */
            bits |= (uint32_t)c << nbits;
            nbits += 8;
        }
        int code = bits & ((1u << size) - 1), c = code, sp = 0;
        bits >>= size;
        nbits -= size;
        if (code == clear) {
            size = mcs + 1;
            next = clear + 2;
            old = -1;
            continue;
        }
        if (code == clear + 1)
            break;
        if (old < 0 ? code > clear : code > next)
            return -1;          /* bad code */
        if (code == next) {     /* the string of old plus its own first byte */
            stack[sp++] = first;
            c = old;
        }
        while (c >= clear) {
            stack[sp++] = suffix[c];
            c = prefix[c];
        }
        stack[sp++] = first = c;
        if (old >= 0 && next < 4096) {
            prefix[next] = old;
            suffix[next] = first;
            if (++next == 1 << size && size < 12)
                size++;
        }
        old = code;
        while (sp > 0 && y < fh) {
            int i = stack[--sp], sx = fx + px, sy = fy + y;
            if (sx < g.w && sy < g.h && i != trans)
                g.canvas[(long)sy * g.w + sx] = pal[i];
            if (++px < fw)
                continue;
            px = 0;
            if (!ilace)
                y++;
            else
                for (y += istep[pass]; y >= fh && ++pass < 4; y = istart[pass])
                    ;
        }
    }
    return skip_sub_blocks();
}

static int image(void)
{
    uint32_t lct[256];
    const uint32_t *pal = g.gct;
    int x = rd16(), y = rd16(), w = rd16(), h = rd16(), p = rd();
    if ((x | y | w | h | p) < 0 || w == 0 || h == 0)
        return -1;
    if (p & 0x80) {
        if (read_table(lct, 2 << (p & 7)) < 0)
            return -1;
        pal = lct;
    }
    int mcs = rd();
    if (mcs < 1 || mcs > 8)
        return -1;

    /* dispose of the previous frame */
    if (g.cur < 0)
        rect_op(g.canvas, NULL, 0, 0, g.w, g.h);
    else if (g.disp == 2)
        rect_op(g.canvas, NULL, g.x0, g.y0, g.x1, g.y1);
    else if (g.disp == 3 && g.saved)
        rect_op(g.canvas, g.saved, g.x0, g.y0, g.x1, g.y1);

    g.x0 = x < g.w ? x : g.w;
    g.y0 = y < g.h ? y : g.h;
    g.x1 = x + w < g.w ? x + w : g.w;
    g.y1 = y + h < g.h ? y + h : g.h;
    g.disp = g.gc.disp;
    g.delay = g.gc.delay;
    int trans = g.gc.trans;
    g.gc = NO_GCE;
    if (g.disp == 3) {
        if (!g.saved && !(g.saved = malloc((size_t)g.w * g.h * 4)))
            return -1;
        rect_op(g.saved, g.canvas, g.x0, g.y0, g.x1, g.y1);
    }
    if (lzw(mcs, pal, trans, x, y, w, h, p & 0x40) < 0)
        return -1;
    g.cur++;
    return 0x2C;
}

static int extension(void)
{
    int label = rd(), b[4], i;
    if (label < 0)
        return -1;
    blk = 0;
    if (label == 0xF9) {        /* graphic control: packed, delay (2), transparent index */
        for (i = 0; i < 4 && (b[i] = sub_byte()) >= 0; i++)
            ;
        if (i == 4) {
            g.gc.disp = (b[0] >> 2) & 7;
            g.gc.trans = (b[0] & 1) ? b[3] : -1;
            g.gc.delay = b[1] | b[2] << 8;
        }
    }
    return skip_sub_blocks() < 0 ? -1 : 0x21;
}

/* Parses one block: 0x2C image (composed), 0x21 extension, 0x3B trailer, -1 error. */
static int block(void)
{
    int c = rd(), r = -1;
    if (c == 0x2C)
        r = image();
    else if (c == 0x21)
        r = extension();
    else if (c == 0x3B)
        r = 0x3B;
    if (r < 0)
        g.cur = DIRTY;
    return r;
}

/* Composes frame `index` on the canvas, from the start of the file if it lies behind
 * (index -1: back to the start). */
static int seek_frame(int index)
{
    if (!g.fp || index < -1)
        return -1;
    if (index < g.cur) {
        if (g.start < 0 || fseek(g.fp, g.start, SEEK_SET) != 0)
            return -1;
        g.cur = -1;
        g.disp = 0;
        g.gc = NO_GCE;
    }
    while (g.cur < index) {
        int r = block();
        if (r < 0 || r == 0x3B)
            return -1;
    }
    return 0;
}

static jboolean open_fp(FILE *fp)
{
    char sig[6];
    gif_close();
    if (!fp)
        return JNI_FALSE;
    g.fp = fp;
    if (fread(sig, 1, 6, fp) != 6 || memcmp(sig, "GIF", 3)
            || (memcmp(sig + 3, "87a", 3) && memcmp(sig + 3, "89a", 3)))
        goto bad;
    int w = rd16(), h = rd16(), p = rd();
    rd();                       /* background index: the app gives its own colour */
    if (rd() < 0 || w <= 0 || h <= 0 || (long long)w * h > MAX_PIXELS
            || read_table(g.gct, (p & 0x80) ? 2 << (p & 7) : 0) < 0)
        goto bad;
    g.start = g.fwd = ftell(fp);
    g.w = w;
    g.h = h;
    g.gc = g.fgc = NO_GCE;
    if (!(g.canvas = malloc((size_t)w * h * 4)))
        goto bad;
    return JNI_TRUE;
bad:
    gif_close();
    return JNI_FALSE;
}

/* Copies the canvas into the bitmap; bitmap pixels outside the screen get the background. */
static int to_bitmap(JNIEnv *env, jobject bmp)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID gw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID gh = gw ? (*env)->GetMethodID(env, cls, "getHeight", "()I") : NULL;
    jmethodID sp = gh ? (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V") : NULL;
    jintArray arr = NULL;
    int ok = -1;
    if (!sp)
        goto out;
    int bw = (*env)->CallIntMethod(env, bmp, gw), bh = (*env)->CallIntMethod(env, bmp, gh);
    if ((*env)->ExceptionCheck(env) || bw <= 0 || bh <= 0 || (long long)bw * bh > MAX_PIXELS)
        goto out;
    if (!(arr = (*env)->NewIntArray(env, bw * bh)))
        goto out;
    if (bw == g.w && bh == g.h) {
        (*env)->SetIntArrayRegion(env, arr, 0, bw * bh, (const jint *)g.canvas);
    } else {
        jint *row = malloc((size_t)bw * sizeof *row);
        if (!row)
            goto out;
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++)
                row[x] = (jint)(x < g.w && y < g.h ? g.canvas[(long)y * g.w + x] : g.bg);
            (*env)->SetIntArrayRegion(env, arr, y * bw, bw, row);
        }
        free(row);
    }
    (*env)->CallVoidMethod(env, bmp, sp, arr, 0, bw, 0, 0, bw, bh);
    ok = (*env)->ExceptionCheck(env) ? -1 : 0;
out:
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    if (arr)
        (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_jp_alvetor_gifplayer_imganim_GifAnimation_nativeGifDecOpen(JNIEnv *env, jobject self, jstring path)
{
    (void)self;
    gif_close();
    if (!path)
        return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    if (!s)
        return JNI_FALSE;
    FILE *fp = fopen(s, "rb");
    (*env)->ReleaseStringUTFChars(env, path, s);
    return open_fp(fp);
}

/* The descriptor stays the caller's (GifUriAnimation closes its ParcelFileDescriptor itself,
 * before nativeGifDecClose): the decoder reads a duplicate of it from the start. */
JNIEXPORT jboolean JNICALL
Java_jp_alvetor_gifplayer_imganim_GifAnimation_nativeGifDecOpenByFd(JNIEnv *env, jobject self, jint fd)
{
    (void)env, (void)self;
    gif_close();
    int d = fd < 0 ? -1 : dup(fd);
    if (d < 0)
        return JNI_FALSE;
    FILE *fp = fdopen(d, "rb");
    if (!fp) {
        close(d);
        return JNI_FALSE;
    }
    fseek(fp, 0, SEEK_SET);
    return open_fp(fp);
}

/* -1 error, 0x2C image, 0x3B end, 0x21 extension; after 0x3B or -1, the same on every call. */
JNIEXPORT jint JNICALL
Java_jp_alvetor_gifplayer_imganim_GifAnimation_nativeGifDecRead(JNIEnv *env, jobject self)
{
    (void)env, (void)self;
    if (!g.fp)
        return -1;
    if (g.end)
        return g.end;
    /* a decode of another frame moved the stream: go back to where the forward read was */
    if (g.cur != g.count - 1 || ftell(g.fp) != g.fwd) {
        if (seek_frame(g.count - 1) < 0 || fseek(g.fp, g.fwd, SEEK_SET) != 0)
            return g.end = -1;
        g.gc = g.fgc;
    }
    int r = block();
    if (r == 0x2C)
        g.count++;
    else if (r < 0 || r == 0x3B)
        g.end = r;
    g.fwd = ftell(g.fp);
    g.fgc = g.gc;
    return r;
}

/* Copies frame `index` into the bitmap. Returns its delay in 1/100 s (0 none; high bits 0), -1 on error. */
JNIEXPORT jint JNICALL
Java_jp_alvetor_gifplayer_imganim_GifAnimation_nativeGifDecDecodeToBitmap(JNIEnv *env, jobject self,
        jint index, jobject bitmap)
{
    (void)self;
    if (!bitmap || index < 0 || seek_frame(index) < 0 || to_bitmap(env, bitmap) < 0)
        return -1;
    return g.delay & 0xFFFF;
}

JNIEXPORT void JNICALL
Java_jp_alvetor_gifplayer_imganim_GifAnimation_nativeGifDecClose(JNIEnv *env, jobject self)
{
    (void)env, (void)self;
    gif_close();
}

JNIEXPORT void JNICALL
Java_jp_alvetor_gifplayer_imganim_GifAnimation_nativeSetBg(JNIEnv *env, jobject self, jint bg)
{
    (void)env, (void)self;
    g.bg = (uint32_t)bg;
}
