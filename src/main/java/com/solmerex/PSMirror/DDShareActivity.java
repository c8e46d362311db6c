/*
 * An empty subclass of the library's DingCallBack, declared in this package.
 */
package com.solmerex.PSMirror;

import com.umeng.socialize.media.DingCallBack;

public class DDShareActivity extends DingCallBack {}
