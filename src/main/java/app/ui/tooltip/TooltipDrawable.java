/*
 * Draws a styled shape with one line of centred text and shifts it sideways when its bounds would
 * leave the anchor's visible display frame. attachToView records the anchor's screen x and display
 * frame and keeps them current through a layout listener. computeXOffset reads them both in draw,
 * to translate the canvas, and in createArrowShape, to move the arrow the opposite way while
 * keeping it inside the bounds. Instances come only from create, which runs the constructor and
 * then loadAttributes. setRevealFraction scales the drawing and sets the text alpha.
 */
package app.ui.tooltip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.internal.a0_2;
import com.google.android.material.internal.x_2;
import com.google.android.material.shape.g_2;
import com.google.android.material.shape.h_2;
import com.google.android.material.shape.i_2;
import com.google.android.material.shape.k_2;

import k8.e_2;
import k8.l_2;
import k8.m_2;

import u8.d_2;

/**
 * Tooltip drawable with an arrow and a text.
 *
 * It shifts itself horizontally so that it stays inside the visible display frame of the
 * anchor view, and moves the arrow to keep pointing at the anchor.
 */
public class TooltipDrawable extends i_2 implements x_2.b_2 {

    private static final int defaultStyleResource = l_2.S;

    private static final int defaultTextAppearanceResource = k8.c_2.E0;

    private final Context context;

    /**
     * Reused buffer that each getFontHalfHeight call refills, so no new metrics object is made per
     * draw.
     */
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    /**
     * Built with this drawable, which implements x_2.b_2; the a() override below answers by
     * invalidating the drawable.
     */
    private final x_2 textDrawableHelper = new x_2(this);

    /**
     * Re-reads the anchor's position and display frame after each layout of the attached view, so
     * the sideways offset follows the anchor.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View
            .OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(
                View v,
                int left,
                int top,
                int right,
                int bottom,
                int oldLeft,
                int oldTop,
                int oldRight,
                int oldBottom) {
            updateWindowLocation(v);
        }
    };

    /**
     * Anchor's on-screen x from the last updateWindowLocation; it stays 0 until attachToView runs.
     */
    private int anchorScreenX;
    private int minWidth;
    private int minHeight;
    /**
     * Passed to h_2 for the arrow and used for the upward shift in draw; loadAttributes sets it to
     * 0 when auto-size is off.
     */
    private int shapeSize;
    private int horizontalPadding;
    /**
     * Smallest gap computeXOffset keeps between the bounds and each edge of the display frame.
     */
    private int textPadding;

    private CharSequence text;

    private final Rect displayFrame = new Rect();

    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    /**
     * Pivots are fractions of the bounds: x stays at the centre, while y starts at the centre and
     * setRevealFraction moves it to 1.2, which is 20% of the height below the bottom.
     */
    private final float pivotXFactor = 0.5f;
    private float pivotYFactor = 0.5f;
    private float revealAlpha = 1.0F;
    private boolean autoSizeEnabled;

    /**
     * Only the x coordinate is kept from the screen location; the visible frame is written into
     * displayFrame in place.
     */
    private void updateWindowLocation(View anchorView) {
        int[] xy = new int[2];
        anchorView.getLocationOnScreen(xy);
        anchorScreenX = xy[0];

        anchorView.getWindowVisibleDisplayFrame(displayFrame);
    }

