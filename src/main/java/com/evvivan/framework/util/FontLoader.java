package com.evvivan.framework.util;

import android.graphics.Typeface;

import app.BaseApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces of the app by name. A name is registered with its font file under assets/fonts/; the
 * typeface is loaded on first use and kept. A font that cannot be loaded gives the default
 * typeface.
 */
public class FontLoader {
    private static final Map files = new HashMap();
    private static final Map typefaces = new HashMap();

    private FontLoader() {
    }

    public static synchronized void register(String name, String fileName) {
        files.put(name, fileName);
    }

    public static synchronized Typeface getTypeface(String name) {
        Typeface typeface = (Typeface) typefaces.get(name);
        if (typeface == null) {
            String fileName = files.containsKey(name) ? (String) files.get(name) : name;
            try {
                typeface = Typeface.createFromAsset(BaseApplication.getAppContext().getAssets(), "fonts/" + fileName);
            } catch (RuntimeException e) {
                FileLogger.error("FontLoader", "Font not found: " + fileName);
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    public static Typeface load(String name) {
        return getTypeface(name);
    }

    public static Typeface loadTypeface(String name) {
        return getTypeface(name);
    }

    public static Typeface loadFont(String name) {
        return getTypeface(name);
    }

    public static Typeface getFont(String name) {
        return getTypeface(name);
    }
}
