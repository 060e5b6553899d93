/*
 * Package-private Gson TypeToken subclass that captures ArrayList<ReminderAlert>, so Gson can
 * decode a JSON array into a list of reminders.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance;

import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderAlert;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class ReminderAlertListTypeToken extends TypeToken<ArrayList<ReminderAlert>> {}
