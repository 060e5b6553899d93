/*
 * Adapts a Streams.ArrayCollector to a Function: apply casts its argument to List and passes it,
 * with the held collector, to ArrayCollector.b. andThen and compose delegate to the default
 * helpers in Function$_CC.
 */
package org.apache.commons.lang3.stream;

import j$.util.function.Function$_CC;

import java.util.List;
import java.util.function.Function;

public final class j_2 implements Function {
    public final Streams.ArrayCollector f;

    public j_2(Streams.ArrayCollector f) {
        this.f = f;
    }

    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object o) {
        return Streams.ArrayCollector.b(this.f, (List) o);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
