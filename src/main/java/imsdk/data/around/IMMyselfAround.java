/*
 * Declares the paging state and result callback through which AroundActions and AroundApi report,
 * as AroundTest shows.
 */
package imsdk.data.around;

import imsdk.data.IMUserLocation;

import java.util.ArrayList;

/**
 * The types of the around (people nearby) API: its paging state and its result listener.
 */
public final class IMMyselfAround
{
	/** ReachEnd once the last page has been loaded; load-more then fails until the next refresh. */
	public enum State
	{
		Normal, ReachEnd
	}

	public interface OnAroundActionListener
	{
		/** every around user loaded so far, nearest first */
		void onSuccess(ArrayList<IMUserLocation> locations);

		/**
		 * AroundTest receives "Already Reach The End." here when more is asked for in ReachEnd.
		 */
		void onFailure(String error);
	}
}
