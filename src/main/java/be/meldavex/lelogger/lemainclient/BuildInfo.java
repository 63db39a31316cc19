/*
 * Holds a fixed build timestamp as a Date built from epoch milliseconds.
 */
package be.meldavex.lelogger.lemainclient;

import java.util.Date;

public final class BuildInfo {

    public static final Date buildDate = new Date(1567772175215L);
}
