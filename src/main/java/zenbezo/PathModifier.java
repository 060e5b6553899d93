/*
 * Content that rewrites a shape's vertices and reports changes to listeners.
 */
package zenbezo;

import keyframe.BaseAnimation;
import shapemodel.ShapeData;

public interface PathModifier extends Content {
    ShapeData modifyShape(ShapeData shape);
    void addUpdateListener(BaseAnimation.AnimationListener listener);
}
