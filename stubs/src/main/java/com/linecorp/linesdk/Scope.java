/*
 * Stand-in for the LINE SDK (Scope): a permission asked at login.
 */
package com.linecorp.linesdk;

public enum Scope {
    PROFILE
}
