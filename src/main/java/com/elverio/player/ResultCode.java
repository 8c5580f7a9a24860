/*
 * Lists six named result outcomes; no behaviour is attached to them here.
 */
package com.elverio.player;

public enum ResultCode {

    SUCCESS, NO_RESULTS, GENERIC_EXCEPTION, UNREACHABLE, UNKNOWN_ERROR, SYSTEM_REJECTED
}
