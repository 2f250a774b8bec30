/*
 * Stand-in for the audio key SDK's loader, which no registry serves, and for the audio key on
 * the headset jack itself, a device: a software key whose serial number, PIN and certificates
 * come from a properties file, stubs/ftkey.properties or the one that the system property
 * "ftkey" names. The OK press that the real key waits for is taken as given, and every callback
 * runs on the caller's thread before the call returns.
 */
package com.android.ftsafe.audioKey;

import android.content.Context;

import com.ftsafe.keyinterface.FTCallback;
import com.ftsafe.keyinterface.FTCallback.UICallbackType;
import com.ftsafe.keyinterface.FTUserCertInfo;
import com.ftsafe.keyinterface.FTUserDeviceType;
import com.ftsafe.keyinterface.FTUserErrCode;
import com.ftsafe.keyinterface.FTUserSignAlg;
import com.ftsafe.keyinterface.IKeyInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class FtBankLoader {
	private static IKeyInterface key;

	/**
	 * The one key of the run, whatever the jar path: its PIN and tries outlast destroy and init.
	 */
	public static synchronized IKeyInterface getInstance(Context context, String jarPath) {
		if (key == null) {
			key = new SoftwareKey(new File(System.getProperty("ftkey", "stubs/ftkey.properties")));
		}
		return key;
	}

	static class SoftwareKey implements IKeyInterface {
		private static final int TRIES = 6;
		private final String sn;
		private final List<KeyStore.PrivateKeyEntry> entries = new ArrayList<>();
		private String pin;
		private int tries = TRIES;
		private boolean screenReversed;

		/**
		 * Reads sn, pin and store (a PKCS#12 file relative to the properties file, whose password
		 * is the PIN) from the properties file.
		 */
		SoftwareKey(File properties) {
			Properties settings = new Properties();
			try (InputStream in = new FileInputStream(properties)) {
				settings.load(in);
				sn = settings.getProperty("sn");
				pin = settings.getProperty("pin");
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (InputStream storeIn = new FileInputStream(
						new File(properties.getParentFile(), settings.getProperty("store")))) {
					store.load(storeIn, pin.toCharArray());
				}
				for (String alias : Collections.list(store.aliases())) {
					entries.add((KeyStore.PrivateKeyEntry) store.getEntry(alias,
							new KeyStore.PasswordProtection(pin.toCharArray())));
				}
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalStateException("cannot load the key of " + properties, e);
			}
		}

		@Override
		public void initialize(Context context, FTUserDeviceType deviceType) {
		}

		@Override
		public void safeFinalize() {
		}

		@Override
		public void getSN(Context context, FTCallback<String, Void> callback) {
			callback.onResult(FTUserErrCode.FT_SUCCESS, sn, null);
		}

		@Override
		public void reverseScreen(Context context, FTCallback<String, Void> callback) {
			screenReversed = !screenReversed;
			callback.onResult(FTUserErrCode.FT_SUCCESS, null, null);
		}

		@Override
		public void enumCert(Context context, FTCallback<String, List<FTUserCertInfo>> callback) {
			List<FTUserCertInfo> certs = entries.isEmpty() ? null : new ArrayList<>();
			for (KeyStore.PrivateKeyEntry entry : entries) {
				X509Certificate cert = (X509Certificate) entry.getCertificate();
				FTUserCertInfo info = new FTUserCertInfo();
				info.IssuerDN = cert.getIssuerX500Principal().getName();
				info.SubjectDN = cert.getSubjectX500Principal().getName();
				info.SN = cert.getSerialNumber().toByteArray();
				info.Time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cert.getNotAfter());
				certs.add(info);
			}
			callback.onResult(FTUserErrCode.FT_SUCCESS, null, certs);
		}

		@Override
		public void getCert(Context context, FTUserCertInfo certInfo,
				FTCallback<String, Void> callback) {
			KeyStore.PrivateKeyEntry entry = find(certInfo);
			try {
				if (entry == null) {
					callback.onResult(FTUserErrCode.FT_CERT_NOT_FOUND, "证书不存在", null);
				} else {
					callback.onResult(FTUserErrCode.FT_SUCCESS, Base64.getEncoder()
							.encodeToString(entry.getCertificate().getEncoded()), null);
				}
			} catch (GeneralSecurityException e) {
				callback.onResult(FTUserErrCode.FT_FAIL, e.getMessage(), null);
			}
		}

		@Override
		public void changePin(Context context, String oldPin, String newPin,
				FTCallback<String, Integer> callback) {
			callback.onShowUI(UICallbackType.FT_SHOW_LOADING, "正在修改密码...");
			if (pinRefused(oldPin, callback)) {
				return;
			}
			callback.onShowUI(UICallbackType.FT_SHOW_LOADING, "正在修改密码，请在UKey上按键确认...");
			pin = newPin;
			answer(callback, FTUserErrCode.FT_SUCCESS, null);
		}

		@Override
		public void sign(Context context, String pin, FTUserCertInfo certInfo, FTUserSignAlg alg,
				String data, boolean needP7, FTCallback<String, Integer> callback) {
			if (pinRefused(pin, callback)) {
				return;
			}
			callback.onShowUI(UICallbackType.FT_SHOW_LOADING, "正在签名...");
			KeyStore.PrivateKeyEntry entry = find(certInfo);
			if (entry == null) {
				answer(callback, FTUserErrCode.FT_CERT_NOT_FOUND, "证书不存在");
				return;
			}
			if (alg == null || alg == FTUserSignAlg.FTM_SM2) {
				answer(callback, FTUserErrCode.FT_ALG_NOT_MATCH, "签名算法与RSA证书不匹配");
				return;
			}
			callback.onShowUI(UICallbackType.FTF_CHECK_SIGN, data);
			// FTM_RSA_SHA256 signs as SHA256withRSA, and so on.
			String algorithm = alg.name().substring("FTM_RSA_".length()) + "withRSA";
			byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
			try {
				byte[] signature;
				if (needP7) {
					X509Certificate cert = (X509Certificate) entry.getCertificate();
					CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
					generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
							new JcaDigestCalculatorProviderBuilder().build()).build(
							new JcaContentSignerBuilder(algorithm).build(entry.getPrivateKey()),
							cert));
					generator.addCertificate(new JcaX509CertificateHolder(cert));
					signature = generator.generate(new CMSProcessableByteArray(bytes), true)
							.getEncoded();
				} else {
					Signature signer = Signature.getInstance(algorithm);
					signer.initSign(entry.getPrivateKey());
					signer.update(bytes);
					signature = signer.sign();
				}
				answer(callback, FTUserErrCode.FT_SUCCESS,
						Base64.getEncoder().encodeToString(signature));
			} catch (Exception e) {
				answer(callback, FTUserErrCode.FT_FAIL, e.getMessage());
			}
		}

		private KeyStore.PrivateKeyEntry find(FTUserCertInfo certInfo) {
			for (KeyStore.PrivateKeyEntry entry : entries) {
				if (Arrays.equals(((X509Certificate) entry.getCertificate()).getSerialNumber()
						.toByteArray(), certInfo.SN)) {
					return entry;
				}
			}
			return null;
		}

		/**
		 * A right PIN gives back all tries. A wrong one costs a try and is answered with the
		 * tries left; with none left the PIN is locked and every use is answered so.
		 */
		private boolean pinRefused(String given, FTCallback<String, Integer> callback) {
			if (tries > 0 && pin.equals(given)) {
				tries = TRIES;
				return false;
			}
			if (tries == 0) {
				answer(callback, FTUserErrCode.FT_PIN_LOCKED, "PIN码已锁定");
			} else {
				tries--;
				answer(callback, FTUserErrCode.FT_PASSWORD_WRONG, "PIN码错误");
			}
			return true;
		}

		/**
		 * Closes the key's prompt, then answers with the tries left.
		 */
		private void answer(FTCallback<String, Integer> callback, FTUserErrCode code,
				String result) {
			callback.onShowUI(UICallbackType.FT_CLOSE_LOADING, null);
			callback.onResult(code, result, tries);
		}
	}
}
