/*
 * Provides one process-wide AnalyticsConnector that screens origins, names and parameters with the
 * a_2 helpers and forwards accepted calls to an AnalyticsBridge. getInstance creates it once,
 * building a zzdy from the context and a settings Bundle and taking the bridge from that zzdy's
 * zzb. A failed check returns early without reaching the bridge. Listener wrappers live in a
 * concurrent map keyed by origin, which registerAnalyticsListener both fills and reads to refuse a
 * repeat registration.
 */
package analytics.connector;

import analytics.bridge.AnalyticsBridge;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.o_2;
import com.google.android.gms.internal.measurement.zzdy;
import com.google.firebase.analytics.connector.internal.a_2;
import com.google.firebase.f_2;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import subscription.SubscriptionRegistry;

/**
 * Implementation of {@link AnalyticsConnector}
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector
{

    private final AnalyticsBridge delegate;
    final Map listeners;
    /**
     * Volatile so the unsynchronized first null check in getInstance sees a fully constructed
     * object published by another thread.
     */
    private static volatile AnalyticsConnector instance;

    private AnalyticsConnectorImpl(AnalyticsBridge bridge)
    {
        o_2.l(bridge);
        this.delegate = bridge;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * Once instance is set, later calls return it, and their arguments build nothing new.
     */
    public static AnalyticsConnector getInstance(f_2 firebaseApp, Context context,
                                                 SubscriptionRegistry subscriber) {
        o_2.l(firebaseApp);
        o_2.l(context);
        o_2.l(subscriber);
        o_2.l(context.getApplicationContext());
        if(instance == null)
        {
            synchronized (AnalyticsConnectorImpl.class)
            {
                // Checked again under the lock because another thread may have created the
                // instance between the outer check and taking the lock.
                if(instance == null)
                {
                    Bundle bundle = new Bundle(1);
                    if(firebaseApp.x())
                    {
                        // The Executor runs each command directly on the calling thread.
                        subscriber.b(com.google.firebase.b_2.class,new Executor() {
                            @Override
                            public void execute(Runnable command) {
                                command.run();
                            }
                        }, e -> {
                            throw null;
                        });
                        // Added only when firebaseApp.x() is true; otherwise the Bundle passed to
                        // zzdy.zza stays empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.w());
                    }
                    zzdy appMeasurementSdk = zzdy.zza(
                            context, null, null, null, bundle);
                    instance = new AnalyticsConnectorImpl(appMeasurementSdk.zzb());
                }
            }
        }
        return instance;
    }

    /**
     * An empty origin is never treated as registered, whatever the map holds.
     */
    private final boolean isListenerRegistered(String AnalyticsOrigin) {
        return !AnalyticsOrigin.isEmpty() && this.listeners.containsKey(AnalyticsOrigin) &&
                this.listeners.get(AnalyticsOrigin) != null;
    }

    @Override
    public Map getUserProperties(boolean b) {
        return delegate.getUserProperties(null, null, b);
    }

    @Override
    public void registerConditionalUserProperty(ConditionalUserProperty conditionalUserProperty) {
        if(!a_2.g(conditionalUserProperty)) {
            return;
        }
        delegate.setDefaultEventParameters(a_2.a(conditionalUserProperty));
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A missing Bundle becomes an empty one, so the a_2 checks and the bridge never receive
        // null params.
        if(params == null)
        {
            params = new Bundle();
        }
        // The checks run in order: origin, then name with params, then all three; the first
        // failure drops the event silently.
        if (!a_2.j(origin)) {
            return;
        }
        if (!a_2.e(name, params)) {
            return;
        }
        if (!a_2.h(origin, name, params)) {
            return;
        }
        a_2.d(origin, name, params);

        delegate.logEvent(origin, name, params);
    }

    @Override
    public void clearConditionalUserProperty(String parameter, String name, Bundle parameter1) {
        // A null name skips the name check and is forwarded as is.
        if ((name != null) && !a_2.e(name, parameter1)) {
            return;
        }
        delegate.setConditionalEvent(parameter, name, parameter1);
    }

    @Override
    public int getMaxUserProperties(String appId) {
        return delegate.getMaxUserProperties(appId);
    }

    @Override
    public List getConditionalUserProperties(String origin, String prefix) {
        // Each Bundle from the bridge is converted with a_2.b in the same order; an empty result
        // gives an empty list.
        List<ConditionalUserProperty> stats =
                new ArrayList<>();
        for (Bundle conditionalUserProperty :
                (List<Bundle>) delegate.getConditionalUserProperties(origin, prefix)) {
            stats.add(a_2.b(conditionalUserProperty));
        }
        return stats;
    }

    @Override
    public void setUserProperty(String origin,
                                String name,
                                Object value) {
        if (!a_2.j(origin)) {
            return;
        }

        if (!a_2.f(origin, name)) {
            return;
        }
        delegate.setUserProperty(origin, name, value);
    }

    @Override
    public AnalyticsConnector.ListenerRegistration registerAnalyticsListener(String origin,
                                                         AnalyticsListener listener) {
        o_2.l(listener);
        // Returns null for an origin that fails a_2.j or already has an entry, and the existing
        // entry is left in place.
        if (!a_2.j(origin) || isListenerRegistered(origin)) {
            return null;
        }
        Object modeul = null;
        com.google.firebase.analytics.connector.internal.d_2 abtAnalyticsListener;
            AnalyticsBridge mtimsEnventListener;
            mtimsEnventListener = delegate;
            // Only the origins "fiam" and "clx" get a wrapper: "fiam" gets a d_2 and "clx" an f_2,
            // each built from the bridge and the listener.
            if("fiam".equals(origin))
            {
                abtAnalyticsListener = new com.google.firebase.analytics.connector.internal.d_2(mtimsEnventListener, listener);
                modeul =abtAnalyticsListener;
            }
        com.google.firebase.analytics.connector.internal.f_2 mtimsEnventListener1 = null;
            AnalyticsBridge mtimsEnventListener2;
            mtimsEnventListener2 = delegate;
        if("clx".equals(origin))
        {
            mtimsEnventListener1 = new com.google.firebase.analytics.connector.internal.f_2(mtimsEnventListener2, listener);
            modeul = mtimsEnventListener1;
        }

        // Any other origin, for example "abc", leaves modeul null, and nothing is stored.
        if (modeul == null) {
            return null;
        }

        listeners.put(origin, modeul);

        return new AnalyticsConnector.ListenerRegistration() {
        };
    }
}
