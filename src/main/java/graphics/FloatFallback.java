/*
 * Returns the value unless it is NaN; then it invokes the fallback and converts its Number result
 * to float.
 */
package graphics;

import kotlin.jvm.functions.Function0;

public abstract class FloatFallback {
    public static final float orDefault(float value, Function0 fallback) {
        return floatOrElse(value, fallback);
    }

    private static final float floatOrElse(float value, Function0 fallback) {
        return Float.isNaN(value) ? ((Number) fallback.invoke()).floatValue() : value;
    }
}
