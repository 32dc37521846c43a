/*
 * Plain holder for one system text, which starts empty, and its server send time.
 */
package imsdk.data;

/**
 * A system text the server sent to the current user.
 */
public final class IMSystemMessage {
	public String mContent = "";
	public long mServerSendTime;
}
