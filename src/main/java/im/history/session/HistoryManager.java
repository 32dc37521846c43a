/*
 * Keeps one in-memory history per peer key for chat messages and another for custom messages,
 * loading each from its file the first time it is asked for. Each getter walks its list in
 * insertion order. As soon as a visited entry's uid differs from the current session user, it
 * reports and returns null. Otherwise it returns the match, or a newly loaded entry that it
 * appends. resetInstance swaps in an empty manager, so later lookups reload from file.
 */
package im.history.session;

import app.session.ImSession;
import app.debug.ErrorReporter;

import java.util.ArrayList;
import java.util.Iterator;

public final class HistoryManager
{
	private ArrayList chatHistories;
	private ArrayList customHistories;
	
	/**
	 * volatile so the unlocked null test in getInstance sees a fully built instance.
	 */
	private static volatile HistoryManager s_instance;
	
	public static HistoryManager getInstance()
    {
        if (s_instance == null)
        {
            synchronized (HistoryManager.class)
            {
                if (s_instance == null)
                {
                    s_instance = new HistoryManager();
                }
            }
        }

        return s_instance;
    }
	
	public static void resetInstance()
    {
        synchronized (HistoryManager.class)
        {
            s_instance = new HistoryManager();
        }
    }
	
	private HistoryManager()
	{
		this.chatHistories = new ArrayList();
		this.customHistories = new ArrayList();
	}
	
	public UserChatHistory getChatHistory(String imUserKey)
	{
		Iterator i = this.chatHistories.iterator();
		
		while (i.hasNext())
		{
			UserChatHistory history = (UserChatHistory)i.next();
			
			if (history.uid != ImSession.getInstance().getUserId())
			{
				ErrorReporter.report();
				return null;
			}
			
			if (history.userKey.equals(imUserKey))
			{
				return history;
			}
		}
		
		// On a miss, the new history takes its uid from the session in its constructor, so it
		// passes the uid check on later lookups while the same user is signed in.
		UserChatHistory history = new UserChatHistory();
		history.userKey = imUserKey;
		history.readFromFile();
		this.chatHistories.add(history);
		
		return history;
	}
	
	public UserCustomHistory getCustomHistory(String imUserKey)
	{
		Iterator i = this.customHistories.iterator();
		
		while (i.hasNext())
		{
			UserCustomHistory history = (UserCustomHistory)i.next();
			
			if (history.uid != ImSession.getInstance().getUserId())
			{
				ErrorReporter.report();
				return null;
			}
			
			if (history.userKey.equals(imUserKey))
			{
				return history;
			}
		}
		
		UserCustomHistory history = new UserCustomHistory();
		history.userKey = imUserKey;
		history.readFromFile();
		this.customHistories.add(history);
		
		return history;
	}
	
}
