/*
 * Network matches the errno -1 case; Server covers any other nonzero errno.
 */
package app.base.core.comm.request.callback;

/**
 * Why a request failed: no answer (not connected, dropped or timed out) or an errno from the server.
 */
public enum CommonError {
	Network, Server
}
