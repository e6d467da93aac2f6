package com.star.mobile;

/**
 * The library's answers come back through Invoke: a head and a body, read by ByteToObjectUtil.
 */
public interface JNICallBack {

    int Invoke(byte[] srcHead, byte[] srcBody);
}
