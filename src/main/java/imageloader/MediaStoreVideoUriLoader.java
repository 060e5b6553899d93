/*
 * Serves media-store video thumbnails through Glide, in the same way as the image loader. A
 * request is served only when the size is thumbnail-sized and the VideoDecoder TARGET_FRAME option
 * holds exactly -1. Otherwise buildLoadData returns null and the request is left to other loaders.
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
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import java.io.InputStream;

import keys.ModelKey;

public class MediaStoreVideoUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreVideoUriLoader(context);
        }

    }

    public MediaStoreVideoUriLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height,
                                               Options options) {
        // Only thumbnail-sized requests for the default frame are served by this loader.
        if (MediaStoreUtil.isThumbnailSize(width, height) && hasUnknownDuration(options)) {
            // Both conditions must hold, so a larger size or a request for a specific frame time
            // falls through to null.
            return new LoadData<>(new ModelKey(uri),
                    ThumbFetcher.d(context, uri));
        }
        return null;
    }

    @Override
    public boolean handles(Uri model) {
        return MediaStoreUtil.d(model);
    }

    private boolean hasUnknownDuration(Options options) {
        // TARGET_FRAME may be unset, so the result is read as a boxed Long that can be null.
        Long duration = options.get(VideoDecoder.TARGET_FRAME);
        // The null check comes first because unboxing a null Long in the comparison would throw.
        // Only -1 counts, so 0 or any positive frame time gives false.
        return duration != null && duration == -1L;
    }
}
