/*
 * The start: plays the hybrid-app runtime's part under Robolectric. An Activity is the page's
 * context, and a webview over it prints each callback the page receives: its id, then the
 * message. One FrequencyKeyPlugins runs the calls of the file that the system property "calls"
 * names, one a line:
 *   headset <state>          the sticky ACTION_HEADSET_PLUG with that "state": 1 plugged in, 0 out
 *   <method> <JSON array>    that public method of the plug-in with (webview, the array)
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.common.DHInterface.IWebview;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrequencyKeyExample {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IWebview webview = new IWebview() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public void onCallback(String callbackId, int status, JSONObject message,
					boolean keepCallback) {
				System.out.println(callbackId + " " + message);
			}
		};
		// The runtime creates a registered feature from its class name.
		Object plugin = Class.forName("cn.com.torlario.hubeibank.plugins.FrequencyKeyPlugins")
				.getDeclaredConstructor().newInstance();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] call = line.trim().split(" ", 2);
			if (call[0].equals("headset")) {
				activity.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
						.putExtra("state", Integer.parseInt(call[1])));
				shadowOf(Looper.getMainLooper()).idle();
			} else if (!call[0].isEmpty()) {
				plugin.getClass().getMethod(call[0], IWebview.class, JSONArray.class)
						.invoke(plugin, webview, new JSONArray(call[1]));
			}
		}
	}
}
