package mapping;

import java.util.function.Function;

/**
 * An item's text (String.valueOf), for joining lists of names.
 */
public class StringMapper implements Function<Object, String> {
    @Override
    public String apply(Object o) {
        return String.valueOf(o);
    }
}
