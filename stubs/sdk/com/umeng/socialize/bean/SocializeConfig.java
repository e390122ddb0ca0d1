/*
 * Stand-in for Umeng social's SocializeConfig (sign-in service, not rebuilt).
 */
package com.umeng.socialize.bean;

public class SocializeConfig {
}
