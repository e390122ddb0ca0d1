/*
 * Stand-in for the WeChat SDK's BaseResp: the answer to a request. errCode 0 is success, -1 an
 * error, -2 a cancel.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public int errCode;
	public String errStr;
}
