/*
 * Takes the kind of failure together with the errno widened to long and the reply body, so one
 * listener can handle both kinds.
 */
package app.base.core.comm.request.callback;

import org.json.JSONObject;

/**
 * Called on the main thread when a request fails, with the errno (-1 without an answer) and the
 * reply body.
 */
public interface CommonFailedListener {
	void onCommonFailed(CommonError errorType, long errno, JSONObject data);
}
