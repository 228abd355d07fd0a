package com.belnevo.launcher.drawer;

/**
 * <p>
 * Empty marker interface.
 * </p>
 */
public interface DrawerMarker {
}
