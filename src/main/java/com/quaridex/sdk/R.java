package com.quaridex.sdk;

/**
 * SDK 资源类，不含任何资源 ID。
 */
@SuppressWarnings("unused")
public final class R {
    private R() {}
}
