/*
 * Each time it runs, it starts a new TaskAuthenticateApp on the given FrontEnd with two zero
 * arguments.
 */
package com.quavaren.player.activities;

class FrontEndAuthRunnable implements Runnable {
    final FrontEnd frontEnd;

    FrontEndAuthRunnable(FrontEnd frontEnd) {
        this.frontEnd = frontEnd;
    }

    @Override
    public void run() {
        frontEnd.new TaskAuthenticateApp().execute(0, 0);
    }
}