    private TooltipDrawable(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.context = context;

        // Centre alignment is needed because drawText passes the bounds' centerX as the x
        // coordinate.
        textDrawableHelper.g().density = context.getResources().getDisplayMetrics().density;
        textDrawableHelper.g().setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Returns the sideways shift: negative when the right side overflows, positive when the left
     * does, and 0 otherwise; the right side is checked first. Example: frame right 1080, bounds
     * right 300, anchor x 800 and padding 16 give 1080-300-800-16 = -36, so the drawing moves 36
     * px left.
     */
    private float computeXOffset() {
        float xOffset = 0f;

        if (displayFrame.right - getBounds().right - anchorScreenX - textPadding < 0) {
            xOffset =
                    displayFrame.right
                            - getBounds().right
                            - anchorScreenX
                            - textPadding;
        } else if (displayFrame.left - getBounds().left - anchorScreenX + textPadding > 0) {
            xOffset =
                    displayFrame.left
                            - getBounds().left
                            - anchorScreenX
                            + textPadding;
        }

        return xOffset;
    }

    /**
     * Ascent is negative, so this is the midpoint between ascent and descent. For example, ascent
     * -30 and descent 10 give -10, and getTextCenterY then puts the baseline 10 px below centerY
     * so the glyphs sit centred.
     */
    private float getFontHalfHeight() {
        textDrawableHelper.g().getFontMetrics(fontMetrics);
        return (fontMetrics.descent + fontMetrics.ascent) / 2.0f;
    }

    private float getTextCenterY(Rect bounds) {
        return bounds.centerY() - getFontHalfHeight();
    }

    /**
     * loadAttributes must run after the constructor, since it reads the context field and calls
     * superclass methods on the built drawable.
     */
    public static TooltipDrawable create(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        TooltipDrawable tooltipDrawable = new TooltipDrawable(context, attrs, defStyleAttr,
                defStyleRes);
        tooltipDrawable.loadAttributes(attrs, defStyleAttr, defStyleRes);
        return tooltipDrawable;
    }

    /**
     * The arrow moves against the canvas shift so it keeps pointing at the anchor. It is clamped
     * to ±boundInset, which is half the width left after the arrow's diagonal of shapeSize·√2.
     * Example: width 200 and shapeSize 10 give an inset of about 92.9, and a -36 shift gives an
     * arrow offset of 36.
     */
    private g_2 createArrowShape() {
        float offsetXToCenter = (float) -computeXOffset();
        float boundInset = (float) (getBounds().width() - shapeSize * Math.sqrt(2.0f)) / 2.0f;
        float arrowOffset = Math.min(Math.max(offsetXToCenter, -boundInset), boundInset);

        return new k_2(new h_2(shapeSize), arrowOffset);
    }

    /**
     * Draws nothing without text. State, appearance refresh and the reveal alpha (255·revealAlpha)
     * are applied only when textDrawableHelper.e() is non-null.
     */
    private void drawText(Canvas canvas) {
        if (text == null) {
            return;
        }

        int textCenterY = (int) getTextCenterY(getBounds());
        if (textDrawableHelper.e() != null) {
            textDrawableHelper.g().drawableState = getState();
            textDrawableHelper.n(context);
            textDrawableHelper.g().setAlpha((int) (255 * revealAlpha));
        }

        canvas.drawText(
                text,
                /* index= */ 0,
                /* count= */ text.length(),
                getBounds().centerX(),
                textCenterY,
                textDrawableHelper.g());
    }

    /**
     * No text counts as width 0, so the intrinsic width falls back to twice horizontalPadding or
     * minWidth.
     */
    private float getTextWidth() {
        if (text == null) {
            return 0;
        }
        return textDrawableHelper.h(text.toString());
    }

    /**
     * Every read comes before recycle() at the end, since the TypedArray must not be used after it
     * is recycled.
     */
    private void loadAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a =
                a0_2.i(
                        context,
                        attrs,
                        m_2.Mc,
                        defStyleAttr,
                        defStyleRes);

        shapeSize = context
                .getResources()
                .getDimensionPixelSize(e_2.V0);

        // Defaults to true. When it is false no arrow shape is set, and shapeSize becomes 0 so
        // draw adds no vertical shift.
        autoSizeEnabled = a.getBoolean(m_2.Vc, true);

        if (autoSizeEnabled) {
            setShapeAppearanceModel(
                    E()
                            .v()
                            .s(createArrowShape())
                            .m());
        } else {
            shapeSize = 0;
        }

        setText(a.getText(m_2.Tc));
        d_2 textAppearance =
                u8.c_2
                        .h(context, a, m_2.Nc);
        // The colour override applies only when a text appearance was resolved and its colour
        // attribute is present.
        if (textAppearance != null
                && a.hasValue(m_2.Oc)) {
            textAppearance.k(
                    u8.c_2
                            .a(
                                    context,
                                    a,
                                    m_2.Oc));
        }
        setTextAppearance(textAppearance);

        int defaultFillColor = o8.a_2.c(
                context,
                k8.c_2.q,
                TooltipDrawable.class.getCanonicalName());
        int defaultStrokeColor = o8.a_2.c(
                context,
                k8.c_2.v,
                TooltipDrawable.class.getCanonicalName());
        // The fallback background combines theme colorBackground, paired with alpha (int)(255·0.9)
        // = 229, and the default fill, paired with 153, through o8.a_2.i; a.getColor returns it
        // only when the styled colour is missing.
        int backgroundColor =
                o8.a_2.i(
                androidx.core.graphics.d_2.k(
                        o8.a_2.c(
                                context, android.R.attr.colorBackground, TooltipDrawable.class
                                        .getCanonicalName()),
                        (int) (255 * 0.9f)),
                        androidx.core.graphics.d_2.k(defaultFillColor, 153));
        b0(
                ColorStateList.valueOf(
                        a.getColor(
                                m_2.Uc,
                                backgroundColor)));
        l0(ColorStateList.valueOf(defaultStrokeColor));

        // Each dimension defaults to 0, so a missing attribute adds no padding and no minimum
        // size.
        horizontalPadding =
                a.getDimensionPixelSize(
                        m_2.Pc,
                        0);
        minWidth = a.getDimensionPixelSize(
                m_2.Rc,
                0);
        minHeight =
                a.getDimensionPixelSize(
                        m_2.Sc,
                        0);
        textPadding =
                a.getDimensionPixelSize(
                        m_2.Qc,
                        0);

        a.recycle();
    }

