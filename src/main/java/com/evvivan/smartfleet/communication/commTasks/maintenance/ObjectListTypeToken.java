/*
 * Package-private Gson TypeToken subclass that keeps the generic type ArrayList<Object> available
 * at runtime despite erasure.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class ObjectListTypeToken extends TypeToken<ArrayList<Object>> {}
