/*
 * Lazily creates one instance for each Singleton object from the application context, synchronized
 * so it is built only once.
 */
package com.quadelio.meditation;

import android.content.Context;

public abstract class Singleton<T> {

    private volatile T instance;

    protected abstract T createInstance(final Context context);

    public synchronized final T getInstance(final Context context) {

        if (this.instance == null) {
            this.instance = createInstance(context.getApplicationContext());
        }

        return this.instance;
    }

}
