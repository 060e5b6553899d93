/*
 * Implements Mopho's TripEventListener and forwards speed updates, converted to km/h, to
 * registered SpeedListener objects. A single lazily created instance is shared, and one static
 * lock guards its creation, listener changes and dispatch. Trip start obtains the TorraVikManager
 * instance and trip end calls its cleanup; speed updates are dropped while the facade reports no
 * active trip.
 */
package receivers;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.mopho.MophoFacade;
import com.evvivan.mopho.TripEventListener;

import app.BaseApplication;

import torravik.TorraVikManager;
import torravik.SpeedListener;

import java.util.concurrent.CopyOnWriteArraySet;

public class MophoEventReceiver implements TripEventListener
{
	private static MophoEventReceiver instance;

	private static final Object lock = new Object();

	private CopyOnWriteArraySet listeners;

	public static MophoEventReceiver getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new MophoEventReceiver();
			}

			return instance;
		}
	}

	private MophoEventReceiver()
	{
	}

	@Override
	public void onSpeeding(long gmt, float v)
	{

	}

	@Override
	public void onIdlingOverThreshold(long l)
	{

	}

	@Override
	public void onIdlingEvent(long l, int i)
	{

	}

	@Override
	public void onHardAcceleration(long gmt, int instantaneousAcceleration, int maxAcceleration, int avgAcceleration)
	{

	}

	@Override
	public void onHardBrake(long gmt, int instantaneousAcceleration, int maxAcceleration, int avgAcceleration)
	{

	}

	@Override
	public void onTripStart(long gmt, int tripNumber)
	{
		FileLogger.debug("MophoEventReceiver", "Received Mopho TripStart startTime : "
				+ gmt + ", TripNo. " + tripNumber);

		// Only obtains the manager; the returned instance is not kept here.
		TorraVikManager.getInstance();
	}

	@Override
	public void onTripEnd(long gmt, int tripNumber, float distance, int durationSeconds)
	{
		FileLogger.debug("MophoEventReceiver", "Received Mopho TripEnd endTime : "
				+ gmt + ", TripNo. " + tripNumber + ", duration(sec) : " + durationSeconds);

		TorraVikManager.getInstance().cleanup();
	}

	@Override
	public void onSpeedingEvent(long gmt, int angleStart, float angleEnd, float speedDifference)
	{

	}

	@Override
	public void onSpeedUpdate(float metersPerSecond)
	{
		// Dispatch holds the lock, so add and remove calls from other threads wait until every
		// listener has run.
		synchronized (lock)
		{
			if (!MophoFacade.getInstance(BaseApplication.getAppContext()).isTripActive())
			{
				FileLogger.debug("MophoEventReceiver", "Trip is not verified. Ignore speed update.");
				return;
			}

			if (listeners != null)
			{
				// Iterating a snapshot array keeps the loop independent of any change a listener
				// makes to the set.
				Object[] snapshot = listeners.toArray();

				if (snapshot != null)
				{
					for (int i = 0; i < snapshot.length; i++)
					{
						SpeedListener listener = (SpeedListener) snapshot[i];
						// Converts metres per second to km/h: 10 m/s becomes 36.0, passed on as a
						// double.
						listener.onSpeedChanged(metersPerSecond * 3.6);
					}
				}
			}
		}
	}

	public void addListener(SpeedListener listener)
	{
		synchronized (lock)
		{
			if (listener == null)
			{
				return;
			}

			if (listeners == null)
			{
				// Created on the first add; the set ignores a listener added twice, and null
				// listeners are rejected above.
				listeners = new CopyOnWriteArraySet();
			}

			listeners.add(listener);
		}
	}

	public void removeListener(SpeedListener listener)
	{
		synchronized (lock)
		{
			if (listener == null || listeners == null)
			{
				return;
			}

			listeners.remove(listener);
		}
	}
}
