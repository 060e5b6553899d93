/*
 * Turns a GlideUrl into Glide load data whose fetcher streams that url over HTTP with a
 * configurable timeout. The Factory owns one model cache of up to 500 entries and passes that same
 * cache to every loader it builds. Equal urls requested through any of those loaders therefore
 * resolve to one shared GlideUrl instance, which serves as both the load key and the fetcher's
 * source.
 */
package imageloader;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class HttpGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * Timeout in milliseconds used when loading the data for a {@link GlideUrl}.
     *
     * <p>Defaults to 2500ms.
     */
    public static final Option<Integer> TIMEOUT = Option.memory(
            "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500 /* 2.5 seconds */);

    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    /**
     * Factory for loading {@link InputStream}s from Http urls.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Created once per Factory, not once per loader, and the size of 500 bounds how many
         * distinct urls are remembered.
         */
        private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<GlideUrl, GlideUrl>(500);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpGlideUrlLoader(cache);
        }
    }

    public HttpGlideUrlLoader() {
        // A null cache turns off the reuse step in buildLoadData, so each request keeps its own
        // model object.
        this(null);
    }

    public HttpGlideUrlLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height,
                                               Options options) {
        // Reuse the cached instance of an equal url, or cache this one.
        if (modelCache != null) {
            // Width and height are fixed at 0, so the cache key depends only on the url and not on
            // the requested size.
            GlideUrl url = modelCache.get(model, 0, 0);
            if (url == null) {
                modelCache.put(model, 0, 0, model);
                url = model;
            }
            model = url;
        }
        // When the caller set no timeout, Options returns the option's default of 2500
        // milliseconds.
        int timeout = options.get(TIMEOUT);
        return new LoadData<>(model, new HttpUrlFetcher(model, timeout));
    }

    @Override
    public boolean handles(GlideUrl model) {
        return true;
    }
}
