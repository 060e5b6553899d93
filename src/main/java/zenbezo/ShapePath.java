/*
 * Produces the animated path of one shape, with simultaneous trim paths and path modifiers
 * applied. setContents() wires in the preceding contents. Matching trims go to a shared
 * CompoundTrimPath, modifiers are handed to the shape animation, and this object listens to both
 * as well as to the shape animation. getPath() rebuilds one reused Path from the animation value
 * with even-odd fill and trimming applied. It returns that cached result until a change
 * notification clears pathDirty.
 */
package zenbezo;

import android.graphics.Path;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import keyframe.BaseAnimation;
import keyframe.ShapeKeyframeAnimation;
import layer.BaseLayer;
import shapemodel.ShapePathModel;
import shapemodel.TrimPathModel;
import animation.ValueCallback2;

public class ShapePath implements PathProvider, BaseAnimation.AnimationListener, KeyPathElement {

    private final String name;
    private final boolean hidden;
    private final LottieDrawable drawable;
    private final ShapeKeyframeAnimation shapeAnimation;

    private final Path path = new Path();
    private final CompoundTrimPath trimPathContents = new CompoundTrimPath();

    private boolean pathDirty;

    public ShapePath(LottieDrawable drawable, BaseLayer layer, ShapePathModel shape) {
        name = shape.getName();
        hidden = shape.isHidden();
        this.drawable = drawable;
        shapeAnimation = shape.getShapePath().createAnimation();
        layer.addAnimation(shapeAnimation);
        shapeAnimation.addUpdateListener(this);
    }

    private void invalidate() {
        // pathDirty false means the cached path must be rebuilt; getPath() sets it to true once
        // the path is built.
        pathDirty = false;
        drawable.invalidateSelf();
    }

    @Override
    public void onValueChanged() {
        invalidate();
    }

    @Override
    public void setContents(List contentsBefore, List contentsAfter) {
        List<PathModifier> pathModifiers = null;

        for (int i = 0; i < contentsBefore.size(); i++) {
            Content content = (Content) contentsBefore.get(i);

            // Only trims of type SIMULTANEOUSLY are collected; other trims are ignored here.
            if (content instanceof TrimPath && ((TrimPath) content).getType() == TrimPathModel.TrimPathType.SIMULTANEOUSLY) {
                trimPathContents.addTrimPath((TrimPath) content);
                ((TrimPath) content).addListener(this);
            } else if (content instanceof PathModifier) {
                if (pathModifiers == null) {
                    pathModifiers = new ArrayList<>();
                }
                PathModifier pathModifier = (PathModifier) content;
                pathModifier.addUpdateListener(this);
                pathModifiers.add(pathModifier);
            }
        }

        // Passes null when no modifier precedes this shape.
        shapeAnimation.setModifiers(pathModifiers);
    }

    @Override
    public void resolveKeyPath(KeyPath keyPath, int depth, List accumulator, KeyPath currentPartialKeyPath) {
        MiscUtils.resolveKeyPath(keyPath, depth, accumulator, currentPartialKeyPath, this);
    }

    @Override
    public void addValueCallback(Object property, ValueCallback2 callback) {
        // Only the PATH property is supported; any other property is ignored.
        if (property == LottieProperty.PATH) {
            shapeAnimation.setValueCallback(callback);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Path getPath() {
        // A static animation skips the cache, so its path is rebuilt on every call.
        if (pathDirty && !shapeAnimation.isStatic()) {
            return path;
        }
        path.reset();

        // A hidden shape yields the empty path and counts as built.
        if (hidden) {
            pathDirty = true;
            return path;
        }

        // This local shadows the field; this.path below is the reused output object.
        Path path = (Path) shapeAnimation.getValue();
        // A null value returns the empty path without setting pathDirty, so the next call tries
        // again.
        if (path == null) {
            return this.path;
        }
        // Copying into the field keeps the fill type and trimming below off the animation's own
        // Path.
        this.path.set(path);
        this.path.setFillType(Path.FillType.EVEN_ODD);
        trimPathContents.apply(this.path);
        pathDirty = true;
        return this.path;
    }
}
