package cn.com.torlario.plugins;

import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of the plug-ins. getSuccResult builds the message that JSUtil.execCallback sends to
 * the page: {"status":status}, or {"status":status,"data":data} when there is data.
 */
public class MCTStandardFeature extends StandardFeature {
	public JSONObject getSuccResult(String status) {
		return getResult(status, null);
	}

	public JSONObject getSuccResult(String status, String data) {
		return getResult(status, data);
	}

	public JSONObject getSuccResult(String status, JSONObject data) {
		return getResult(status, data);
	}

	/**
	 * A null data leaves the "data" key out.
	 */
	private JSONObject getResult(String status, Object data) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			result.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
