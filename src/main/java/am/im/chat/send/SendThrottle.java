/*
 * Holds one process-wide timestamp in a static field that callers read and overwrite; nothing here
 * enforces the one-second gap.
 */
package am.im.chat.send;

/**
 * When the last group message was sent; the group chat view refuses a send less than a second
 * after it.
 */
public final class SendThrottle {
	// epoch milliseconds, 0 = nothing sent yet
	private static long lastSendTime = 0;

	public static long getLastSendTime() {
		return lastSendTime;
	}

	public static void setLastSendTime(long time) {
		lastSendTime = time;
	}
}
