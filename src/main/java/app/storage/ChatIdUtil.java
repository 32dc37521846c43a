/*
 * Converts between id forms. getTeamId and toKey parse hex strings into longs, toDirectoryName and
 * toFileName turn a name into the lowercase hex of its UTF-8 bytes, and decode hands text back
 * unchanged. Every method is static and none keeps state.
 */
package app.storage;

import app.debug.ErrorReporter;

import java.io.UnsupportedEncodingException;

/**
 * Conversions between the ids that name chats, files and keys: a group id is the hex form of its
 * team id, and stored names in the encoded storage mode are the hex of their UTF-8 bytes.
 */
public final class ChatIdUtil {

	/** Hex group id to team id; 0 when it is not a hex number. */
	public static long getTeamId(String groupId) {
		try {
			// Radix 16 accepts either case and a leading sign, so "1F" gives 31. A value past
			// Long.MAX_VALUE, such as "8000000000000000", also throws here and so yields 0.
			return Long.parseLong(groupId, 16);
		} catch (NumberFormatException e) {
			ErrorReporter.report();
			return 0;
		}
	}

	/** The key ConversationAdapter maps a message's row under: its msgId, given here in hex. */
	public static Long toKey(String hexMsgId) {
		// Unlike getTeamId, text that is not hex throws NumberFormatException from here.
		return Long.valueOf(Long.parseLong(hexMsgId, 16));
	}

	/** Directory name in the encoded storage mode (not used while storage is readable). */
	public static String toDirectoryName(String name) {
		return toHex(name);
	}

	/** File name in the encoded storage mode (not used while storage is readable). */
	public static String toFileName(String name) {
		return toHex(name);
	}

	/** Team coreinfo and exinfo as the server sends them: plain text, so nothing is decoded. */
	public static String decode(String text) {
		return text;
	}

	private static String toHex(String name) {
		byte[] bytes;
		try {
			bytes = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.report();
			return "";
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps every byte to exactly two digits. So "ab" becomes "6162",
			// and "é", the bytes 0xc3 0xa9, becomes "c3a9" rather than a sign-extended
			// "ffffffc3…".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
