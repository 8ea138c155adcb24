/*
 * Callback receiving an integer code and its text message.
 */
package net.talveren.gamelib.core;

public interface MessageListener {
    void onMessage(int code, String message);
}
