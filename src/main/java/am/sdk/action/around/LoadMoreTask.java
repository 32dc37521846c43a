/*
 * Skips the page size copy and requests the page named by AroundManager.nextPage.
 */
package am.sdk.action.around;

import app.session.AroundManager;

/**
 * Loads the next page of the around list, with the page size of the last refresh, and appends it
 * in AroundManager.
 */
public final class LoadMoreTask extends ListTask {
	@Override
	public void execute() {
		request(AroundManager.getInstance().nextPage);
	}
}
