package com.elmefen;

import android.content.Context;

/**
 * The SDK's embedded images as base64 PNG text (plain placeholders: a close cross and a logo
 * square).
 */
public class Base64Images {

	private static final String CLOSE_BUTTON = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAoklEQVR42u2YQRKAMAgD8zT//xDf4cmr00KY7jjh3rhVIKAuWChAAQpQgAK0BXS/0X/SotQqUJNpXWcDqMy0JSKvXP+4JkQ7BzUnXbuGhq5bfqmaSIhO2smepM0ikLeM+21CxtZiaVp1L7s/44y52mkMbu+l+R0Q65OxkppV9qzGyLIOlrmyxg/WgMYaYVlDPm4N4i6KlFU6fz8CFKAABeh4PLiWsnkNir0hAAAAAElFTkSuQmCC";

	private static final String MOBILE_LOGO = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAOElEQVR42u3OMQ0AAAgDsMlGIrLmgnA0qYAms78ICQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCd0pCUBApm43G6YAAAAASUVORK5CYII=";

	/** "closeButton" or "mobileLogo"; any other name gives "". */
	public static String getBase64Image(Context context, String name) {
		if ("closeButton".equals(name))
			return CLOSE_BUTTON;
		if ("mobileLogo".equals(name))
			return MOBILE_LOGO;
		return "";
	}
}
