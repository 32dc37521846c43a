/*
 * Holds the ids in one public list and edits it in place. getConversationIds hands out that same
 * list, so changes callers make count. Saving is done through PersistentModel's methods by users
 * of the class.
 */
package app.session;

import app.storage.PersistentModel;

import java.util.ArrayList;

/**
 * A stored list of ids that belongs to one session user (recent contacts, friends, blacklist),
 * newest first.
 */
public class FileCacheBase extends PersistentModel
{
	public long ownerId;
	// Declared with its element type so that PersistentModel reads it back as a list.
	public ArrayList<String> ids = new ArrayList<String>();

	public FileCacheBase()
	{
		mLevel = 2;
	}

	/** The live list. */
	public ArrayList<String> getConversationIds()
	{
		return ids;
	}

	/** Callers check the range first. */
	public String getConversationIdAt(int index)
	{
		return ids.get(index);
	}

	/** Removes the id; true when it was there. */
	public boolean removeConversation(String id)
	{
		return ids.remove(id);
	}

	public boolean containsConversation(String id)
	{
		return ids.contains(id);
	}

	/** Adds the id at the front or moves it there; true when the list changed. */
	public boolean updateContact(String id)
	{
		// An id already at the front leaves the list as it is, e.g. [a, b] updated with a gives
		// false, and with b becomes [b, a].
		if (ids.size() > 0 && ids.get(0).equals(id))
		{
			return false;
		}
		ids.remove(id);
		ids.add(0, id);
		return true;
	}
}
