package com.tallemex.tranairlock.android;

/**
 * Static fields hold state shared across the whole process.
 */
public class TranAirActionParams {

	public static boolean isConnected = false;
	public static boolean freshStart = true;
	public static boolean firstLoad = true;
	public static boolean firstLoadZones = true;
	public static boolean enableRestriction = false;
	public static int configurationScreenType = 0;
	/**
	 * In decimal, 0x032 is 50 and 0x064 is 100.
	 */
	public static final int DISABLED_SETTINGS = 0x032;
	public static final int ENABLED_SETTINGS = 0x064;
}
