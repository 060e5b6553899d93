/*
 * Subclassing keeps the ArrayList<Object> type argument available to Gson at runtime.
 */
package com.evvivan.smartfleet.utility.handlers;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class ObjectListTypeToken extends TypeToken<ArrayList<Object>>
{
}
