/*
 * Stand-in for the Spotlight library's OnSpotlightStateChangedListener (shrunk to
 * com.takusemba.spotlight.c): told when a spotlight starts and when it has ended.
 */
package com.takusemba.spotlight;

public interface c {

    /** The spotlight starts: its overlay begins to fade in. */
    void a();

    /** The spotlight has ended: its overlay has faded out and left the screen. */
    void b();
}
