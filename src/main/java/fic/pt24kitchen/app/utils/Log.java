/*
 * Debug logging shorthand that writes every message under one fixed tag.
 */
package fic.pt24kitchen.app.utils;

public class Log {

    private static final String TAG = "24Recipe";

    public static void d(String text) {
        android.util.Log.d(TAG, text);
    }
}
