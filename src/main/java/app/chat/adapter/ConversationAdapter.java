/*
 * Shows one conversation's stored messages in a list, reading them from the history that
 * HistoryManager holds for the conversation id. getView takes a row layout, finds the message for
 * the row and calls bindMessage. bindMessage picks the left set of views for received messages and
 * the right set for sent ones, and bindContent fills in the text, audio or photo content and the
 * failure and read markers. Sent rows also subscribe to a notification channel so they are rebound
 * when their status changes. The two click listener classes resend failed text messages and play
 * or stop audio, and they share MessageAdapter's playingPosition and playingAnimation state.
 */
package app.chat.adapter;

import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.chat.view.ChatView;
import app.common.core.GifEmotionUtils;
import app.debug.ErrorReporter;
import app.im.common.util.DebugLog;
import app.common.util.ResourceUtil;
import app.im.common.util.ViewFinder;
import app.session.AudioPlayer;
import app.session.Validator;
import app.chat.user.UserChatMessage;
import im.history.session.HistoryManager;
import im.history.session.UserChatHistory;
import app.storage.NotificationCenter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class ConversationAdapter extends MessageAdapter
{
	/**
	 * History of the current conversation. getCount, getItem and getView index its messageKeys,
	 * and it stays null when no history is found for the id.
	 */
	private UserChatHistory conversation;
	/**
	 * ResendClickListener reads this when the tap happens, so a resend after setConversationId
	 * works on the new conversation.
	 */
	String conversationId;

	public ConversationAdapter(
		Context context,
		GifEmotionUtils gifEmotionUtils,

		ArrayList viewIds,

		boolean showHeader,
		boolean showAvatar,
		int cornerRadius,
		ChatView.TouchHelper itemCallback,

		String conversationId
	)
	{
		super(context, gifEmotionUtils, viewIds, showHeader, showAvatar, cornerRadius, itemCallback);
		// An invalid id is reported and leaves both fields unset; a valid id with no stored
		// history leaves conversation null.
		if (Validator.isValid(conversationId) == false)
		{
			ErrorReporter.report();
			return;
		}

		this.conversationId = conversationId;

		this.conversation = HistoryManager.getInstance().getChatHistory(this.conversationId);
		if (this.conversation == null)
		{
			ErrorReporter.report();
			return;
		}
	}

	/**
	 * Points the adapter at another conversation. An invalid id is reported and keeps the previous
	 * id and history. A valid id without a history still replaces the id but sets conversation to
	 * null. It does not call notifyDataSetChanged, so the rows on screen stay as they are until
	 * the list is refreshed.
	 */
	public final void setConversationId(String conversationId)
	{
		if (Validator.isValid(conversationId) == false)
		{
			ErrorReporter.report();
			return;
		}

		this.conversationId = conversationId;

		this.conversation = HistoryManager.getInstance().getChatHistory(this.conversationId);
		if (this.conversation == null)
		{
			ErrorReporter.report();
			return;
		}
	}

	@Override
	public final Object getItem(int position)
	{
		// Rows run in reverse key order: with 5 keys, position 0 reads index 4 and position 4
		// reads index 0.
		return this.conversation.getMessageAt(this.conversation.messageKeys.size() - 1 - position);
	}

	@Override
	public final int getCount()
	{
		return this.conversation.messageKeys.size();
	}

	@Override
	public final View getView(final int position, View view, ViewGroup parent)
	{
		// A recycled row is reused; otherwise the layout at viewIds index 0 is inflated with no
		// parent.
		if (view == null)
		{
			view = inflater.inflate(viewIds.get(0), null);
		}

		if (view == null)
		{
			ErrorReporter.report();
			return null;
		}

		// Uses the same reversed index as getItem, so the bound message matches what getItem
		// returns for this position.
		final UserChatMessage message = this.conversation.getMessageAt(
			this.conversation.messageKeys.size() - 1 - position);

		final View itemView = view;
		// The row remembers the message it shows, so a recycled row is not rebound with an old one.
		itemView.setTag(message);
		if (message.received == false)
		{
			// Earlier observers are dropped first, so each sent message keeps one subscription: the
			// row that shows it is rebound when its status changes, while it still shows it.
			NotificationCenter.getInstance().removeChannel(message.getFileKey());
			NotificationCenter.getInstance().subscribe(
				message.getFileKey(),
				new Observer()
				{
					@Override
					public final void update(Observable observable, Object data)
					{
						if (itemView.getTag() == message)
							bindMessage(position, itemView, message);
					}
				});
		}

		bindMessage(position, view, message);
		return view;
	}

	/**
	 * 显示消息的UI处理逻辑函数
	 */
	protected final void bindMessage(int position, View view, UserChatMessage message)
	{
		// viewIds is read by fixed index: 1 is a head label, 2 the system text, 3 to 10 the
		// received-side views, 11 to 18 the sent-side views, 19 the read flag used in bindContent,
		// and 20 and 21 the two side containers.
		TextView tvLeftHead = (TextView) ViewFinder.findView(view, this.viewIds.get(1));
		TextView tvSystem = (TextView) ViewFinder.findView(view, this.viewIds.get(2));
		ImageView ivLeftAvatar = (ImageView) ViewFinder.findView(view, this.viewIds.get(3));
		ImageView ivLeftFailed = (ImageView) ViewFinder.findView(view, this.viewIds.get(4));
		TextView tvLeftTime = (TextView) ViewFinder.findView(view, this.viewIds.get(5));
		TextView tvLeftContent = (TextView) ViewFinder.findView(view, this.viewIds.get(6));
		View vLeftContentPhoto = ViewFinder.findView(view, this.viewIds.get(7));
		TextView tvLeftProgress = (TextView) ViewFinder.findView(view, this.viewIds.get(8));
		View vLeftProgress = ViewFinder.findView(view, this.viewIds.get(9));
		ImageView ivLeftPhoto = (ImageView) ViewFinder.findView(view, this.viewIds.get(10));

		ImageView ivRightAvatar = (ImageView) ViewFinder.findView(view, this.viewIds.get(11));
		ImageView ivRightFailed = (ImageView) ViewFinder.findView(view, this.viewIds.get(12));
		TextView tvRightTime = (TextView) ViewFinder.findView(view, this.viewIds.get(13));
		TextView tvRightContent = (TextView) ViewFinder.findView(view, this.viewIds.get(14));
		View vRightContentPhoto = ViewFinder.findView(view, this.viewIds.get(15));
		TextView tvRightProgress = (TextView) ViewFinder.findView(view, this.viewIds.get(16));
		View vRightProgress = ViewFinder.findView(view, this.viewIds.get(17));
		ImageView ivRightPhoto = (ImageView) ViewFinder.findView(view, this.viewIds.get(18));

		View vLeft = ViewFinder.findView(view, this.viewIds.get(20));
		View vRight = ViewFinder.findView(view, this.viewIds.get(21));

		// Reset on every bind, since a recycled row may have shown them.
		tvSystem.setVisibility(View.GONE);
		tvLeftHead.setVisibility(View.GONE);

		TextView tvContent = null;
		ImageView ivPhoto = null;
		View vContentPhoto = null;
		TextView tvProgress = null;
		View vProgress = null;
		ImageView ivFailed = null;
		ImageView ivAvatar = null;
		TextView tvTime = null;

		// System messages hide both sides and show only their content, skipping the time and
		// avatar steps.
		if (message.msgType == UserChatMessage.UserMessageType.System)
		{
			vLeft.setVisibility(View.GONE);
			vRight.setVisibility(View.GONE);

			tvSystem.setText(message.content);
			tvSystem.setVisibility(View.VISIBLE);
			return;
		}

		int fileStatus = message.fileStatus;

		// Received messages use the left side, sent ones the right.
		if (message.received)
		{
			vRight.setVisibility(View.GONE);
			vLeft.setVisibility(View.VISIBLE);
		}
		else
		{
			vLeft.setVisibility(View.GONE);
			vRight.setVisibility(View.VISIBLE);
		}

		// The chosen side's views are gathered into one set, so bindContent and the time and
		// avatar code work the same way for either direction.
		if (message.received)
		{
			tvTime = tvLeftTime;

			tvContent = tvLeftContent;
			vContentPhoto = vLeftContentPhoto;
			ivPhoto = ivLeftPhoto;

			tvProgress = tvLeftProgress;
			vProgress = vLeftProgress;

			ivAvatar = ivLeftAvatar;
			ivFailed = ivLeftFailed;

			bindContent(
				position,
				tvContent,
				vContentPhoto,
				ivPhoto,
				tvProgress,
				vProgress,
				ivFailed,
				message,
				fileStatus,
				view);
		}
		else
		{
			tvTime = tvRightTime;

			tvContent = tvRightContent;
			vContentPhoto = vRightContentPhoto;
			ivPhoto = ivRightPhoto;

			tvProgress = tvRightProgress;
			vProgress = vRightProgress;

			ivAvatar = ivRightAvatar;
			ivFailed = ivRightFailed;

			bindContent(
				position,
				tvContent,
				vContentPhoto,
				ivPhoto,
				tvProgress,
				vProgress,
				ivFailed,
				message,
				fileStatus,
				view);
		}

		// Both time labels follow showHeader, but only the chosen side's label gets the message's
		// timeText.
		if (this.showHeader)
		{
			tvLeftTime.setVisibility(View.VISIBLE);
			tvRightTime.setVisibility(View.VISIBLE);

			tvTime.setText(message.timeText);
		}
		else
		{
			tvLeftTime.setVisibility(View.GONE);
			tvRightTime.setVisibility(View.GONE);
		}

		// Only a RoundedImageView avatar takes cornerRadius; any other avatar view is simply
		// shown.
		if (this.showAvatar)
		{
			ivAvatar.setVisibility(View.VISIBLE);

			if (ivAvatar instanceof RoundedImageView)
			{
				RoundedImageView rivAvatar = (RoundedImageView) ivAvatar;
				rivAvatar.setCornerRadius(this.cornerRadius);

				return;
			}
		}
		else
		{
			ivAvatar.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills one side's content views for a non-system message. It first clears the listeners, tags
	 * and visibility left by an earlier bind of a recycled row. It then sets the resend or read
	 * marker from fileStatus, and finally fills audio, photo or text content according to msgType.
	 */
	private void bindContent(
		final int position,
		TextView tvContent,
		View vLoadBg,
		ImageView ivPhoto,
		TextView tvProgress,
		View vProgress,
		ImageView ivFailed,
		final UserChatMessage message,
		int fileStatus,
		View view)
	{
		String content = message.content;

		tvContent.setOnTouchListener(null);

		tvContent.setTag(null);
		tvContent.setVisibility(View.GONE);
		tvContent.setOnClickListener(null);

		// 左边显示正在加载时的图片
		vLoadBg.setVisibility(View.GONE);

		ivPhoto.setTag(null);

		ivFailed.setTag(null);
		ivFailed.setVisibility(View.INVISIBLE);
		ivFailed.setOnClickListener(null);

		// The read flag is looked up by the same id for both sides.
		View vReadFlag = ViewFinder.findView(view, this.viewIds.get(19));
		vReadFlag.setVisibility(View.INVISIBLE);

		if (fileStatus == -1) // 发送失败显示叹号
		{
			// The failed icon is tagged with the row position and gets a ResendClickListener for
			// this message.
			ivFailed.setVisibility(View.VISIBLE);
			ivFailed.setTag(position);
			ivFailed.setImageResource(ResourceUtil.getResId(context, "drawable", "im_btn_style_resend"));
			ivFailed.setOnClickListener(new ResendClickListener(this, message));

			vReadFlag.setVisibility(View.INVISIBLE);
		}
		else if (fileStatus == 1 && !message.received)
		{
			// Only a sent message with fileStatus 1 shows the read flag; every other state leaves
			// it hidden.
			vReadFlag.setVisibility(View.VISIBLE);
		}

		View vContentOut = null;
		View vAudioMax = null;

		// The outer content view and the audio icon are found by resource name rather than through
		// viewIds, using the left or right names to match the side.
		if (message.received)
		{
			vContentOut = ViewFinder.findView(
				view,
				ResourceUtil.getResId(context, "id", "left_content_p"));
			vAudioMax = ViewFinder.findView(
				view,
				ResourceUtil.getResId(context, "id", "chatting_item_left_audio"));
		}
		else
		{
			vContentOut = ViewFinder.findView(
				view,
				ResourceUtil.getResId(context, "id", "right_content_p"));
			vAudioMax = ViewFinder.findView(
				view,
				ResourceUtil.getResId(context, "id", "chatting_item_right_audio"));
		}

		// Cleared here so that only audio rows keep a click handler on the outer content view.
		vContentOut.setOnClickListener(null);
		vAudioMax.setVisibility(View.GONE);

		switch (message.msgType)
		{
		case Audio:
			// The duration is shown followed by a double quote, so a duration of 12 reads as 12".
			long length = message.getDuration();
			tvContent.setVisibility(View.VISIBLE);
			tvContent.setText("");
			tvContent.setText(length + "\"");
			vAudioMax.setVisibility(View.VISIBLE);

			// The audio icon's background must be an AnimationDrawable. It animates only in the
			// row whose position equals playingPosition; any other row stops it and rewinds it to
			// frame 0, because a recycled row may still be running an earlier row's animation.
			final AnimationDrawable drawable = (AnimationDrawable) vAudioMax.getBackground();
			if ((-1 != this.playingPosition) && (position == this.playingPosition))
			{
				drawable.start();
			}
			else
			{
				if (drawable.isRunning())
				{
					drawable.stop();
					drawable.selectDrawable(0);
				}
			}

			// One listener serves both the outer content view and the duration text, so a tap on
			// either one toggles playback.
			View.OnClickListener listener = new AudioClickListener(this, position, drawable, message);

			vContentOut.setOnClickListener(listener);
			tvContent.setOnClickListener(listener);
			break;
		case Photo:
			final ImageEntry entry = ImageCache.getInstance().getEntry(message.getFilePath());
			RelativeLayout.LayoutParams params;

			vLoadBg.setVisibility(View.VISIBLE);

			// While the bitmap is missing, the message id is mapped to this row's position in
			// idToPosition and a placeholder is drawn at the full image bounds. The method then
			// returns before updateProgress runs.
			if (entry.getBitmap() == null)
			{
				ConversationAdapter.this.idToPosition.put(message.msgId, position);
				params = (RelativeLayout.LayoutParams) ivPhoto.getLayoutParams();
				params.width = imageMaxWidth;
				params.height = imageMaxHeight;
				ivPhoto.setLayoutParams(params);

				ivPhoto.setImageResource(ResourceUtil.getResId(context, "drawable", "im_imsdk_default"));
				return;
			}

			params = (RelativeLayout.LayoutParams) ivPhoto.getLayoutParams();
			int width = entry.getBitmap().getWidth();
			int height = entry.getBitmap().getHeight();
			// The bitmap is shrunk to fit the bounds and never enlarged: with 200 by 200 bounds, a
			// 1000 by 500 bitmap is shown at 200 by 100.
			float scale = computeScale(width, height);
			width = (int) (width * scale);
			height = (int) (height * scale);

			params.width = width;
			params.height = height;

			DebugLog.log("=== photo.mBitmap 尺寸 ： 宽= " + params.width + "  高=" + params.height);

			ivPhoto.setLayoutParams(params);
			ivPhoto.setImageBitmap(entry.getBitmap());

			// A loaded photo always passes progress 100, so fileStatus 1 shows 100%.
			updateProgress(
				position,
				tvProgress,
				100,
				vProgress,
				ivFailed,
				fileStatus,
				vReadFlag);

			break;
		case Normal:
			// Text goes through gifEmotionUtils with the adapter's handler, and touchListener
			// passes each press to itemCallback; null content is shown as an empty string.
			if (content != null)
			{
				gifEmotionUtils.setGifEmotion(tvContent, content, handler);
				tvContent.setVisibility(View.VISIBLE);
				tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				tvContent.setOnTouchListener(this.touchListener);
			}
			else
			{
				tvContent.setText("");
				tvContent.setVisibility(View.VISIBLE);
			}
			break;
		default:
			// Any other message type is reported, and the row's content stays hidden.
			ErrorReporter.report();
			break;
		}
	}

	/**
	 * Sets the progress and failure views from fileStatus. A value of 1 shows the progress as a
	 * percentage; -1 hides the progress and shows the resend icon tagged with the position; 0
	 * hides the progress; any other value leaves the views as they are. It sets no click listener,
	 * because the resend click comes from bindContent.
	 */
	private void updateProgress(
		int position,
		TextView tvProgress,
		int progress,
		View vProgress,
		ImageView ivFailed,
		int fileStatus,
		View vReadFlag)
	{
		if (fileStatus == 1)
		{
			tvProgress.setVisibility(View.VISIBLE);
			vProgress.setVisibility(View.VISIBLE);

			tvProgress.setText(progress + "%");
		}
		else if (fileStatus == -1)
		{
			tvProgress.setVisibility(View.GONE);
			vProgress.setVisibility(View.GONE);

			ivFailed.setVisibility(View.VISIBLE);
			ivFailed.setTag(position);
			ivFailed.setImageResource(ResourceUtil.getResId(context, "drawable", "im_btn_style_resend"));

			vReadFlag.setVisibility(View.INVISIBLE);
		}
		else if (fileStatus == 0)
		{
			tvProgress.setVisibility(View.GONE);
			vProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Resends a failed text message. It removes the message's key from the conversation history,
	 * saves the history, deletes the message's file, refreshes the list and then sends the content
	 * to the message's target again.
	 */
	private static final class ResendClickListener implements View.OnClickListener
	{
		private ConversationAdapter adapter;
		private final UserChatMessage message;

		ResendClickListener(ConversationAdapter adapter, UserChatMessage message)
		{
			this.adapter = adapter;
			this.message = message;
		}

		@Override
		public final void onClick(View v)
		{
			// Only Normal messages are resent; a tap on a failed audio or photo message does
			// nothing.
			if (message.msgType != UserChatMessage.UserMessageType.Normal)
			{
				return;
			}

			// The history is looked up by the adapter's conversationId at the moment of the tap.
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
						// Only the first match found from the end is removed.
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

			// The list is refreshed before sending, so the removed entry leaves the rows at once.
			this.adapter.notifyDataSetChanged();
			if (this.message.msgType == UserChatMessage.UserMessageType.Normal)
			{
				// The content is sent to targetName as text; success needs no handling here.
				IMMyself.sendText(this.message.content, this.message.targetName, 10, new IMMyself.OnActionListener()
				{
					@Override
					public void onSuccess()
					{
					}

					@Override
					public void onFailure(String reason)
					{
						// Only the failure reason "102" shows a message to the user, as a long
						// Toast on the adapter's context; other failures pass silently.
						if (reason.equals("102"))
						{
							Toast.makeText(
								ResendClickListener.this.adapter.context,
								"对方还没有安装最近版本，暂不能收到消息",
								Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}

	/**
	 * Toggles audio playback for one row, keeping the adapter's playingPosition and
	 * playingAnimation on the row that is playing.
	 */
	private static final class AudioClickListener implements View.OnClickListener
	{
		private ConversationAdapter adapter;
		private final int position;
		private final AnimationDrawable drawable;
		private final UserChatMessage message;

		AudioClickListener(
			ConversationAdapter adapter,
			int position,
			AnimationDrawable drawable,
			UserChatMessage message)
		{
			this.adapter = adapter;
			this.position = position;
			this.drawable = drawable;
			this.message = message;
		}

		@Override
		public final void onClick(View v)
		{
			// A tap on the row that is already playing stops the player, rewinds its animation and
			// sets playingPosition back to -1, meaning nothing plays.
			if (this.position == this.adapter.playingPosition)
			{
				AudioPlayer.getInstance().stop();
				if ((null != this.drawable) && (this.drawable.isRunning()))
				{
					this.drawable.stop();
					this.drawable.selectDrawable(0);

					this.adapter.playingAnimation = null;
				}
				this.adapter.playingPosition = -1;
				return;
			}

			// Set before the animation starts, so that if bindContent rebinds this row during
			// playback it starts the animation again.
			this.adapter.playingPosition = this.position;

			this.drawable.start();

			// The previous row's animation is stopped and rewound so only one row animates; a recycled
			// row may hold that same animation, which keeps running.
			if ((null != this.adapter.playingAnimation) && (this.drawable != this.adapter.playingAnimation))
			{
				if (this.adapter.playingAnimation.isRunning())
				{
					this.adapter.playingAnimation.stop();
					this.adapter.playingAnimation.selectDrawable(0);
				}
			}

			this.adapter.playingAnimation = this.drawable;

			// When playback completes, the animation captured at tap time is rewound and both
			// playing fields are cleared, so the next bind shows no row as playing.
			AudioPlayer.getInstance().play(this.message, new MediaPlayer.OnCompletionListener()
			{
				private final AnimationDrawable animation = AudioClickListener.this.drawable;

				@Override
				public final void onCompletion(MediaPlayer mp)
				{
					this.animation.stop();
					this.animation.selectDrawable(0);

					AudioClickListener.this.adapter.playingAnimation = null;

					AudioClickListener.this.adapter.playingPosition = -1;
				}
			});
		}
	}
}
