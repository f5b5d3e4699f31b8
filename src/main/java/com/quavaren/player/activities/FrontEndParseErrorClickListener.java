/*
 * Handles the single button of the package error dialog. For the empty-package code it posts the
 * FrontEnd's runOpeningTasks to its main handler, so opening continues. Every other code closes
 * the FrontEnd.
 */
package com.quavaren.player.activities;

import android.content.DialogInterface;

import com.quavaren.player.underthehood.Constants;

class FrontEndParseErrorClickListener implements DialogInterface.OnClickListener {
    final FrontEndParseErrorRunnable runnable;

    FrontEndParseErrorClickListener(FrontEndParseErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (runnable.index != Constants.PARSE_PACKAGE_EMPTY) runnable.parseRunnable.frontEnd.finish();
        else runnable.parseRunnable.frontEnd.mainHandler.post(runnable.parseRunnable.frontEnd.runOpeningTasks);
    }
}
