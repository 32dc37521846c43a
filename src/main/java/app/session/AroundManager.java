/*
 * Holds the around list as a lazily made singleton whose lists are handed out live, so callers
 * fill and clear them in place. reset() swaps in a new, empty instance; references taken earlier
 * still point at the old lists.
 */
package app.session;

import imsdk.data.IMUserLocation;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

/**
 * The around list of the session: the custom user ids loaded so far (nearest first), their
 * locations, the paging state and the next page to ask for. Kept in memory only.
 */
public final class AroundManager
{
	private static volatile AroundManager instance;

	/**
	 * Double-checked locking: the volatile field lets the unlocked read see only a fully built
	 * instance.
	 */
	public static AroundManager getInstance()
	{
		if (instance == null)
		{
			synchronized (AroundManager.class)
			{
				if (instance == null)
				{
					instance = new AroundManager();
				}
			}
		}
		return instance;
	}

	/** Drops the list of the previous user. */
	public static void reset()
	{
		synchronized (AroundManager.class)
		{
			instance = new AroundManager();
		}
	}

	public IMMyselfAround.State state = IMMyselfAround.State.Normal;
	// page size of the last refresh, used by load-more too
	public long pageSize = 20;
	/**
	 * Starts at 0; nothing in this class advances it.
	 */
	public int nextPage = 0;
	private final ArrayList<String> aroundNames = new ArrayList<String>();
	private final ArrayList<IMUserLocation> aroundInfos = new ArrayList<IMUserLocation>();

	public ArrayList<String> getAroundNames()
	{
		return aroundNames;
	}

	public ArrayList<IMUserLocation> getAroundInfos()
	{
		return aroundInfos;
	}

	private AroundManager()
	{
	}
}
