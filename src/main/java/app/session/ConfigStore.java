/*
 * A single PersistentModel whose public fields are the stored values. getInstance makes it lazily
 * with double-checked locking. clear() deletes its file and replaces the instance, so references
 * taken earlier keep the dropped values.
 */
package app.session;

import app.storage.PersistentModel;

/**
 * The SDK's settings that outlive a login: the app key, the account to log in with on the next
 * init, and the customer-service account. One file for the app, not per user; IMManager.init
 * reads it before any login.
 */
public final class ConfigStore extends PersistentModel
{
	public String appKey = "";
	public String customUserId = "";
	public String password = "";
	public String savedUserId = "";
	public String savedPassword = "";
	public int schemaVersion = 0;
	public long userId = 0;
	public long customerServiceUid = 0;
	public int customerServiceFlag = 0;

	private static volatile ConfigStore instance;

	public static ConfigStore getInstance()
	{
		if (instance == null)
		{
			synchronized (ConfigStore.class)
			{
				if (instance == null)
				{
					instance = new ConfigStore();
				}
			}
		}
		return instance;
	}

	/** Drops the stored config and starts a fresh one. */
	public static void clear()
	{
		synchronized (ConfigStore.class)
		{
			// The current instance's file is removed before the swap, so the fresh instance does
			// not start from the old file.
			getInstance().removeFile();
			instance = new ConfigStore();
		}
	}

	/** Auto login needs a user id, a password and the uid they logged in as. */
	public boolean hasSavedAccount()
	{
		// savedUserId and savedPassword play no part here, e.g. a set id and password with userId
		// 0 give false.
		return customUserId != null && customUserId.length() > 0 && password != null
				&& password.length() > 0 && userId != 0;
	}

	private ConfigStore()
	{
		addDirectory("IC");
		addDecryptedDirectory("IMConfig");
		mLocalFileName = "IC";
		mDecryptedLocalFileName = "IMConfig";
	}
}
