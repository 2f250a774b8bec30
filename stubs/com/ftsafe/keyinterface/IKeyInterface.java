/*
 * Stand-in for the audio key SDK's interface to a key, which no registry serves. Every call
 * answers through its callback.
 */
package com.ftsafe.keyinterface;

import android.content.Context;

import java.util.List;

public interface IKeyInterface {
	void initialize(Context context, FTUserDeviceType deviceType);

	void safeFinalize();

	void getSN(Context context, FTCallback<String, Void> callback);

	void reverseScreen(Context context, FTCallback<String, Void> callback);

	/** Answers the key's certificates, or a null list when it holds none. */
	void enumCert(Context context, FTCallback<String, List<FTUserCertInfo>> callback);

	/** Answers the certificate's DER in Base64. */
	void getCert(Context context, FTUserCertInfo certInfo, FTCallback<String, Void> callback);

	/** A wrong old PIN answers FT_PASSWORD_WRONG with the tries left. */
	void changePin(Context context, String oldPin, String newPin,
			FTCallback<String, Integer> callback);

	/**
	 * Signs the UTF-8 bytes of data with the certificate's private key and answers the signature
	 * in Base64, as PKCS#7 signed data when needP7. A wrong PIN answers FT_PASSWORD_WRONG with the
	 * tries left.
	 */
	void sign(Context context, String pin, FTUserCertInfo certInfo, FTUserSignAlg alg,
			String data, boolean needP7, FTCallback<String, Integer> callback);
}
