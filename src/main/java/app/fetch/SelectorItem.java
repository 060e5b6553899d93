/*
 * A blank selector entry: every getter returns null, and toString() returns getDescription(), so
 * it is also null unless a subclass overrides the getters.
 */
package app.fetch;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

public class SelectorItem {

    public SelectorItem() {
    }

    public Drawable getDrawable() {
        return null;
    }

    public File getFile() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public Integer getBadgeCount() {
        return null;
    }

    public Uri getUri() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    @Override
    public String toString() {
        return this.getDescription();
    }
}
