/*
 * Holds the start, end and offset animations of a trim and relays their changes. The constructor
 * registers all three with the layer and listens to them. onValueChanged() then notifies each
 * listener added through addListener(), such as a ShapePath that applies this trim.
 */
package zenbezo;

import java.util.ArrayList;
import java.util.List;

import keyframe.BaseAnimation;
import layer.BaseLayer;
import shapemodel.TrimPathModel;

public class TrimPath implements Content, BaseAnimation.AnimationListener {

    private final String name;
    private final boolean hidden;
    private final TrimPathModel.TrimPathType type;
    private final BaseAnimation startAnimation;
    private final BaseAnimation endAnimation;
    private final BaseAnimation offsetAnimation;

    /**
     * Kept in the order added and never removed; adding the same listener twice notifies it twice.
     */
    private final List<BaseAnimation.AnimationListener> listeners = new ArrayList<>();

    public TrimPath(BaseLayer layer, TrimPathModel trimPath) {
        name = trimPath.getName();
        hidden = trimPath.isHidden();
        type = trimPath.getType();

        startAnimation = trimPath.getStart().createAnimation();
        endAnimation = trimPath.getEnd().createAnimation();
        offsetAnimation = trimPath.getOffset().createAnimation();

        layer.addAnimation(startAnimation);
        layer.addAnimation(endAnimation);
        layer.addAnimation(offsetAnimation);

        startAnimation.addUpdateListener(this);
        endAnimation.addUpdateListener(this);
        offsetAnimation.addUpdateListener(this);
    }

    @Override
    public void onValueChanged() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onValueChanged();
        }
    }

    @Override
    public void setContents(List contentsBefore, List contentsAfter) {

    }

    void addListener(BaseAnimation.AnimationListener listener) {
        listeners.add(listener);
    }

    public BaseAnimation getEnd() {
        return endAnimation;
    }

    public BaseAnimation getStart() {
        return startAnimation;
    }

    public BaseAnimation getOffset() {
        return offsetAnimation;
    }


    public boolean isHidden() {
        return hidden;
    }

    /**
     * Package-private; ShapePath reads it to decide whether this trim joins its compound trim.
     */
    TrimPathModel.TrimPathType getType() {
        return type;
    }
}
