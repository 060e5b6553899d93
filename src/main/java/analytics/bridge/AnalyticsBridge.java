/*
 * Wraps one zzdy instance and exposes its overloaded zza and zzb calls under descriptive method
 * names, so callers pick an operation by method name rather than by argument shape. Every method
 * forwards its arguments unchanged and returns the delegate's result as is, with no checks of its
 * own.
 */
package analytics.bridge;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzdy;
import com.google.android.gms.measurement.internal.q8_2;

import java.util.List;
import java.util.Map;

/**
 * Forwards measurement calls to the underlying SDK instance.
 */
public class AnalyticsBridge {

    private final zzdy delegate;

    public AnalyticsBridge(zzdy delegate) {
        this.delegate = delegate;
    }

    public void setConditionalEvent(String origin, String name, Bundle extras) {
        delegate.zza(origin, name, extras);

    }

    public List getConditionalUserProperties(String origin, String prefix) {
        return delegate.zza(origin, prefix);
    }

    public int getMaxUserProperties(String appId) {
        return delegate.zza(appId);
    }

    public Map getUserProperties(String origin, String name, boolean includeInternal) {
        return delegate.zza(origin, name, includeInternal);
    }

    public interface AnalyticsEventListener extends q8_2 {
    }

    public void registerListener(AnalyticsEventListener listener) {
        delegate.zza(listener);
    }

    public void setDefaultEventParameters(Bundle defaultParameters) {
        delegate.zza(defaultParameters);
    }

    public void logEvent(
            String origin, String name, Bundle params) {
        delegate.zzb(origin, name, params);
    }

    /**
     * The fourth argument to zza is always true here, so this method gives callers no way to pass
     * another value.
     */
    public void setUserProperty(String origin, String name, Object value) {
        delegate.zza(origin, name, value, true);
    }
}
