/*
 * Shared callback types. OnActionProgressListener extends IMMyself's, so it fits wherever that one
 * is expected.
 */
package imsdk.data;

/**
 * Listener types shared by the SDK's data modules.
 */
public final class IMSDK {
	public interface OnDataChangedListener {
		void onDataChanged();
	}

	public interface OnActionProgressListener extends IMMyself.OnActionProgressListener {
	}
}
