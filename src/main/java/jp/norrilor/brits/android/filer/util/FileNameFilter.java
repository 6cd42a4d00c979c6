/*
 * Returns null while every typed character is allowed, so the input goes in unchanged. At the
 * first rejected character it copies the accepted prefix into a builder, then appends only allowed
 * characters.
 */
package jp.norrilor.brits.android.filer.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that drops characters a file name cannot hold: path separators, the characters
 * FAT volumes reject, and control characters.
 */
public class FileNameFilter implements InputFilter {

    private static final String INVALID_CHARS = "/\\:*?\"<>|";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Below 0x20 are the control characters, and 0x7f is DEL. Example: typing "a/b" starts
            // the builder with "a" at the slash and appends b, giving "ab".
            boolean valid = c >= 0x20 && c != 0x7f && INVALID_CHARS.indexOf(c) < 0;
            if (!valid && sb == null) {
                sb = new StringBuilder(source.subSequence(start, i));
            } else if (valid && sb != null) {
                sb.append(c);
            }
        }
        // null keeps the input unchanged.
        return sb;
    }
}
