/*
 * Input filter for file-name fields that leaves clean input untouched and otherwise returns a copy
 * without the disallowed characters.
 */
package jp.alvetor.gifplayer.loader;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Drops the characters a file name cannot hold: / \ : * ? " < > | and control characters.
 */
public class NameCharFilter implements InputFilter {
    private static final String RESERVED = "/\\:*?\"<>|";

    public NameCharFilter(Context context) {
    }

    private static boolean isValidChar(char c) {
        return RESERVED.indexOf(c) < 0 && !Character.isISOControl(c);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int i = start;
        // Finds the first disallowed character; everything before it is kept as is.
        while (i < end && isValidChar(source.charAt(i))) {
            i++;
        }
        if (i == end) {
            return null; // keep the input as it is
        }
        // Spans of styled input are kept on the characters that stay.
        SpannableStringBuilder b = new SpannableStringBuilder(source, start, end);
        // Walks backwards from the end down to that character, so deleting one does not shift the
        // indexes still to visit; "a/b:c" becomes "abc".
        for (int j = end - start - 1; j >= i - start; j--) {
            if (!isValidChar(b.charAt(j))) {
                b.delete(j, j + 1);
            }
        }
        return source instanceof Spanned ? b : b.toString();
    }
}
