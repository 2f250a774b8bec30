/*
 * Drives FrequencyKeyPlugins the way the page would, through a webview whose onCallback records
 * each callback id and message in two parallel lists, and answer() takes them back one at a time.
 * setUp sends a sticky headset-plugged broadcast first, so a receiver that the plug-in registers
 * on its first call sees a plugged key. The tests check reported certificates against
 * stubs/ftkey.p12, read with the same PIN. between() lets a test put a proxy of its own where the
 * plug-in keeps its key, to delay or fake the key's answers. Tests that change the PIN or spend
 * tries restore them in finally blocks.
 */
package cn.com.torlario.hubeibank.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.ftsafe.audioKey.FtBankLoader;
import com.ftsafe.keyinterface.FTCallback;
import com.ftsafe.keyinterface.FTUserErrCode;
import com.ftsafe.keyinterface.IKeyInterface;

import io.dcloud.common.DHInterface.IWebview;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the plug-in as the runtime does, with the software key of stubs/ftkey.properties. That
 * key is one for the whole run, so every test leaves its PIN and tries as it found them.
 */
@RunWith(RobolectricTestRunner.class)
public class FrequencyKeyPluginsTest {
	/**
	 * Also the password of stubs/ftkey.p12, which certificates() opens with it.
	 */
	private static final String PIN = "123456";
	private static final String DATA = "转账 100.00 元";

