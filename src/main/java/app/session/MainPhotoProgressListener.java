/*
 * Marks the main photo module initialized on the first successful photo request for the session it
 * was made with; progress and failure are ignored, leaving the flag false so a later heartbeat can
 * retry.
 */
package app.session;

import app.storage.NotificationCenter;

import android.graphics.Bitmap;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class MainPhotoProgressListener implements IMSDKMainPhoto.OnBitmapRequestProgressListener
{
	private ImSession session;

	MainPhotoProgressListener(ImSession appSession)
	{
		session = appSession;
	}

	@Override
	public void onSuccess(Bitmap bitmap, byte[] bytes)
	{
		// Only the first success saves and notifies, and the save goes through the current
		// singleton.
		if (session.mainPhotoInitialized)
		{
			return;
		}
		session.mainPhotoInitialized = true;
		ImSession.getInstance().saveFile();
		NotificationCenter.getInstance().notify("MainPhotoModuleInitialized");
	}

	@Override
	public void onProgress(double progress)
	{
	}

	@Override
	public void onFailure(String result)
	{
	}
}
