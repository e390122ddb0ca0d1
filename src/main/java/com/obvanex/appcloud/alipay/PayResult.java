/*
 * Parses the payment SDK's answer into its resultStatus, memo and result parts, then reads
 * sign_type, sign and success out of the result part. A field whose marker is missing stays null.
 */
package com.obvanex.appcloud.alipay;

/**
 * The pay SDK's answer: resultStatus={…};memo={…};result={…}, where the result carries the
 * order's success="true", sign_type="…" and sign="…".
 */
public final class PayResult {

	public final String resultStatus;
	public final String memo;
	private final String result;
	public final String signType;
	public final String signString;
	public final boolean isSuccess;

	public PayResult(String answer) {
		resultStatus = field(answer, "resultStatus={", "}");
		memo = field(answer, "memo={", "}");
		result = field(answer, "result={", "}");
		signType = field(result, "sign_type=\"", "\"");
		signString = field(result, "sign=\"", "\"");
		// The constant is compared first, so a null success gives false and does not throw.
		isSuccess = "true".equals(field(result, "success=\"", "\""));
	}

	public String getResult() {
		return result;
	}

	/**
	 * The text between start and the next end, or null.
	 */
	private static String field(String text, String start, String end) {
		// A null text gives null, so a missing result part makes both sign fields null and
		// isSuccess false. Example: for "memo={ok};" and the start "memo={", from becomes 0+6=6,
		// the "}" is found at 8, and "ok" is returned.
		int from = text == null ? -1 : text.indexOf(start);
		if (from < 0) {
			return null;
		}
		from += start.length();
		int to = text.indexOf(end, from);
		return to < 0 ? null : text.substring(from, to);
	}
}
