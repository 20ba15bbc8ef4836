/*
 * GIF animation base backed by the native mgif library. Subclasses open a source through openFile
 * or openFd, and readFrame and decodeFrame then turn the native results into the Animation2
 * contract. Every native call is made while holding the GifAnimation class lock, so calls from any
 * number of instances never overlap.
 */
package jp.alvetor.gifplayer.imganim;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

public abstract class GifAnimation extends Animation2 {

    public static final Config DEFAULT_CONFIG = Config.RGB_565;

    static {
        System.loadLibrary("mgif");
    }

    /*
     * return negative : error
     *        0        : no delay
     *        other    : delay in the low 16 bits (1/100 s)
     */
    private native int nativeGifDecDecodeToBitmap(int index, Bitmap bitmap);

    /*
     *   -1 : error
     * 0x2c : frame
     * 0x3b : end of GIF
     * other: extension
     */
    private native int nativeGifDecRead();
    private native boolean nativeGifDecOpen(String path);
    private native boolean nativeGifDecOpenByFd(int fd);
    private native void nativeGifDecClose();

    private native void nativeSetBg(int bg);

    @Override
    public Config getConfig() {
        // Always returns RGB_565, whatever config the base class holds.
        return DEFAULT_CONFIG;
    }

    @Override
    public void close() {
        synchronized (GifAnimation.class) {
            nativeGifDecClose();
        }
        super.close();
    }

    @Override
    public void setBackground(int bg) {
        synchronized (GifAnimation.class) {
            nativeSetBg(bg);
        }
    }

    protected boolean openFile(String path) {
        synchronized (GifAnimation.class) {
            return nativeGifDecOpen(path);
        }
    }

    protected boolean openFd(int fd) {
        synchronized (GifAnimation.class) {
            return nativeGifDecOpenByFd(fd);
        }
    }

    @Override
    public int readFrame(boolean restarting) throws ReadException {
        synchronized (GifAnimation.class) {
            int type = nativeGifDecRead();
            // A frame record maps to 1, the end record to 2 and -1 to ReadException; any other
            // value, including other negative ones, maps to 0.
            switch (type) {
                case -1:
                    throw new ReadException();
                case 0x2C:
                    return 1;
                case 0x3B:
                    return 2;
                default:
                    return 0;
            }
        }
    }

    @Override
    public float decodeFrame(int index, Bitmap bitmap) {
        synchronized (GifAnimation.class) {
            int delay = nativeGifDecDecodeToBitmap(index, bitmap);
            if (delay < 0) {
                return -1.0f;
            }
            if (delay == 0) {
                return 0.1f;
            }
            // The result is in seconds. A native value of 5 gives 0.05f, and 0x10005 also gives
            // 0.05f because only the low 16 bits count. A 0 delay becomes 0.1f and an error
            // becomes -1.0f.
            return (delay & 0xFFFF) / 100.0f;
        }
    }


}
