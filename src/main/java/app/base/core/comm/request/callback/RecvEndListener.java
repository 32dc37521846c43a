/*
 * A single callback that receives the success reply body; it is the counterpart of
 * CommonFailedListener.
 */
package app.base.core.comm.request.callback;

import org.json.JSONObject;

/**
 * Called on the main thread with the reply body when a request succeeds.
 */
public interface RecvEndListener {
	void onRecvEnd(JSONObject data);
}
