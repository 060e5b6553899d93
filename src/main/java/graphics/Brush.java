/*
 * Defines a brush as a color, alpha and shader, with a companion factory and an Unspecified
 * singleton that stands for no brush. The factory maps the unspecified color value and a null
 * shader to Unspecified and a shader of type e2_2 to a ShaderBrush. Any other shader type makes it
 * throw NoWhenBranchMatchedException.
 */
package graphics;

import androidx.compose.ui.graphics.c1_2;
import androidx.compose.ui.graphics.e2_2;
import androidx.compose.ui.graphics.s0_2;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;

public interface Brush {
    Companion COMPANION = Companion.INSTANCE;

    Brush merge(Brush other);

    float getAlpha();

    long getColor();

    Brush takeOrElse(Function0 other);

    s0_2 getShader();

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final Brush solidColor(long value) {
            // 16 is the unspecified color value
            if (value == 16L) {
                return Unspecified.INSTANCE;
            }
            return new SolidColor(value, null);
        }

        public final Brush shaderBrush(s0_2 shader, float alpha) {
            if (shader == null) {
                return Unspecified.INSTANCE;
            }
            if (shader instanceof e2_2) {
                return new ShaderBrush((e2_2) shader, alpha);
            }
            throw new NoWhenBranchMatchedException();
        }
    }

    final class Unspecified implements Brush {
        public static final Unspecified INSTANCE = new Unspecified();

        private Unspecified() {
        }

        @Override // graphics.Brush
        public Brush merge(Brush other) {
            // Merging and fallback selection are left to BrushKt.
            return BrushKt.merge(this, other);
        }

        @Override // graphics.Brush
        public float getAlpha() {
            // NaN marks the alpha as absent; FloatFallback.orDefault treats NaN as missing and
            // substitutes its fallback.
            return Float.NaN;
        }

        @Override // graphics.Brush
        public long getColor() {
            return c1_2.b.e();
        }

        @Override // graphics.Brush
        public Brush takeOrElse(Function0 other) {
            return BrushKt.takeOrElse(this, other);
        }

        @Override // graphics.Brush
        public s0_2 getShader() {
            // No shader, matching shaderBrush mapping null to this instance.
            return null;
        }
    }
}
