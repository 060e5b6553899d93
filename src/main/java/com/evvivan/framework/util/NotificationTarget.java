package com.evvivan.framework.util;

/**
 * Holds the class to launch for a notification together with extra data.
 */
public class NotificationTarget {

    /** Holds the value of the targetClass. */
    private Class targetClass;

    /** Holds value of the extraData. */
    private Object extraData;

    /**
     * Notification target constructor.
     *
     * @param targetClass
     *            the target class
     * @param extraData
     *            the extra data
     */
    public NotificationTarget(Class targetClass, Object extraData) {
        // Both values are stored as given, and either may be null.
        this.targetClass = targetClass;
        this.extraData = extraData;
    }

    /**
     * Retrieves the extra data registered with this notification.
     *
     * @return the extraData
     */
    public Object getExtraData() {
        return extraData;
    }

    /**
     * Returns the class that should be launched when this notification is selected.
     *
     * @return the targetClass
     */
    public Class getTargetClass() {
        return targetClass;
    }

    @Override
    public String toString() {
        // extraData is added by string concatenation, so a null value prints as "null" and any
        // other value uses its own toString.
        return "NotificationTarget{" +
            "targetClass=" + targetClass +
            ", extraData=" + extraData +
            '}';
    }
}
