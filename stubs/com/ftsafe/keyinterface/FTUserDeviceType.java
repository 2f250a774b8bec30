/*
 * Stand-in for the audio key SDK's device types, which no registry serves.
 */
package com.ftsafe.keyinterface;

public enum FTUserDeviceType {
	FT_COMMTYPE_AUDIO, FT_COMMTYPE_BT4
}
