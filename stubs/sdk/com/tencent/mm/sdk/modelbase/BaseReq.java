/*
 * Stand-in for the WeChat SDK's BaseReq (WeChat pay is billing, not rebuilt).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
