/*
 * Callback that receives an Android Context together with a ValueItem.
 */
package com.priratia.wqlib;

import android.content.Context;

public interface ContextListener {
    void handle(Context context, ValueItem info);
}
