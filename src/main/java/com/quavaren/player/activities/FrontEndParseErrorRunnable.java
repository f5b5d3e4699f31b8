/*
 * Builds a non-cancelable alert on the FrontEnd that explains why parsing the package did not
 * succeed, chosen by the result code in the inherited index. The missing-package code gets a
 * warning title. The empty-package code and every other code, OK included, get an error title with
 * their own message. All cases share the continue caption. The single button is a
 * FrontEndParseErrorClickListener, which reads the same index to decide whether to go on opening
 * or finish. Nothing is shown once FrontEnd.terminateNow is set.
 */
package com.quavaren.player.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quavaren.player.underthehood.Constants;
import com.zennevel.reader.R;

class FrontEndParseErrorRunnable extends FrontEnd.IndexAwareRunnable {
    final FrontEndParseRunnable parseRunnable;

    FrontEndParseErrorRunnable(FrontEndParseRunnable parseRunnable, int index) {
        // IndexAwareRunnable is an inner class of FrontEnd, so this qualified super call makes the
        // parse runnable's FrontEnd its enclosing instance.
        parseRunnable.frontEnd.super(index);
        this.parseRunnable = parseRunnable;
    }

    @SuppressWarnings("InnerClassReferencedViaSubclass")
    @Override
    public void run() {
        String title;
        String buttonCaption;
        String message;
        final AlertDialog alert = new AlertDialog.Builder(parseRunnable.frontEnd, R.style.AlertDialog).create();
        switch (index) {
            case Constants.PARSE_PACKAGE_OK:
            default:
                title = parseRunnable.frontEnd.getResString(R.string.error);
                buttonCaption = parseRunnable.frontEnd.getResString(R.string.continue_caption);
                message = parseRunnable.frontEnd.getResString(R.string.package_error);
                break;
            case Constants.PARSE_PACKAGE_EMPTY:
                title = parseRunnable.frontEnd.getResString(R.string.error);
                buttonCaption = parseRunnable.frontEnd.getResString(R.string.continue_caption);
                message = parseRunnable.frontEnd.getResString(R.string.package_empty);
                break;
            case Constants.PARSE_PACKAGE_MISSING:
                title = parseRunnable.frontEnd.getResString(R.string.warning);
                buttonCaption = parseRunnable.frontEnd.getResString(R.string.continue_caption);
                message = parseRunnable.frontEnd.getResString(R.string.no_package_present);
                break;
        }
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setTitle(title);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, buttonCaption, new FrontEndParseErrorClickListener(this));
        alert.setIcon(parseRunnable.frontEnd.getReducedAppIcon());
        if (!FrontEnd.terminateNow) alert.show();
    }
}
