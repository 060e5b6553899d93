/*
 * Stream consumer that casts each element to String and appends it to the JsonArray given at
 * construction; the driver-creation task uses it to build its tag arrays.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.google.gson.JsonArray;

import java.util.function.Consumer;

public final class JsonStringAdder implements Consumer {
    public final JsonArray array;

    public JsonStringAdder(JsonArray array) {
        this.array = array;
    }

    @Override
    public final void accept(Object obj) {
        this.array.add((String) obj);
    }
}
