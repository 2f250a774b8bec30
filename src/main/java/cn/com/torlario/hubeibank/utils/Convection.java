package cn.com.torlario.hubeibank.utils;

public class Convection {
	/**
	 * The bytes as an upper-case hex string, two digits each.
	 */
	public static String Bytes2HexString(byte[] b) {
		StringBuilder ret = new StringBuilder();
		for (byte value : b) {
			ret.append(String.format("%02X", value & 0xFF));
		}
		return ret.toString();
	}
}
