/*
 * Forwards integer-coded messages to a single replaceable listener, either directly on the calling
 * thread or posted to the main thread, with an optional delay; a shared instance is available
 * through a holder class.
 */
package net.talveren.gamelib.core;

public class MessageDispatcher {
	public MessageListener messageListener = null;

	public void dispatch(final int code, String message)
	{
		// Read once into a local, so a listener replaced between the null check and the call
		// cannot cause the call to land on null.
		MessageListener listener = this.messageListener;
		if(listener != null) {
			listener.onMessage(code, message);
		}
	}

	public void dispatchMain(final int code, final String message)
	{
		MainThreadInvoker.runAsync(new Runnable() {
			public void run() {
				// The listener is read when the task runs, not when it is posted, so a listener
				// set in between receives the message.
				MessageDispatcher.this.dispatch(code, message);
			}
		});
	}

	public void dispatchMain(final int code, final String message, int delay)
	{
		MainThreadInvoker.runDelayedAsync(new Runnable() {
			public void run() {
				MessageDispatcher.this.dispatch(code, message);
			}
		}, delay);
	}

	public void setMessageListener(MessageListener messageListener)
	{
		this.messageListener = messageListener;
	}

	public static MessageDispatcher getInstance() {
		return MessageDispatcher.InstanceHolder.INSTANCE;
	}

	public static class InstanceHolder {
		/**
		 * Created the first time getInstance is called, since the holder class is initialized only
		 * on first access.
		 */
		public static final MessageDispatcher INSTANCE = new MessageDispatcher();
	}
}
