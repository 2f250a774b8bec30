/*
 * Stand-in for the audio key SDK's signature algorithms, which no registry serves.
 */
package com.ftsafe.keyinterface;

public enum FTUserSignAlg {
	FTM_RSA_SHA1, FTM_RSA_MD5, FTM_RSA_SHA256, FTM_RSA_SHA384, FTM_RSA_SHA512, FTM_SM2
}
