/*
 * Callback receiving a single result of type T.
 */
package net.talveren.gamelib.core;

public interface WGLCompleteListener<T> {
    void onComplete(T result);
}
