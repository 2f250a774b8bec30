/*
 * Stand-in for the audio key SDK's certificate description, which no registry serves.
 */
package com.ftsafe.keyinterface;

public class FTUserCertInfo {
	public String IssuerDN;
	public String SubjectDN;
	/** The end of the certificate's validity. */
	public String Time;
	/** The certificate's serial number. */
	public byte[] SN;
}
