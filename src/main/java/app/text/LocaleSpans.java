package app.text;

import android.os.LocaleList;
import android.text.style.LocaleSpan;

/**
 * Creates a LocaleSpan for a LocaleList.
 */
public abstract class LocaleSpans {

    /**
     * Wraps the whole list so one span can carry several locales.
     */
    public static LocaleSpan createLocaleSpan(LocaleList localeList) {
        return new LocaleSpan(localeList);
    }
}
