/*
 * Process-wide state held in unsynchronized mutable static flags and a screen-type number, plus
 * two fixed settings codes.
 */
package com.tallemex.tranairlock.android;

public class TranAirActionParams {

	public static boolean isConnected = false;
	public static boolean freshStart = true;
	public static boolean firstLoad = true;
	public static boolean firstLoadZones = true;
	public static boolean enableRestriction = false;
	public static int configurationScreenType = 0;
	public static final int DISABLED_SETTINGS = 50;
	public static final int ENABLED_SETTINGS = 100;
}
