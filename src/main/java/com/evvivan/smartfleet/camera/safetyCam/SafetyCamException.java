package com.evvivan.smartfleet.camera.safetyCam;

/**
 * Thrown when a command cannot be sent to the SafetyCam, e.g. when no camera is connected.
 */
public class SafetyCamException extends Exception
{
	public SafetyCamException(final String message)
	{
		super(message);
	}

	public SafetyCamException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
