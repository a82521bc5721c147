package ru.gartador;

/**
 * Base64 helper.
 */
public final class Base64 {

    private Base64() {
    }

    /** @return standard Base64 of the bytes, on one line */
    public static String encodeBytes(final byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
