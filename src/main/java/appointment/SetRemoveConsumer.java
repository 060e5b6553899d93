/*
 * Raw Consumer that removes each accepted element from the set it holds; every element must be a
 * ServiceType, or the cast throws ClassCastException.
 */
package appointment;

import com.evvivan.smartfleet.dbobjects.ServiceType;

import java.util.Set;
import java.util.function.Consumer;

public final class SetRemoveConsumer implements Consumer {
    public final Set target;

    public SetRemoveConsumer(Set set) {
        this.target = set;
    }

    @Override
    public final void accept(Object service) {
        this.target.remove((ServiceType) service);
    }

    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
