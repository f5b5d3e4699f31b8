package com.quavaren.player;

import com.quavaren.player.activities.FrontEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import publisher.PublisherServer;

/**
 * The program's start (not a test): starts the publisher stand-in on this machine, launches
 * FrontEnd under Robolectric, the Android host, pointed at it, and prints what the first screen
 * shows. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        PublisherServer server = PublisherServer.start(Integer.getInteger("publisher.port", 0));
        System.setProperty("reader.server", server.url());
        System.out.println("Publisher stand-in at " + server.url());
        FrontEnd frontEnd = Screen.startFrontEnd().get();
        System.out.println("--- splash ---\n" + Screen.shows(frontEnd));
        Screen.until(() -> Screen.shows(frontEnd).contains("[page"), 10000);
        System.out.println("--- first screen ---\n" + Screen.shows(frontEnd));
        server.stop();
    }
}
