/*
 * Enumerates record kinds: gateway new-session, gateway destroy, AIE log, and unknown.
 */
package com.belvetro.common.utils;

public enum IndexType {
    GATEWAY_NEW,
    GATEWAY_DESTROY,
    AIE_LOG,
    UNKNOWN
}
