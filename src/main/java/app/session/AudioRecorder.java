/*
 * The work runs in order: start, worker thread, finish. startRecording opens the AudioRecord and a
 * thread that copies each read into pcm until recording is cleared or the cap is reached. finish()
 * clears the flag, joins the thread and releases the device. stopRecording then either cancels or
 * wraps the PCM as WAV, stores it, and sends it through GroupSendTask for a group or Task for a
 * user, reporting through RecordCallback.
 */
package app.session;

import am.sdk.action.TaskCallbacks;
import am.sdk.action.chat.Task;
import app.cache.audio.AudioCache;
import app.cache.audio.AudioEntry;
import app.chat.team.TeamChatMessage;
import app.chat.user.UserChatMessage;
import app.chat.user.UserChatMessageCache;
import app.im.action.group.GroupSendTask;
import app.storage.ChatIdUtil;
import app.storage.NotificationCenter;
import im.history.session.HistoryManager;
import im.history.session.RecentContactsCache;
import im.history.session.UserChatHistory;
import app.debug.ErrorReporter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records a voice message from the microphone (16-bit mono PCM at 8000 Hz, at most a minute) on a
 * worker thread. Stopped with send, it stores the sound as a WAV file in the audio cache and sends
 * an Audio message, content {"fileID", "duration"}, to the user or to the group (one of the user's
 * groups) the recording was started for. Called, and calling back, on the main thread.
 */
public final class AudioRecorder
{
	private static final int SAMPLE_RATE = 8000;
	/**
	 * Bytes in one minute: 8000 samples a second, 2 bytes each, for 60 seconds, which gives
	 * 960000.
	 */
	private static final int MAX_BYTES = SAMPLE_RATE * 2 * 60;

	/**
	 * What a stop leads to. Callers override the names they use: the sending ones or the view's
	 * ones; both names of an event are called.
	 */
	public abstract static class RecordCallback
	{
		public void onSendSuccess() {}
		public void onSendFailure() {}
		public void onRecordStart() {}
		public void onRecordFailure() {}
		public void onCancel() {}
	}

	private static AudioRecorder instance;

	/**
	 * Non-null exactly while a recording runs; finish() uses it to tell whether there is one.
	 */
	private AudioRecord record;
	private Thread worker;
	/**
	 * volatile, so the worker sees the main thread clear it.
	 */
	private volatile boolean recording;
	private ByteArrayOutputStream pcm;
	/**
	 * The id given at start; stopRecording sends to it.
	 */
	private String targetId = "";

	public static synchronized AudioRecorder getInstance()
	{
		if (instance == null)
		{
			instance = new AudioRecorder();
		}
		return instance;
	}

	private AudioRecorder()
	{
	}