	/**
	 * Filled by onCallback and emptied by answer(); the two lists stay in step because answer()
	 * demands exactly one callback each time.
	 */
	private final List<String> callbackIds = new ArrayList<>();
	private final List<JSONObject> messages = new ArrayList<>();
	/**
	 * JUnit makes a new instance for each test, so each test starts with an uninitialized plug-in.
	 */
	private final FrequencyKeyPlugins plugin = new FrequencyKeyPlugins();
	private Activity activity;
	private IWebview webview;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		webview = new IWebview() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public void onCallback(String callbackId, int status, JSONObject message,
					boolean keepCallback) {
				callbackIds.add(callbackId);
				messages.add(message);
			}
		};
		// Being sticky, this broadcast still reaches a receiver that is registered later.
		headset(1);
	}

	@Test
	public void reverseTurnsTheKeyScreen() throws Exception {
		plugin.reverseFrequencyKey(webview, args());
		assertEquals("1", answer().getString("status"));
	}

	@Test
	public void getsnAnswersTheSerialNumber() throws Exception {
		plugin.getsnFrequencyKey(webview, args());
		JSONObject answer = answer();
		assertEquals("1", answer.getString("status"));
		assertEquals("FT0020261216A001", answer.getString("data"));
	}

	@Test
	public void enumCertAnswersEveryCertificateByPosition() throws Exception {
		plugin.enumCertFrequencyKey(webview, args());
		JSONObject answer = answer();
		// The status counts the certificates, and data keys each one by its position as a string,
		// "0" and "1".
		assertEquals("2", answer.getString("status"));
		List<X509Certificate> certificates = certificates();
		for (int i = 0; i < 2; i++) {
			JSONObject cert = answer.getJSONObject("data").getJSONObject(String.valueOf(i));
			X509Certificate expected = certificates.get(i);
			// SN comes back as hex. Parsing it drops a leading zero byte: a serial of 128 is the
			// bytes 00 80, so "0080" parses to 128.
			assertEquals(expected.getSerialNumber(), new BigInteger(cert.getString("SN"), 16));
			assertEquals(expected.getIssuerX500Principal().getName(), cert.getString("IssuerDN"));
			assertEquals(expected.getSubjectX500Principal().getName(), cert.getString("SubjectDN"));
		}
	}

	@Test
	public void getCertAnswersTheCertificateAtTheIndex() throws Exception {
		// Index 1 must name the same certificate as certificates().get(1), so the plug-in and
		// certificates() have to list the aliases in the same order.
		plugin.getCertFrequencyKey(webview, args(1));
		JSONObject answer = answer();
		assertEquals("1", answer.getString("status"));
		assertEquals(Base64.getEncoder().encodeToString(certificates().get(1).getEncoded()),
				answer.getString("data"));
	}

	@Test
	public void changePinMakesTheNewPinTheOneThatSigns() throws Exception {
		plugin.changePinFrequencyKey(webview, args(PIN, "654321"));
		assertEquals("1", answer().getString("status"));
		// The loading dialog has to be dismissed once the answer has been sent.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		try {
			// Signing with the new PIN resets the tries to 6, so the old PIN that is refused next
			// leaves 5.
			assertEquals("1", sign("654321").getString("status"));
			assertEquals("密码错误，剩余次数为5次。", sign(PIN).getString("data"));
		} finally {
			// This succeeds even after the refusal, because a right PIN gives back all tries.
			plugin.changePinFrequencyKey(webview, args("654321", PIN));
			assertEquals("1", answer().getString("status"));
		}
	}

	@Test
	public void certSignAnswersASignatureThatVerifiesAndClosesTheDialog() throws Exception {
		plugin.certSignFrequencyKey(webview, args(1, PIN, 3, DATA, "正在签名...", "请按OK键确认"));
		JSONObject answer = answer();
		assertEquals("1", answer.getString("status"));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificates().get(1));
		verifier.update(DATA.getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(Base64.getDecoder().decode(answer.getString("data"))));

		// The dialog is dismissed but still holds its views, so its tip can be read afterwards.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(dialog.isShowing());
		TextView tip = dialog.findViewById(activity.getResources().getIdentifier("tv_tip", "id",
				activity.getPackageName()));
		// The tip shows the last prompt argument that was passed to certSign.
		assertEquals("请按OK键确认", tip.getText().toString());
	}

	@Test
	public void destroyReleasesTheKeyAndTheNextCallInitializesItAgain() throws Exception {
		plugin.getsnFrequencyKey(webview, args());
		answer();
		plugin.destroyFrequencyKey(webview, args());
		assertEquals("1", answer().getString("status"));
		// Destroy unregisters the plug-in's receiver, and the next call registers exactly one
		// again.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

		plugin.getsnFrequencyKey(webview, args());
		assertEquals("FT0020261216A001", answer().getString("data"));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void aKeyPulledOutAnswersNotConnected() throws Exception {
		plugin.getsnFrequencyKey(webview, args());
		assertEquals("1", answer().getString("status"));
		// Turns the sticky state to unplugged, and the receiver registered by the first call sees
		// it.
		headset(0);
		plugin.getsnFrequencyKey(webview, args());
		JSONObject answer = answer();
		assertEquals("0", answer.getString("status"));
		assertEquals("设备未连接", answer.getString("data"));
	}

	@Test
	public void aWrongPinAnswersTheTriesLeftCountingDown() throws Exception {
		try {
			// Each wrong PIN costs one try: 6 becomes 5, then 4.
			plugin.changePinFrequencyKey(webview, args("000000", "111111"));
			assertEquals("密码错误，剩余次数为5次。", answer().getString("data"));
			plugin.changePinFrequencyKey(webview, args("000000", "111111"));
			assertEquals("密码错误，剩余次数为4次。", answer().getString("data"));
		} finally {
			// A right PIN restores all 6 tries, so later tests find the key unlocked.
			assertEquals("1", sign(PIN).getString("status"));
		}
	}

	@Test
	public void destroyWithNothingToReleaseAnswersByPlugState() throws Exception {
		// Before any init the receiver has not run, so the plug is not known yet.
		plugin.destroyFrequencyKey(webview, args());
		JSONObject answer = answer();
		assertEquals("0", answer.getString("status"));
		assertEquals("请检查音频key是否连接或者此时没有可以销毁的数据", answer.getString("data"));

		// Once the plug is known, a second destroy with nothing left answers with a different
		// message than the one before init.
		plugin.getsnFrequencyKey(webview, args());
		answer();
		plugin.destroyFrequencyKey(webview, args());
		answer();
		plugin.destroyFrequencyKey(webview, args());
		answer = answer();
		assertEquals("0", answer.getString("status"));
		assertEquals("没有销毁的数据", answer.getString("data"));
	}

	@Test
	public void callsAnsweredLaterEachAnswerTheirOwnCallback() throws Exception {
		// This is the same key the plug-in holds, because the loader keeps one per run.
		IKeyInterface key = FtBankLoader.getInstance(activity, null);
		List<Callable<Object>> later = new ArrayList<>();
		// Each key call is queued instead of run, so both plug-in calls return before any
		// callback. Running the queue afterwards shows whether each answer still reaches its own
		// id.
		between((proxy, method, arguments) -> later.add(() -> method.invoke(key, arguments)));
		plugin.getsnFrequencyKey(webview, new JSONArray().put("cb1"));
		plugin.reverseFrequencyKey(webview, new JSONArray().put("cb2"));
		for (Callable<Object> call : later) {
			call.call();
		}
		assertEquals(List.of("cb1", "cb2"), callbackIds);
		assertEquals("FT0020261216A001", messages.get(0).getString("data"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void certSignAnswersAFailedEnumerationAndClosesTheDialog() throws Exception {
		// Every key call is answered at once with FT_FAIL through its second argument, the
		// callback of enumCert, and its text becomes the page's data.
		between((proxy, method, arguments) -> {
			((FTCallback<String, ?>) arguments[1]).onResult(FTUserErrCode.FT_FAIL, "通信失败", null);
			return null;
		});
		plugin.certSignFrequencyKey(webview, args(0, PIN, 1, DATA));
		JSONObject answer = answer();
		assertEquals("0", answer.getString("status"));
		assertEquals("通信失败", answer.getString("data"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCertificateIndexOutsideTheListIsAnswered() throws Exception {
		// The key holds two certificates, at indexes 0 and 1, so index 2 is outside the list.
		plugin.getCertFrequencyKey(webview, args(2));
		assertEquals("证书不存在", answer().getString("data"));
		plugin.certSignFrequencyKey(webview, args(2, PIN, 1, DATA));
		JSONObject answer = answer();
		assertEquals("0", answer.getString("status"));
		assertEquals("证书不存在", answer.getString("data"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Initializes the plug-in, then puts handler between it and its key. */
	private void between(InvocationHandler handler) throws Exception {
		plugin.getsnFrequencyKey(webview, args());
		answer();
		// Found by name, so renaming the field makes every test that uses between fail with
		// NoSuchFieldException.
		Field key = FrequencyKeyPlugins.class.getDeclaredField("ftInterface");
		key.setAccessible(true);
		key.set(plugin, Proxy.newProxyInstance(IKeyInterface.class.getClassLoader(),
				new Class<?>[] {IKeyInterface.class}, handler));
	}

	private void headset(int state) {
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		// Runs the queued delivery now, so receivers have seen the new state before the next
		// plug-in call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's arguments after the callback id. */
	private static JSONArray args(Object... values) {
		// Every call uses the id "cb", which answer() checks for.
		JSONArray array = new JSONArray().put("cb");
		for (Object value : values) {
			array.put(value);
		}
		return array;
	}

	/** The one message that the page received since the last answer. */
	private JSONObject answer() {
		// Fails when no callback came, when more than one did, or when the id differs.
		assertEquals(List.of("cb"), callbackIds);
		callbackIds.clear();
		return messages.remove(0);
	}

	private JSONObject sign(String pin) throws Exception {
		plugin.certSignFrequencyKey(webview, args(0, pin, 1, DATA));
		return answer();
	}

	private static List<X509Certificate> certificates() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// The path is relative to the working directory, and the store is opened with PIN.
		try (InputStream in = new FileInputStream("stubs/ftkey.p12")) {
			store.load(in, PIN.toCharArray());
		}
		List<X509Certificate> certificates = new ArrayList<>();
		for (String alias : Collections.list(store.aliases())) {
			certificates.add((X509Certificate) store.getCertificate(alias));
		}
		return certificates;
	}
}