    /**
     * A null view is ignored. The position is read at once so the first draw has values, and then
     * layouts are followed; detachFromView with the same view removes the listener.
     */
    public void attachToView(View view) {
        if (view == null) {
            return;
        }

        updateWindowLocation(view);
        view.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Scales both axes by the fraction about a pivot below the bottom edge. The y pivot stays at
     * 1.2 after the first call, since nothing resets it. The text alpha comes from l8.a_2.b given
     * the fraction.
     */
    public void setRevealFraction(float revealFraction) {
        pivotYFactor = 1.2f;
        scaleX = revealFraction;
        scaleY = revealFraction;
        revealAlpha =
                l8.a_2.b(
                        0.0f, 1.0f, 0.19f, 1.0f, revealFraction);
        invalidateSelf();
    }

    /**
     * TextUtils.equals treats two nulls as equal, so repeated identical text skips the helper call
     * and the redraw.
     */
    public void setText(CharSequence text) {
        if (!TextUtils
                .equals(this.text, text)) {
            this.text = text;
            textDrawableHelper.m(true);
            invalidateSelf();
        }
    }

    public void setTextAppearance(d_2 textAppearance) {
        textDrawableHelper.k(textAppearance, context);
    }

    @Override
    public void a() {
        invalidateSelf();
    }

    /**
     * Scale first, then translate, then draw the shape and then the text, so both share one
     * transform; save and restore keep it within this call. yOffset lifts everything by
     * shapeSize·(√2−1), for example about 4.14 px for shapeSize 10.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        float xOffset = computeXOffset();
        float yOffset = (float) -(shapeSize * Math.sqrt(2.0f) - shapeSize);
        canvas.scale(
                scaleX,
                scaleY,
                getBounds().left + getBounds().width() * pivotXFactor,
                getBounds().top + getBounds().height() * pivotYFactor);
        canvas.translate(xOffset, yOffset);
        super.draw(canvas);
        drawText(canvas);

        canvas.restore();
    }

    /**
     * The larger of text size and minHeight; padding is not added.
     */
    @Override
    public int getIntrinsicHeight() {
        return (int) Math.max(textDrawableHelper.g().getTextSize(), minHeight);
    }

    /**
     * Example: padding 16 and text width 100 give 132, while a minWidth of 150 would win with 150.
     */
    @Override
    public int getIntrinsicWidth() {
        return (int)
                Math.max(
                        2 * horizontalPadding
                                + getTextWidth(),
                        minWidth);
    }

    /**
     * The arrow position depends on the bounds width and the sideways offset, so it is rebuilt on
     * every bounds change while auto-size is on.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        if (autoSizeEnabled) {
            setShapeAppearanceModel(
                    E()
                            .v()
                            .s(createArrowShape())
                            .m());
        }
    }

    @Override
    public boolean onStateChange(int[] state) {
        return super.onStateChange(state);
    }

    /**
     * A null view is ignored; only the listener is removed, and the stored position and frame keep
     * their last values.
     */
    public void detachFromView(View view) {
        if (view == null) {
            return;
        }
        view.removeOnLayoutChangeListener(layoutChangeListener);
    }
}
