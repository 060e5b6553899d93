/*
 * Adapts java.net.URL models to the GlideUrl pipeline. The Factory asks the
 * MultiModelLoaderFactory for the loader registered for GlideUrl to InputStream. Each request
 * wraps the URL in a new GlideUrl and forwards it with the same size and options, so fetching and
 * timeouts are up to that delegate.
 */
package imageloader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.net.URL;

public class UrlLoader implements ModelLoader<URL, InputStream> {
    /**
     * The default factory for creating this class.
     */
    public static class Factory implements ModelLoaderFactory<URL, InputStream> {

        @Override
        public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The delegate is looked up from the registry rather than fixed here, so this loader
            // follows whichever GlideUrl loader is registered.
            return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }
    }

    private final ModelLoader<GlideUrl, InputStream> urlLoader;

    public UrlLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public LoadData<InputStream> buildLoadData(URL model, int width, int height,
                                               Options options) {
        return urlLoader.buildLoadData(new GlideUrl(model), width, height, options);
    }

    @Override
    public boolean handles(URL model) {
        // Every URL is accepted here; the delegate's buildLoadData decides what load data, if any,
        // comes back.
        return true;
    }
}
