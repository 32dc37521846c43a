/*
 * Keeps at most one MediaPlayer in its field. play() releases any earlier one, then builds,
 * prepares and starts a new one on the cached file's full path, and stop() releases it and clears
 * the field.
 */
package app.session;

import app.cache.audio.AudioCache;
import app.cache.audio.AudioEntry;
import app.im.data.base.ChatMessageBase;
import app.debug.ErrorReporter;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The one player of audio messages: plays a message's file from the audio cache. A new play
 * replaces the current one, and neither that nor stop() calls the earlier completion listener.
 */
public final class AudioPlayer
{
	private static AudioPlayer instance;

	private MediaPlayer player;

	/**
	 * Synchronized, so two threads cannot make two instances.
	 */
	public static synchronized AudioPlayer getInstance()
	{
		if (instance == null)
		{
			instance = new AudioPlayer();
		}
		return instance;
	}

	private AudioPlayer()
	{
	}

	public void play(ChatMessageBase message, MediaPlayer.OnCompletionListener listener)
	{
		stop();
		AudioEntry entry = AudioCache.getInstance().getEntry(message.getFilePath());
		// A message whose file is not on disk is reported, and nothing plays.
		if (!entry.isLocalFileExist())
		{
			ErrorReporter.report();
			return;
		}
		player = new MediaPlayer();
		try
		{
			player.setDataSource(entry.getLocalFullPath());
			// prepare() is synchronous, so start() below runs on a ready player.
			player.prepare();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ErrorReporter.report();
			// Releases the half-set-up player, so the field is null again.
			stop();
			return;
		}
		player.setOnCompletionListener(listener);
		player.start();
	}

	public void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
}
