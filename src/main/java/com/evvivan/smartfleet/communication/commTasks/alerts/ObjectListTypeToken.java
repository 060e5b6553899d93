/*
 * Declares a Gson type token for an ArrayList of plain Object elements.
 */
package com.evvivan.smartfleet.communication.commTasks.alerts;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class ObjectListTypeToken extends TypeToken<ArrayList<Object>>
{
}
