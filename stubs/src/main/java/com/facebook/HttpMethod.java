/*
 * Stand-in for Facebook's Android SDK (HttpMethod).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
