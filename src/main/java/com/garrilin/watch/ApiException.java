/*
 * Carries the HTTP status code alongside the server's error message.
 */
package com.garrilin.watch;

class ApiException extends Exception {
    final int code;
    ApiException(int code, String msg) { super(msg); this.code = code; }
}