	/** id is a custom user id, or the group id of one of the user's groups. */
	public boolean startRecording(String id)
	{
		// A recording that was never stopped is dropped.
		finish();
		// The device's minimum buffer size is also the size of each read.
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try
		{
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			record.startRecording();
		}
		catch (RuntimeException e)
		{
			// no microphone, or no permission to use it
			e.printStackTrace();
			ErrorReporter.report();
			// The constructor may have succeeded before startRecording threw, so a half-opened
			// record is released.
			if (record != null)
			{
				record.release();
				record = null;
			}
			return false;
		}
		targetId = id;
		recording = true;
		// The worker holds its own references rather than reading the fields.
		final AudioRecord source = record;
		final ByteArrayOutputStream out = pcm = new ByteArrayOutputStream();
		final byte[] buffer = new byte[size];
		worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The cap is checked before each read, so the sound can pass MAX_BYTES by up to
				// one buffer.
				while (recording && out.size() < MAX_BYTES)
				{
					int count = source.read(buffer, 0, buffer.length);
					// A negative count is an error from the device; the loop ends and keeps what
					// it has.
					if (count < 0)
					{
						return;
					}
					out.write(buffer, 0, count);
				}
			}
		}, "AudioRecorder");
		worker.start();
		return true;
	}

	/** Ends the recording; its PCM bytes, or null when none was running. */
	private byte[] finish()
	{
		if (record == null)
		{
			return null;
		}
		recording = false;
		try
		{
			// Joining waits for the worker's last write, so pcm is complete before it is copied.
			worker.join();
		}
		catch (InterruptedException e)
		{
			// An interrupt is only printed; the device is still stopped and the bytes returned.
			e.printStackTrace();
		}
		record.stop();
		record.release();
		record = null;
		return pcm.toByteArray();
	}

	/**
	 * send false drops the recording. requestId (seconds) becomes the message's local id. False when
	 * no recording was running or the message could not be made; the callback is not called then.
	 */
	public boolean stopRecording(boolean send, long timeout, final RecordCallback callback, long requestId)
	{
		byte[] samples = finish();
		// No recording was running: this is reported, false is returned, and no callback runs.
		if (samples == null)
		{
			ErrorReporter.report();
			return false;
		}
		if (!send)
		{
			callback.onCancel();
			return true;
		}
		byte[] wav = toWav(samples);
		// The WAV is cached and saved before sending, and entry.name becomes fileID in the
		// content.
		AudioEntry entry = AudioCache.getInstance().createEntry(wav);
		entry.saveFile();
		JSONObject content;
		try
		{
			// rounded to whole seconds
			content = new JSONObject().put("fileID", entry.name).put("duration", (samples.length + SAMPLE_RATE) / (SAMPLE_RATE * 2));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			ErrorReporter.report();
			return false;
		}
		// Runs once the content is ready, before either send begins.
		callback.onRecordStart();

		// Only a valid group id that is among the session's groups takes the group path; any other
		// id is sent as a user message.
		if (Validator.isValidGroupId(targetId) && ImSession.getInstance().getGroupIds().contains(ChatIdUtil.getTeamId(targetId)))
		{
			GroupSendTask task = new GroupSendTask();
			task.groupID = targetId;
			task.localId = requestId;
			task.content = content.toString();
			task.msgType = TeamChatMessage.TeamMessageType.Audio;
			task.timeout = timeout;
			task.doneCallback = new TaskCallbacks.DoneCallback()
			{
				@Override
				public void onActionDoneEnd()
				{
					callback.onSendSuccess();
				}
			};
			task.failureCallback = new TaskCallbacks.FailureCallback()
			{
				@Override
				public void onActionFailed(String reason)
				{
					callback.onSendFailure();
				}
			};
			task.execute();
			return true;
		}

		// Stored and shown at once, as a sent text is; the history gets its sent key once the server
		// has it.
		final UserChatMessage message = UserChatMessageCache.getInstance().loadByLocalId(targetId, requestId);
		if (message == null)
		{
			// No message is found for that local id: this is reported and false is returned.
			ErrorReporter.report();
			return false;
		}
		message.targetName = targetId;
		message.content = content.toString();
		message.msgType = UserChatMessage.UserMessageType.Audio;
		message.saveFile();

		final UserChatHistory chatHistory = HistoryManager.getInstance().getChatHistory(targetId);
		// The history gets the local id now; markMessageSent records the sent state once the task
		// is done.
		chatHistory.addMessageId(message.localId);
		chatHistory.saveFile();
		NotificationCenter.getInstance().notify(chatHistory.getNewMsgNotificationKey());

		// The contact moves to the front of the recent list.
		RecentContactsCache.getInstance().updateContact(targetId);
		RecentContactsCache.getInstance().saveFile();
		NotificationCenter.getInstance().notify(RecentContactsCache.getChangedAction());

		Task task = new Task();
		task.doneCallback = new TaskCallbacks.DoneCallback()
		{
			@Override
			public void onActionDoneEnd()
			{
				chatHistory.markMessageSent(message);
				chatHistory.saveFile();
				NotificationCenter.getInstance().postNotification("StopRecordingThenSendAudio", message);
				callback.onSendSuccess();
			}
		};
		task.errorCallback = new TaskCallbacks.ErrorCallback()
		{
			@Override
			public void onError(String reason)
			{
				// The message stays stored and in the history; only this notice and the callback
				// mark the failure.
				NotificationCenter.getInstance().postNotification("StopRecordingThenSendAudioFailed", message);
				callback.onSendFailure();
			}
		};
		task.message = message;
		task.timeout = timeout;
		task.execute();
		return true;
	}

	/** A WAV file: the 44-byte RIFF header, then the samples. */
	private static byte[] toWav(byte[] samples)
	{
		// Little-endian throughout, as the RIFF format requires, and sized exactly to the header
		// plus the samples.
		ByteBuffer wav = ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own field: 36 header bytes plus the data, e.g.
		// 16000 sample bytes give 16036.
		wav.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVE".getBytes());
		// The fmt chunk: 16 bytes long, format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes a second,
		// 2-byte frames, 16 bits a sample.
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
				.putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		wav.put("data".getBytes()).putInt(samples.length).put(samples);
		return wav.array();
	}
}
