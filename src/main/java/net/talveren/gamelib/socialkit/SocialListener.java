package net.talveren.gamelib.socialkit;

import net.talveren.gamelib.core.CallbackListener;

/**
 * Receives the result of a social call: the data on success, or an error code and message.
 */
public interface SocialListener<T> extends CallbackListener<T> {
}
