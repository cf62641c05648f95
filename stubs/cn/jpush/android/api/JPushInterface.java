/*
 * Stand-in for the JPush Android client's JPushInterface, which no registry here serves.
 * It holds only the two calls the app makes: it keeps the alias it is given and writes each call
 * to the log (tag "JPush"); it reaches no push server.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    private static String alias;

    /**
     * No result reaches a JPushMessageReceiver here, unlike JPush, which reports it
     * asynchronously.
     */
    public static synchronized void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
        Log.i("JPush", "setAlias sequence=" + sequence + " alias=" + alias);
    }

    public static synchronized void deleteAlias(Context context, int sequence) {
        Log.i("JPush", "deleteAlias sequence=" + sequence + " alias=" + alias);
        alias = null;
    }
}
