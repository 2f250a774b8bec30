package cn.com.torlario.hubeibank.utils;

import android.content.Context;

public class MResource {
	/**
	 * The id of the app's resource of that type ("layout", "id", "style", ...) and name, or 0 when
	 * there is none.
	 */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}
