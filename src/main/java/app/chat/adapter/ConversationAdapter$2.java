package app.chat.adapter;

import app.debug.ErrorReporter;
import app.chat.user.UserChatMessage;
import im.history.session.HistoryManager;
import im.history.session.UserChatHistory;

import android.view.View;
import android.widget.Toast;

import imsdk.data.IMMyself;

/**
 * Click handler of the resend button. It removes the failed message from the history, then sends
 * its text again.
 */
final class ConversationAdapter$2 implements View.OnClickListener
{
	private ConversationAdapter adapter;
	private final UserChatMessage message;

	ConversationAdapter$2(ConversationAdapter adapter, UserChatMessage message)
	{
		this.adapter = adapter;
		this.message = message;
	}

	@Override
	public final void onClick(View v)
	{
		// Only text messages are handled. Other types do nothing.
		if (message.msgType != UserChatMessage.UserMessageType.Normal)
		{
			return;
		}

		UserChatHistory history = HistoryManager.getInstance().getChatHistory(this.adapter.conversationId);
		if (this.message.localId != 0L)
		{
			// Searches newest to oldest for the key equal to the decimal localId, skipping keys
			// that start with R_ or S_. A non-string key stops the search.
			for (int i = history.messageKeys.size() - 1; i >= 0; --i)
			{
				Object o = history.messageKeys.get(i);
				if (!(o instanceof String))
				{
					ErrorReporter.report();
					break;
				}

				String key = (String) o;
				if (key.startsWith("R_"))
				{
					continue;
				}

				if (key.startsWith("S_"))
				{
					continue;
				}

				if (key.equals("" + this.message.localId))
				{
					history.messageKeys.remove(i);
					break;
				}
			}
		}
		else
		{
			// With localId 0 nothing is removed, but the history is still saved and the file
			// removed.
			ErrorReporter.report();
		}
		history.saveFile();
		this.message.removeFile();

		this.adapter.notifyDataSetChanged();
		if (this.message.msgType == UserChatMessage.UserMessageType.Normal)
		{
			IMMyself.sendText(this.message.content, this.message.targetName, 10, new IMMyself.OnActionListener()
			{
				@Override
				public void onSuccess()
				{
				}

				@Override
				public void onFailure(String reason)
				{
					// Only failure reason "102" is shown to the user. Other reasons are ignored.
					if (reason.equals("102"))
					{
						Toast.makeText(
							ConversationAdapter$2.this.adapter.context,
							"对方还没有安装最近版本，暂不能收到消息",
							Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
