package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import k8.c_2;

import o8.a_2;

import u8.b_2;

/** Helper class for tinting surface colors according to their elevation. */
public class ElevationOverlay
{

    /**
     * Math.round gives 5, an alpha of 5 out of 255, or about 2%.
     */
    private static final int OVERLAY_ALPHA = (int)Math.round(5.1000000000000005);

    private final boolean enabled;

    /** Color blended over surfaces in proportion to their elevation. */
    private final int backgroundColor;

    /** Color composited at a fixed alpha once there is any elevation; 0 disables it. */
    private final int overlayColor;

    /** Opaque color that marks a surface to be overlaid. */
    private final int surfaceColor;

    private final float displayDensity;

    public ElevationOverlay(Context context)
    {
        // The density comes from the display metrics so that pixel elevations can be converted to
        // dp in calculateOverlayAlpha.
        this(
        b_2.b(
        context, c_2.A, false),
        a_2.b(context, c_2.z, 0),
        a_2.b(context, c_2.y, 0),
        a_2.b(context, c_2.v, 0),
        context.getResources().getDisplayMetrics().density);
    }

    public ElevationOverlay(
    boolean enabled, int backgroundColor, int overlayColor, int surfaceColor, float displayDensity)
    {
        this.enabled = enabled;
        this.backgroundColor = backgroundColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

    /** Returns whether this function is enabled. */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Determines whether the color, ignoring its alpha, is the surface color.
     */
    private boolean isSurfaceColor(int color)
    {
        // Alpha is forced to 255 so that translucent variants also match. surfaceColor must be
        // opaque to ever match.
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    /**
     * Calculates the desired opacity of the overlay, based on a component's measured
     * elevation.
     */
    public float calculateOverlayAlpha(float elevation)
    {
        // Zero or negative density or elevation gives no overlay, which also avoids dividing by
        // zero.
        if (displayDensity <= 0 || elevation <= 0)
        {
            return 0f;
        }
        // For example, density 2 and elevation 16 px give 8 dp, so 4.5 * ln(9) + 2 ≈ 11.89, which
        // returns 0.119. The cap of 1 is reached only for an extremely large dp.
        final float dp = elevation / displayDensity;
        final float alphaValue = 4.5f * (float)Math.log1p(dp) + 2f;
        return Math.min(alphaValue / 100, 1f);
    }

    /** Overlays a color. */
    public int compositeOverlay(int backgroundColor, float elevation)
    {
        float overlayAlphaPercentage = calculateOverlayAlpha(elevation);
        // The alpha is taken off so that blending works on an opaque color, then put back on the
        // result.
        int backgroundAlpha = android.graphics.Color.alpha(backgroundColor);
        int opaqueBackgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255);
        // Blend the elevation tint over the opaque background
        int composited =
        a_2.j(opaqueBackgroundColor, this.backgroundColor, overlayAlphaPercentage);

        // The fixed overlay applies only when there is some elevation. A fully transparent
        // overlayColor disables it.
        if (overlayAlphaPercentage > 0 && overlayColor != android.graphics.Color.TRANSPARENT)
        {
            // Composite the overlay color above the elevation tint, at a fixed alpha.
            composited =
            a_2.i(
            composited, ColorUtils.setAlphaComponent(overlayColor, OVERLAY_ALPHA));
        }

        // Finally, include the original alpha value.
        return ColorUtils.setAlphaComponent(composited, backgroundAlpha);
    }

    /**
     * If enabled and the color is the surface color, returns it with the elevation overlay;
     * otherwise returns it unchanged.
     */
    public int overlayIfEnabled(int backgroundColor, float elevation)
    {
        // Only surface-colored backgrounds are tinted. Any other color, and every color when this
        // is disabled, is returned unchanged.
        return (enabled && isSurfaceColor(backgroundColor))
        ? compositeOverlay(backgroundColor, elevation)
        : backgroundColor;
    }

    /**
     * Overlays the surface color for the given elevation, if enabled.
     */
    public int overlayForElevation(float elevation)
    {
        return overlayIfEnabled(surfaceColor, elevation);
    }

}
