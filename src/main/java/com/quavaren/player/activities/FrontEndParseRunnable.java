/*
 * Parses the package XML through FrontEnd.getAndParsePackageXML, reports the level to onMiscEvents
 * and hands control back to the FrontEnd's main handler. An OK level posts runOpeningTasks so
 * opening continues. Any other level, or an exception, posts a FrontEndParseErrorRunnable that
 * carries the code.
 */
package com.quavaren.player.activities;

import android.util.Log;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.underthehood.Constants;

class FrontEndParseRunnable implements Runnable {
    final FrontEnd frontEnd;

    FrontEndParseRunnable(FrontEnd frontEnd) {
        this.frontEnd = frontEnd;
    }

    @Override
    public void run() {
        int level = -1;
        try {
            level = frontEnd.getAndParsePackageXML("", false, 0);
            frontEnd.onMiscEvents.onXMLPackegaParsed(level);
            if (level == Constants.PARSE_PACKAGE_OK) {
                if (frontEnd.deviceIsOnline) {
                }
            }
        } catch (Exception e) {
            final String errorString = "FrontEnd.getAndParsePackageXML.Error: " + Common.formatException(e);
            Log.e("MagReader5", errorString);
            ErrorLog.add(errorString);
            // When parsing throws, onXMLPackegaParsed is never called, and the error code goes
            // straight to the error dialog.
            level = Constants.PARSE_PACKAGE_ERROR;
        }
        if (level == Constants.PARSE_PACKAGE_OK) {
            // the rest of the opening is performed in the UI thread
            frontEnd.mainHandler.post(frontEnd.runOpeningTasks);
        } else {
            Log.d("MagReader5", "FrontEnd.getAndParsePackageXML.result: " + Integer.toString(level));
            // Posted rather than shown here so the dialog is built on the UI thread, like the
            // opening tasks.
            frontEnd.mainHandler.post(new FrontEndParseErrorRunnable(this, level));
        }
    }
}
