package com.garsadex.sdk.Garsadex_c.Garsadex_e;

import com.garsadex.sdk.base.SFBaseMessage;

public class ErrorMessageFormatter {
	
	public static String getErrorMessage(SFBaseMessage sFReturnMessage) {
		
		if (sFReturnMessage == null) {
			return "";
		}
		
		String message = "";
		// A null error string gives an empty message; text containing the re-login phrase is
		// returned without the format wrapper.
		if (sFReturnMessage.mErrStr != null) {
			if (sFReturnMessage.mErrStr.contains("重新登录")) {
				message = sFReturnMessage.mErrStr;
			} else {
				message = String.format(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_c.M3, sFReturnMessage.mErrStr);
			}
		}
		return message;
	}
}
