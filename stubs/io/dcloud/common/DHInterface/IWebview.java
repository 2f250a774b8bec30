/*
 * Stand-in for the hybrid-app runtime's webview, which no registry serves: the page that calls a
 * feature and receives its callbacks.
 */
package io.dcloud.common.DHInterface;

import android.content.Context;

import org.json.JSONObject;

public interface IWebview {
	Context getContext();

	/**
	 * Hands the page the callback of callbackId: its status (JSUtil.OK), message and whether the
	 * page keeps listening for more.
	 */
	void onCallback(String callbackId, int status, JSONObject message, boolean keepCallback);
}
