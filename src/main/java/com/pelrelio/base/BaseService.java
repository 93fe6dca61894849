package com.pelrelio.base;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Base of the app's started services: not bindable by default; handler runs on the main thread.
 */
public class BaseService extends Service {
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
