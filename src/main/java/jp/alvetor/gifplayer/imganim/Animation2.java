/*
 * Abstract frame decoder: open a source, step through it with readFrame, render frames into a
 * caller's Bitmap with decodeFrame, then close.
 */
package jp.alvetor.gifplayer.imganim;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

public abstract class Animation2 {

    public static class ReadException extends Exception {
    }

    private Bitmap.Config config;

    public abstract int readFrame(boolean restarting) throws Animation2.ReadException;

    public abstract float decodeFrame(int index, Bitmap bitmap);

    public abstract boolean open();

    public abstract void setBackground(int bg);

    public synchronized void close() {
    }

    /**
     * By default every request is accepted, whether restarting or not.
     */
    public boolean accepts(boolean restarting) {
        return true;
    }

    public Config getConfig() {
        return this.config;
    }
}
