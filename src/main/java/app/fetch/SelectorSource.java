/*
 * Contract for selector data: load asynchronously, report through a callback, then expose the
 * list.
 */
package app.fetch;

import java.util.List;

public interface SelectorSource {
    interface Callback{
        void onLoaded();
        void onError();
    }

    int getViewType();
    void load(SelectorSource.Callback cb);

    boolean needsLoad();
    String getLoadingMessage();
    String getErrorMessage();
    List getData();
}
