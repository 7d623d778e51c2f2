/*
 * An unchecked exception that adds only a serial version id to RuntimeException.
 */
package com.tallemex.tranairlock.android;

public class SettingNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = -5633520495816071698L;

}
