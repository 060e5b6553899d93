package app.motion;

import android.content.Context;

import com.airbnb.lottie.utils.q_2;

public class SystemMotionResolver implements MotionResolver {
    // An animation scale of zero means the system has animations turned off.
    @Override
    public MotionMode getMotionMode(Context context) {
        // A null context gives standard motion, not reduced.
        return (context != null && q_2.f(context) == 0.0f) ? MotionMode.REDUCED_MOTION : MotionMode.STANDARD_MOTION;
    }
}
