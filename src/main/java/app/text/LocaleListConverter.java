/*
 * Unwraps a LocaleWrapperList into platform Locale objects and passes them to
 * ClusterRenderer.createLocaleList. The resulting list is then either wrapped in a LocaleSpan or
 * set as the text locales of a g_2 paint. Both methods repeat the same unwrap-and-copy steps and
 * differ only in where the list goes.
 */
package app.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

import androidx.compose.ui.text.platform.g_2;

import locale.LocaleWrapper;
import locale.LocaleWrapperList;

/**
 * Converts locale lists to platform LocaleList objects.
 */
public final class LocaleListConverter {
    public static final LocaleListConverter INSTANCE = new LocaleListConverter();

    private LocaleListConverter() { }

    public Object toLocaleSpan(LocaleWrapperList localeList) {
        // The list is presized to the wrapper list's size when it is a Collection, and to 10
        // otherwise. The locales keep the wrappers' iteration order.
        Collection collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(localeList, 10));
        Iterator iterator = localeList.iterator();
        while (iterator.hasNext()) {
            collection.add(((LocaleWrapper) iterator.next()).getPlatformLocale());
        }
        // Passing an empty array makes toArray allocate a Locale array of the exact size.
        // Arrays.copyOf then passes a same-length copy on as the varargs argument.
        Locale[] locales = (Locale[]) collection.toArray(new Locale[0]);
        return LocaleSpans.createLocaleSpan(ClusterRenderer.createLocaleList(
            Arrays.copyOf(locales, locales.length)
        ));
    }

    public void applyTextLocales(g_2 paint, LocaleWrapperList textLocales) {
        Collection collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(textLocales, 10));
        Iterator iterator = textLocales.iterator();
        while (iterator.hasNext()) {
            collection.add(((LocaleWrapper) iterator.next()).getPlatformLocale());
        }
        Locale[] locales = (Locale[]) collection.toArray(new Locale[0]);
        // The paint gets a list built exactly as in toLocaleSpan.
        paint.setTextLocales(ClusterRenderer.createLocaleList(
            Arrays.copyOf(locales, locales.length)
        ));
    }
}
