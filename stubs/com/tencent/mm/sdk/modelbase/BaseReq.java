package com.tencent.mm.sdk.modelbase;

/** Stand-in for WeChat's BaseReq: the type that IWXAPI.sendReq takes. */
public abstract class BaseReq {
}
