package app.chat.adapter;

import app.session.AudioPlayer;
import app.chat.user.UserChatMessage;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Click handler of an audio row. Tapping the playing row stops it, and tapping another row
 * switches playback to it.
 */
final class ConversationAdapter$3 implements View.OnClickListener
{
	private ConversationAdapter adapter;
	private final int position;
	private final AnimationDrawable drawable;
	private final UserChatMessage message;

	ConversationAdapter$3(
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
		if (this.position == this.adapter.playingPosition)
		{
			AudioPlayer.getInstance().stop();
			// The tracked animation is cleared only if this row's drawable was still running.
			if ((null != this.drawable) && (this.drawable.isRunning()))
			{
				this.drawable.stop();
				this.drawable.selectDrawable(0);

				this.adapter.playingAnimation = null;
			}
			this.adapter.playingPosition = -1;
			return;
		}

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

		// On completion the animation rewinds and no row is marked as playing.
		AudioPlayer.getInstance().play(this.message, new MediaPlayer.OnCompletionListener()
		{
			private final AnimationDrawable animation = ConversationAdapter$3.this.drawable;

			@Override
			public final void onCompletion(MediaPlayer mp)
			{
				this.animation.stop();
				this.animation.selectDrawable(0);

				ConversationAdapter$3.this.adapter.playingAnimation = null;

				ConversationAdapter$3.this.adapter.playingPosition = -1;
			}
		});
	}
}
