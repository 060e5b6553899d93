/*
 * Draws an animated stroke whose colour, and optional colour filter, come from animations. Cap,
 * join, miter limit, opacity, width and dash settings go to BaseStrokeContent, which does the
 * drawing. This class sets the paint colour and filter just before delegating to it.
 * addValueCallback() passes every property to the superclass first, then handles the b property
 * for colour and COLOR_FILTER for the filter.
 */
package zenbezo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.utils.d_2;

import keyframe.BaseAnimation;
import keyframe.ColorKeyframeAnimation;
import keyframe.ValueCallbackAnimation;
import layer.BaseLayer;
import shapemodel.StrokeModel;
import animation.ValueCallback2;

public class StrokeContent extends BaseStrokeContent {

    private final String name;

    private final boolean hidden;
    private final BaseLayer layer;
    private final BaseAnimation colorAnimation;
    private BaseAnimation colorFilterAnimation;

    public StrokeContent(LottieDrawable drawable, BaseLayer layer, StrokeModel stroke) {
        super(drawable, layer, stroke.getCapType().toPaintCap(), stroke.getJoinType().toPaintJoin(), stroke.getMiterLimit(), stroke.getOpacity(), stroke.getWidth(), stroke.getDashPattern(),  stroke.getDashOffset());

        this.layer = layer;
        name = stroke.getName();
        hidden = stroke.isHidden();

        colorAnimation = stroke.getColor().createAnimation();
        colorAnimation.addUpdateListener(this);
        layer.addAnimation(colorAnimation);
    }

    @Override
    public void addValueCallback(Object property, ValueCallback2 callback) {
        super.addValueCallback(property, callback);
        if (property == LottieProperty.b) {
            colorAnimation.setValueCallback(callback);
        } else if (property == LottieProperty.COLOR_FILTER) {
            // Replacing the filter callback first detaches the old animation from the layer, so
            // only one filter animation stays registered.
            if (colorFilterAnimation != null) {
                layer.removeAnimation(colorFilterAnimation);
            }
            // With a null callback draw() skips its setColorFilter call.
            if (callback == null) {
                colorFilterAnimation = null;
            } else {
                colorFilterAnimation = new ValueCallbackAnimation(callback);
                colorFilterAnimation.addUpdateListener(this);

                layer.addAnimation(colorFilterAnimation);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha, d_2 parentBounds) {
        // A hidden stroke draws nothing and leaves the paint as it was.
        if (hidden) {
            return;
        }

        // The cast requires the colour animation to be a ColorKeyframeAnimation; the colour is
        // read fresh on every draw.
        paint.setColor(((ColorKeyframeAnimation) colorAnimation).getColor());

        if (colorFilterAnimation != null) {
            paint.setColorFilter((ColorFilter) colorFilterAnimation.getValue());
        }

        super.draw(canvas, parentMatrix, parentAlpha, parentBounds);
    }

    @Override
    public String getName() {
        return name;
    }
}
