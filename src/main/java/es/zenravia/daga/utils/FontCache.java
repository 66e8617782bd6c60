/*
 * Loads each typeface from the app's assets once and keeps it in a static map keyed by asset path,
 * so later calls with the same name reuse that object.
 */
package es.zenravia.daga.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface get(String name, Context context) {
        Typeface typeface = fontCache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                // A failed load returns null without caching anything, so the next call for that
                // name tries again.
                return null;
            }
            fontCache.put(name, typeface);
        }
        return typeface;
    }
}
