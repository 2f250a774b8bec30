package cn.com.torlario.hubeibank.utils;

import com.ftsafe.keyinterface.FTUserDeviceType;

public class FtConfig {
	/**
	 * The type of the key that init opened.
	 */
	public static FTUserDeviceType deviceType;
}
