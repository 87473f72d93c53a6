/*
 * Turns an SFBaseMessage's error text into a display string: empty for a null message or null
 * text, unchanged if it contains "重新登录", otherwise formatted through M3.
 */
package com.garsadex.sdk.Garsadex_c.Garsadex_e;

import com.garsadex.sdk.base.SFBaseMessage;

public class ErrorMessageFormatter {
	
	public static String getErrorMessage(SFBaseMessage baseMessage) {
		
		if (baseMessage == null) {
			return "";
		}
		
		String message = "";
		if (baseMessage.mErrStr != null) {
			if (baseMessage.mErrStr.contains("重新登录")) {
				message = baseMessage.mErrStr;
			} else {
				message = String.format(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_c.M3, baseMessage.mErrStr);
			}
		}
		return message;
	}
}
