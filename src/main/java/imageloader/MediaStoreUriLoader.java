/*
 * Serves media-store thumbnails for content uris through Glide. The Factory stores a Context and
 * builds a new loader on each call. buildLoadData accepts only thumbnail-sized requests and pairs
 * a ModelKey for the uri with a ThumbFetcher; any other size gets null.
 */
package imageloader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

import keys.ModelKey;

public class MediaStoreUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreUriLoader(context);
        }

    }

    public MediaStoreUriLoader(Context context) {
        // Keeping the application context means the loader does not hold on to a shorter-lived
        // context, such as an activity, that was passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height,
                                               Options options) {
        // Only thumbnail-sized requests are served by this loader.
        if (MediaStoreUtil.isThumbnailSize(width, height)) {
            return new LoadData<>(new ModelKey(uri),
                    ThumbFetcher.c(context, uri));
        }
        // A null result tells Glide this loader has no data for a request of this size, so another
        // registered loader can serve it.
        return null;
    }

    @Override
    public boolean handles(Uri model) {
        // handles adds no check of its own; its answer is the MediaStoreUtil result for the same
        // uri.
        return MediaStoreUtil.b(model);
    }
}
