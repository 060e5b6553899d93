/*
 * Static entry points whose bodies do nothing; init forwards to initialize and showHelpArticles to
 * configure, so every call returns without any effect.
 */
package com.evvivan.smartfleet.utility;

import android.content.Context;

import java.util.ArrayList;

// Methods intentionally left without behaviour.
public class UtilityStubs {
    public static void initialize(Context context) {
    }

    public static void configure(Context context, ArrayList notifications) {
    }

    public static void init(Context context) {
        initialize(context);
    }

    public static void showHelpArticles(Context context, ArrayList articles) {
        configure(context, articles);
    }
}
