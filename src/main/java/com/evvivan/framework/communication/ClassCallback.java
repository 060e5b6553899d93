/*
 * Callback interface that receives a single Class object through onClass.
 */
package com.evvivan.framework.communication;

public interface ClassCallback
{

    void onClass(Class<?> clazz);
}
