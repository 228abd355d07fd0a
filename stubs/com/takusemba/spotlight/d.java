/*
 * Stand-in for the Spotlight library's OnTargetStateChangedListener (shrunk to
 * com.takusemba.spotlight.d): told when one target starts and when it has ended.
 */
package com.takusemba.spotlight;

public interface d {

    /** The target starts: its shape begins to open. */
    void a(com.takusemba.spotlight.b.d target);

    /** The target has ended: its shape has closed and its overlay has been removed. */
    void b(com.takusemba.spotlight.b.d target);
}
