/*
 * Stand-in for the audio key SDK's answers, which no registry serves.
 */
package com.ftsafe.keyinterface;

public enum FTUserErrCode {
	FT_SUCCESS, FT_PASSWORD_WRONG, FT_PIN_LOCKED, FT_ALG_NOT_MATCH, FT_CERT_NOT_FOUND, FT_FAIL
}
