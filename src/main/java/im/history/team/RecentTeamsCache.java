/*
 * Singleton, file-backed ordered list of team keys for the signed-in user, located from the
 * session user id (held in teamId) and read from file on construction. Public methods add to the
 * front, remove and test keys, each reporting keys Validator refuses; private helpers append,
 * replace, clear or index. Changing methods return true only when the list changed.
 */
package im.history.team;

import app.storage.PersistentModel;
import app.session.ImSession;
import app.session.Validator;
import app.debug.ErrorReporter;

import java.util.ArrayList;
import java.util.Iterator;

public final class RecentTeamsCache extends PersistentModel
{
	private ArrayList<String> teamKeys;
    private long teamId;
    
	private static volatile RecentTeamsCache s_instance;

    public static RecentTeamsCache getInstance()
    {
        if (s_instance == null)
        {
            synchronized (RecentTeamsCache.class)
            {
                if (s_instance == null)
                {
                    s_instance = new RecentTeamsCache();
                }
            }
        }

        return s_instance;
    }

    public static void resetInstance()
    {
        synchronized (RecentTeamsCache.class)
        {
            s_instance = new RecentTeamsCache();
        }
    }
    
    public RecentTeamsCache()
    {
    	this.teamKeys = new ArrayList<String>();
    	
    	this.mLevel = 2;
    	
    	// With no positive user id the constructor returns before setting the path or reading,
    	// teamId is left unset, and generateLocalFullPath returns false.
    	if (ImSession.getInstance().getUserId() > 0)
    	{
    		this.teamId = ImSession.getInstance().getUserId();
    	}
    	else
    	{
    		return;
    	}

		this.addDirectory("ITM"); //IMTeamMsg
		this.addDecryptedDirectory("IMTeamMsg");
		// The stored directory uses the id in hex and the decrypted one uses decimal, e.g. 26
		// gives "1a" and "26".
		this.addDirectory(Long.toHexString(this.teamId));
		this.addDecryptedDirectory(Long.toString(this.teamId));
		
		this.mLocalFileName = "irg"; //IMRecentGroups
		this.mDecryptedLocalFileName = "IMRecentGroups";
		
		this.readFromFile();
    } 
    
    @Override
	public boolean generateLocalFullPath()
	{
		if (this.teamId <= 0)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Appends at the end, unlike addTeamToFront; an invalid or empty key is reported, while a key
	 * already present is skipped silently.
	 */
	private boolean addTeam(final String key)
	{
		if(!Validator.isValidKey(key))
        {
            ErrorReporter.report();
            return false;
        }
        
        if(key.length()==0)
        {
            ErrorReporter.report();
            return false;
        }
        
        if(this.teamKeys.contains(key))
        {
            return false;
        }
        
        this.teamKeys.add(key);
        
        return true;
	}
	
	/**
	 * Appends each key not yet present in input order, with no Validator check; a key repeated in
	 * the input is added once, because each key is checked against the growing list.
	 */
	private boolean addTeams (final ArrayList keys)
	{
		if (keys.size() == 0)
		{			
			return false;
		}
		
		boolean changed = false;
		Iterator i = keys.iterator();
		
		while(i.hasNext())
		{
			String key = (String)i.next();
			
			if(!this.teamKeys.contains(key))
			{
				this.teamKeys.add(key);
				changed = true;
			}
		}
		
		return changed;
	}
	
	/**
	 * The newest team goes to index 0; a key already present keeps its old position and the call
	 * returns false.
	 */
	public boolean addTeamToFront(final String key)
	{
		if(!Validator.isValidKey(key))
        {
            ErrorReporter.report();
            return false;
        }
        
        if(this.teamKeys.contains(key))
        {
            return false;
        }
        this.teamKeys.add(0, key);
        
        return true;
	}
	
	/**
	 * Out-of-range indexes are reported and yield an empty string instead of throwing.
	 */
	private String getTeamAt(int index)
	{
		if(index < 0)
        {
            ErrorReporter.report();
            return "";
        }
        if(index >= this.teamKeys.size())
        {
            ErrorReporter.report();
            return "";
        }
        return this.teamKeys.get(index);
	}
	
	public boolean removeTeam(final String key)
	{
		if(!Validator.isValidKey(key))
        {
            ErrorReporter.report();
            return false;
        }
        if(!this.teamKeys.contains(key))
        {
            return false;
        }
        this.teamKeys.remove(key);
        return true;
	}
	
	public boolean containsTeam(final String key)
	{
		if(!Validator.isValidKey(key))
        {
            ErrorReporter.report();
            return false;
        }
        return this.teamKeys.contains(key);
	}
	
	private boolean clearTeams()
	{
		if(this.teamKeys.size() == 0)
        {
            return false;
        }
        this.teamKeys.clear();
        return true;
	}
	
	/**
	 * Returns the list field itself, so a caller's edits change this cache directly.
	 */
	public ArrayList<String> getTeams()
	{
		return this.teamKeys;
	}
	
	/**
	 * Changing the id empties the list; setting the same id leaves it untouched.
	 */
	private void setTeamId(long newTeamId)
	{
		if(this.teamId == newTeamId)
        {
            return;
        }
        this.teamId = newTeamId;
        this.teamKeys.clear();
	}
	
	private boolean replaceTeams(final ArrayList arrayList)
	{
		// Both lists empty means no change. With equal sizes, entries are compared in order, and a
		// fully equal list also returns false; e.g. ["a","b"] against ["a","c"] differs at index
		// 1, so the list is rebuilt as ["a","c"] and true is returned.
		if(arrayList.size() == 0 && this.teamKeys.size() == 0)
        {
            return false;
        }
        boolean found = false;
        
        if(this.teamKeys.size() == arrayList.size())
        {
            
            for(int i = 0; i < arrayList.size(); i++)
            {
                if(!Validator.isValidKey((String)arrayList.get(i)))
                {
                    ErrorReporter.report();
                    return false;
                }
                if(!((String)arrayList.get(i)).equals(this.teamKeys.get(i)))
                {
                    found = true;
                    break;
                }
            }
            
            if(!found)
            {
                return false;
            }
        }
        
        this.teamKeys.clear();
        
        Iterator i = arrayList.iterator();
		
		while (i.hasNext())
		{
			String team = (String)i.next();
			
			// A duplicate in the new list is reported and makes the call return false.
			if (!this.teamKeys.contains(team))
			{
				this.teamKeys.add(team);
			}
			else
			{
				ErrorReporter.report();
				return false;
			}
			
		}
        
        return true;	
	}
	
	private long getTeamId()
	{
		return this.teamId;
	}

	public static String getChangedAction()
	{
		return "recentGroupsChanged";
	}
}
