/*
 * Singleton file-backed cache for the signed-in user's recent contacts; its path is fixed once in
 * the constructor from the session user id, and the file is read immediately.
 */
package im.history.session;

import app.session.FileCacheBase;
import app.session.ImSession;

public final class RecentContactsCache extends FileCacheBase
{
	private static volatile RecentContactsCache s_instance;

    public static RecentContactsCache getInstance()
    {
        if (s_instance == null)
        {
            synchronized (RecentContactsCache.class)
            {
                if (s_instance == null)
                {
                    s_instance = new RecentContactsCache();
                }
            }
        }

        return s_instance;
    }

    public static void resetInstance()
    {
        synchronized (RecentContactsCache.class)
        {
            s_instance = new RecentContactsCache();
        }
    }
    
    public RecentContactsCache()
    {
    	this.mLevel = 2;
    	
    	// Without a positive user id the constructor stops here, with no directories, no file name
    	// and no read, and ownerId is not assigned, so generateLocalFullPath reports false.
    	if (ImSession.getInstance().getUserId() > 0)
    	{
    		this.ownerId = ImSession.getInstance().getUserId();
    	}
    	else
    	{
    		return;
    	}

		this.addDirectory("IUM"); //IMUserMsg
		this.addDecryptedDirectory("IMUserMsg");
		// The stored path uses the id in hex and the decrypted path uses it in decimal, so user
		// 255 gives "ff" and "255".
		this.addDirectory(Long.toHexString(this.ownerId));
		this.addDecryptedDirectory(Long.toString(this.ownerId));
		
		this.mLocalFileName = "irc"; //IMRecentContacts
		this.mDecryptedLocalFileName = "IMRecentContacts";
		
		this.readFromFile();
    } 
    
    @Override
	public boolean generateLocalFullPath()
	{
		if (this.ownerId <= 0)
		{
			return false;
		}
		
		return true;
	}

   public static String getChangedAction()
    {
        return "recentContactsChanged";
    }
    
}
