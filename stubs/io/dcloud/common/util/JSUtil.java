/*
 * Stand-in for the hybrid-app runtime's bridge to the page, which no registry serves.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
	public static final int OK = 1;

	public static void execCallback(IWebview webview, String callbackId, JSONObject message,
			int status, boolean keepCallback) {
		webview.onCallback(callbackId, status, message, keepCallback);
	}
}
