package com.quavaren.player.auxiliary;

import android.util.Log;

public class ErrorLog {

    /**
     * Adds an entry to the log.
     *
     * @param tag        The tag that is displayed with the message.
     * @param descriptor Describes the error.
     * @param except     The exception raised. (Only the message is used.)
     */
    public void add(String tag, String descriptor, Exception except) {
        // A null exception throws here; a null message appears as "null".
        String text = descriptor + ": " + except.getMessage();
        // Entries are written at debug level only.
        Log.d(tag, text);
    }
}
