/*
 * Declares an abstract class here that has no members at all.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam;

public abstract class SafetyCamCommTask {
}
