/*
 * Each check returns a boolean and, on failure, records a fixed message in one static field
 * through fail(). A passing check leaves that field as it was, so getErrorMessage() shows the last
 * failure, not the last check. Several checks share rules: names and conversation ids are user
 * ids, group ids are team ids, and file paths and names are file keys.
 */
package app.session;

import app.debug.ErrorReporter;
import app.storage.ChatIdUtil;

/**
 * Checks of the values the SDK is handed (ids, keys, texts). A failed check keeps its reason for
 * getErrorMessage().
 */
public final class Validator
{
	// the reserved peer name of customer service
	private static final String CUSTOMER_SERVICE = "#CustomerService";
	private static final int MAX_ID_LENGTH = 64;
	private static final int MAX_FILE_NAME_LENGTH = 255;

	/**
	 * One field shared by every check and thread; it starts empty.
	 */
	private static String sErrorMessage = "";

	public static String getErrorMessage()
	{
		return sErrorMessage;
	}

	public static String getDefaultErrorMessage()
	{
		return "IMSDK Error";
	}

	public static void logError(String message)
	{
		sErrorMessage = message;
		// Unlike fail(), this also hands the message to ErrorReporter.log.
		ErrorReporter.log(message);
	}

	private static boolean fail(String message)
	{
		// Returning false lets a check end with return fail(...).
		sErrorMessage = message;
		return false;
	}

	public static boolean isValid(String value)
	{
		if (value == null || value.length() == 0)
		{
			return fail("Empty value");
		}
		return true;
	}

	/** Letters, digits and "_-.@", at most 64 characters; "#CustomerService" too. */
	public static boolean isValidUserId(String userId)
	{
		// Checked before the null test; equals(null) is false, so null falls through to the empty
		// case.
		if (CUSTOMER_SERVICE.equals(userId))
		{
			return true;
		}
		if (userId == null || userId.length() == 0)
		{
			return fail("Empty user ID");
		}
		if (userId.length() > MAX_ID_LENGTH)
		{
			return fail("User ID too long");
		}
		for (int i = 0; i < userId.length(); i++)
		{
			char c = userId.charAt(i);
			// Character.isLetterOrDigit accepts any Unicode letter or digit, so "é" passes, while
			// a space or "+" fails.
			if (!Character.isLetterOrDigit(c) && "_-.@".indexOf(c) < 0)
			{
				return fail("Illegal character in user ID");
			}
		}
		return true;
	}

	/** A user's name is its custom user id. */
	public static boolean isValidName(String name)
	{
		return isValidUserId(name);
	}

	/** A conversation is named by the peer's custom user id. */
	public static boolean isValidConversationId(String conversationId)
	{
		return isValidUserId(conversationId);
	}

	public static boolean isValidPassword(String password)
	{
		if (password == null || password.length() == 0)
		{
			return fail("Empty password");
		}
		if (password.length() > MAX_ID_LENGTH)
		{
			return fail("Password too long");
		}
		return true;
	}

	public static boolean isValidAppKey(String appKey)
	{
		if (appKey == null || appKey.length() == 0)
		{
			return fail("Empty app key");
		}
		if (appKey.length() > MAX_ID_LENGTH)
		{
			return fail("App key too long");
		}
		return true;
	}

	public static boolean isValidText(String text)
	{
		if (text == null || text.length() == 0)
		{
			return fail("Empty text");
		}
		return true;
	}

	public static boolean isValidKey(String key)
	{
		if (key == null || key.length() == 0)
		{
			return fail("Empty key");
		}
		return true;
	}

	/** Hex digits, at most 16, as Long.toHexString gives them. */
	public static boolean isValidHexId(String hexId)
	{
		if (hexId == null || hexId.length() == 0)
		{
			return fail("Empty ID");
		}
		// Sixteen hex digits fill a long, e.g. Long.toHexString(-1) is "ffffffffffffffff".
		if (hexId.length() > 16)
		{
			return fail("ID too long");
		}
		for (int i = 0; i < hexId.length(); i++)
		{
			if (Character.digit(hexId.charAt(i), 16) < 0)
			{
				return fail("Illegal character in ID");
			}
		}
		return true;
	}

	/** A group id is the hex form of a non-zero team id. */
	public static boolean isValidTeamId(String groupId)
	{
		if (!isValidHexId(groupId))
		{
			return false;
		}
		// The hex string must also give a positive team id.
		return isValidTeamId(ChatIdUtil.getTeamId(groupId));
	}

	public static boolean isValidTeamId(long teamId)
	{
		// Zero and negative ids both fail.
		if (teamId <= 0)
		{
			return fail("Invalid group ID");
		}
		return true;
	}

	public static boolean isValidGroupId(String groupId)
	{
		return isValidTeamId(groupId);
	}

	/** A media key names a cache file: not empty, no path separator. */
	public static boolean isValidFileKey(String fileKey)
	{
		if (fileKey == null || fileKey.length() == 0)
		{
			return fail("Empty file key");
		}
		// At most 255 characters, e.g. a 256-character key fails.
		if (fileKey.length() > MAX_FILE_NAME_LENGTH)
		{
			return fail("File key too long");
		}
		// A forward or a back slash anywhere fails the key.
		if (fileKey.indexOf('/') >= 0 || fileKey.indexOf('\\') >= 0)
		{
			return fail("Illegal character in file key");
		}
		return true;
	}

	public static boolean isValidFilePath(String filePath)
	{
		return isValidFileKey(filePath);
	}

	public static boolean isValidFileName(String fileName)
	{
		return isValidFileKey(fileName);
	}

	public static boolean isValidUrl(String url)
	{
		if (url == null || url.length() == 0)
		{
			return fail("Empty URL");
		}
		for (int i = 0; i < url.length(); i++)
		{
			// Only whitespace is rejected; nothing else in the URL, the scheme included, is
			// checked.
			if (Character.isWhitespace(url.charAt(i)))
			{
				return fail("Illegal character in URL");
			}
		}
		return true;
	}
}
