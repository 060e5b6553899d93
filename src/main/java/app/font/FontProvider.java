/*
 * Resolves Android Typeface objects for Lottie Font models through two caches. getTypeface first
 * looks up a (family, style) pair. On a miss, loadTypeface finds a base typeface per family
 * through the delegate or the app assets, then applyStyle derives the bold or italic variant. Both
 * maps live as long as the provider, so later setExtension or setDelegate calls only affect
 * entries not yet cached.
 */
package app.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.airbnb.lottie.model.Font;
import com.airbnb.lottie.model.MutablePair;
import com.airbnb.lottie.utils.g_2;

import java.util.HashMap;
import java.util.Map;

public class FontProvider {
    /**
     * Reused for every lookup so no key is allocated per call; it is never stored in a map, since
     * changing a stored key would break HashMap lookups.
     */
    private final MutablePair cacheKey = new MutablePair();
    private final Map typefaces = new HashMap<>();
    /**
     * Unstyled base typefaces keyed by family name alone, shared by every style of that family.
     */
    private final Map typefaceCache = new HashMap<>();
    private String extension = ".ttf";
    private com.airbnb.lottie.FontAssetDelegate delegate;
    private final AssetManager assets;

    public FontProvider(Drawable.Callback callback, com.airbnb.lottie.FontAssetDelegate lottieAssetDelegate) {
        delegate = lottieAssetDelegate;
        // Without a View there is no Context, so assets stays null.
        if (!(callback instanceof View)) {
            g_2.c("LottieDrawable must be inside of a view for images to work.");
            assets = null;
            return;
        }
        assets = ((View) callback).getContext().getAssets();
    }

    private Typeface loadTypeface(Font font) {
        String family = font.a();
        Typeface regular = (Typeface) typefaceCache.get(family);
        if (regular != null) {
            return regular;
        }
        String style = font.c();
        String assetName = font.b();
        com.airbnb.lottie.FontAssetDelegate fontAssetDelegate = delegate;
        // The delegate is first asked with family, style and asset name, then through its
        // family-only method if that gave nothing.
        if (fontAssetDelegate != null) {
            regular = fontAssetDelegate.b(family, style, assetName);
            if (regular == null) {
                regular = delegate.a(family);
            }
        }
        com.airbnb.lottie.FontAssetDelegate fontAssetDelegate2 = delegate;
        // Only when no typeface came back is the delegate asked for an asset path, again with a
        // family-only fallback, and that path is loaded from the app assets.
        if (fontAssetDelegate2 != null && regular == null) {
            String assetPath = fontAssetDelegate2.d(family, style, assetName);
            if (assetPath == null) {
                assetPath = delegate.c(family);
            }
            if (assetPath != null) {
                regular = Typeface.createFromAsset(assets, assetPath);
            }
        }
        // A non-null font.d() wins over anything found above and is returned without being cached,
        // so it is checked again on each miss.
        if (font.d() != null) {
            return font.d();
        }
        if (regular == null) {
            // Last resort is an asset built from family and extension, e.g. family Roboto with the
            // default extension gives fonts/Roboto.ttf.
            regular = Typeface.createFromAsset(assets, "fonts/" + family + extension);
        }
        typefaceCache.put(family, regular);
        return regular;
    }

    private Typeface applyStyle(Typeface typeface, String style) {
        // Matching is by substring, so "Bold Italic" gives BOLD_ITALIC, "SemiBold" also counts as
        // bold, and a style with neither word gives NORMAL.
        boolean isItalic = style.contains("Italic");
        boolean isBold = style.contains("Bold");
        int styleInt = Typeface.NORMAL;
        if (isItalic && isBold) {
            styleInt = Typeface.BOLD_ITALIC;
        } else if (isItalic) {
            styleInt = Typeface.ITALIC;
        } else if (isBold) {
            styleInt = Typeface.BOLD;
        }
        // Returns the input unchanged when its style already matches, so no new Typeface is
        // created.
        return typeface.getStyle() == styleInt ? typeface : Typeface.create(typeface, styleInt);
    }

    public Typeface getTypeface(Font font) {
        cacheKey.set(font.a(), font.c());
        Typeface cached = (Typeface) typefaces.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Typeface styled = applyStyle(loadTypeface(font), font.c());
        // A fresh pair is stored because cacheKey is overwritten on the next call.
        MutablePair key = new MutablePair();
        key.set(font.a(), font.c());
        typefaces.put(key, styled);
        return styled;
    }

    /**
     * Only affects the fallback asset name of families not yet in typefaceCache.
     */
    public void setExtension(String extension2) {
        extension = extension2;
    }

    public void setDelegate(com.airbnb.lottie.FontAssetDelegate assetDelegate) {
        delegate = assetDelegate;
    }
}
