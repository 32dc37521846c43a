/*
 * Feeds a chat list from the team message history for one group, showing the newest message at
 * position 0. getView inflates or reuses a row and tags it with its message. For outgoing messages
 * it also subscribes to that message's notify key so a status change rebinds the row. bindItem
 * then shows the system line, the left half for received messages or the right half for sent ones,
 * and bindContent fills that half by message type: photo from the image cache, text with gif
 * emotions, or audio with a play toggle. Audio playback state lives in playingPosition and
 * playingAnimation, shared by every row's click handler.
 */
package app.chat.adapter;

import app.storage.ChatIdUtil;
import app.storage.NotificationCenter;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.common.core.GifEmotionUtils;
import app.debug.ErrorReporter;
import app.im.common.util.DebugLog;
import app.common.util.ResourceUtil;
import app.im.common.util.ViewFinder;
import app.session.AudioPlayer;
import app.team.msg.ChatMsgHistory;
import app.team.msg.TeamMsgHistoryManager;
import app.chat.team.TeamChatMessage;
import app.chat.view.ChatView.TouchHelper;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class ChatMessageAdapter extends MessageAdapter
{
	
	/**
	 * setGroupId runs last, so messageList is already loaded once construction finishes and
	 * getCount or getView can be called.
	 */
	public ChatMessageAdapter(Context context,
	        GifEmotionUtils gifEmotionUtils,
	        ArrayList<Integer> viewIds,
	        boolean showHeader,
	        boolean showAvatar,
	        int cornerRadius,
	        TouchHelper touchHelper,
	        String groupId)
	{
		super(context, gifEmotionUtils, viewIds, showHeader, showAvatar, cornerRadius, touchHelper);
		setGroupId(groupId);
	}
	

	
	/**
	 * Every other method reads messageList, so this must run before the adapter is used; the
	 * constructor calls it for that reason.
	 */
	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
		
		// Changing the group also changes teamId and replaces messageList with the history for
		// that id.
		teamId = ChatIdUtil.getTeamId(this.groupId);

		this.messageList = TeamMsgHistoryManager.getInstance().getChatHistory(teamId);
	}
	
	/**
	 * Position is counted from the end of msgKeys: with 5 keys, position 0 reads index 4 and
	 * position 4 reads index 0.
	 */
	public Object getItem(int position)
	{
		// newest message first
		return messageList.getMessage((messageList.msgKeys.size()-1-position));
	}

	/**
	 * The id is just the position, so a newly added message shifts the id of every row already
	 * shown.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getCount()
	{
		return messageList.msgKeys.size();
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup)
	{
		// viewIds index 0 is the row layout; the other indices name sub-views that bindItem and
		// bindContent look up inside it.
		if (null == convertView)
		{
			convertView = inflater.inflate(viewIds.get(0), null);
		}

		// If inflation gave no view, the error is reported and null is returned instead of
		// binding.
		if (null == convertView)
		{
			ErrorReporter.report();
			return null;
		}


		
		// Same reversed index as getItem, so position 0 is the newest message.
		final TeamChatMessage message = messageList.getMessage((messageList.msgKeys.size()-1-position));
		// The row remembers the message it shows, so a recycled row is not rebound with an old one.
		convertView.setTag(message);
		// Received messages get no subscription; only outgoing ones, whose fileStatus can still
		// change, are watched.
		if(!message.received){
			
			//不重复
			final View itemView=convertView;
			
			// Clearing the channel before subscribing keeps repeated getView calls for the same
			// message from stacking observers on its key.
			NotificationCenter.getInstance().removeChannel(message.getNotifyKey());
			// A status notification for an outgoing message rebinds the view that was captured
			// when this row was built, at the same position, while it still shows this message.
			NotificationCenter.getInstance().subscribe(message.getNotifyKey(), new Observer() {
				
				@Override
				public void update(Observable o, Object arg) {
					// The tag is compared by identity: once the row is recycled for another
					// message the tag differs and the update is ignored. The position used is the
					// one captured when this observer was created.
					if(itemView.getTag()==message)
						bindItem(position,itemView,message);
				}
			});
			
		}
		
		bindItem(position,convertView,message);
		
		
		
		return convertView;
	}


	/**
	 * Looks up every sub-view by its viewIds index, resets the shared parts, then binds one side.
	 * A System message hides both halves and returns before time and avatar are touched.
	 */
	private void bindItem(final int position,View convertView,final TeamChatMessage message)
	{
		final TextView chatSystem= (TextView) ViewFinder.findView(convertView, viewIds.get(2));
		final TextView leftHeader = (TextView) ViewFinder.findView(convertView, viewIds.get(1));
		final ImageView leftAvatar = (ImageView) ViewFinder.findView(convertView, viewIds.get(3));
		final ImageView leftSendView = (ImageView) ViewFinder.findView(convertView, viewIds.get(4));			
		final TextView leftTime = (TextView) ViewFinder.findView(convertView, viewIds.get(5));
		final TextView leftContent = (TextView) ViewFinder.findView(convertView, viewIds.get(6));
		final View leftContentSendLayout = ViewFinder.findView(convertView, viewIds.get(7));
		final TextView reSendProgressText = (TextView) ViewFinder.findView(convertView, viewIds.get(8));
		final View reSendProgressBar = ViewFinder.findView(convertView, viewIds.get(9));
		final ImageView leftImage = (ImageView) ViewFinder.findView(convertView, viewIds.get(10));
		final ImageView rightAvatar = (ImageView) ViewFinder.findView(convertView, viewIds.get(11));
		final ImageView rightSendView = (ImageView) ViewFinder.findView(convertView, viewIds.get(12));			
		final TextView rightTime = (TextView) ViewFinder.findView(convertView, viewIds.get(13));
		final TextView rightContent = (TextView) ViewFinder.findView(convertView, viewIds.get(14));
		final View rightContentSendLayout = ViewFinder.findView(convertView, viewIds.get(15));
		final TextView reSendProgressTextInRight = (TextView) ViewFinder.findView(convertView, viewIds.get(16));
		final View reSendProgressBarInRight = ViewFinder.findView(convertView, viewIds.get(17));
		final ImageView rightImage = (ImageView) ViewFinder.findView(convertView, viewIds.get(18));
		final View layoutLeft = ViewFinder.findView(convertView, viewIds.get(20));
		final View layoutRight = ViewFinder.findView(convertView, viewIds.get(21));
		
		// Both start hidden because a recycled row may still show them from the message it
		// displayed before.
		chatSystem.setVisibility(View.GONE);
		leftHeader.setVisibility(View.GONE);
		
		if (message.msgType == TeamChatMessage.TeamMessageType.System)
		{
			layoutLeft.setVisibility(View.GONE);
			layoutRight.setVisibility(View.GONE);
			chatSystem.setText(message.content);
			chatSystem.setVisibility(View.VISIBLE);
			return ;
		}
		
		
		
		TextView time = null;
		ImageView avatar = null;
		// fileStatus is passed on as the photo state for every message type, not only photos;
		// bindContent reads -1, 0 and 1.
		final int photoState = message.fileStatus;

		if (message.received)
		{
			layoutRight.setVisibility(View.GONE);
			layoutLeft.setVisibility(View.VISIBLE);
			time = leftTime;
			avatar = leftAvatar;    
			bindContent(position,leftContent, leftContentSendLayout, leftImage, reSendProgressText,
					reSendProgressBar, leftSendView, message, photoState, convertView);
		}
		else
		{
			layoutLeft.setVisibility(View.GONE);
			layoutRight.setVisibility(View.VISIBLE);
			time = rightTime;
			avatar = rightAvatar;
			bindContent(position,rightContent, rightContentSendLayout, rightImage, reSendProgressTextInRight,
					reSendProgressBarInRight, rightSendView, message, photoState, convertView);
		}

		// Both time views are shown or hidden together, but text is set only on the side in use.
		if (showHeader)
		{
			leftTime.setVisibility(View.VISIBLE);
			rightTime.setVisibility(View.VISIBLE);
			time.setText(message.timeText);
		}
		else
		{

			leftTime.setVisibility(View.GONE);
			rightTime.setVisibility(View.GONE);			
		}

		if (showAvatar)
		{
			avatar.setVisibility(View.VISIBLE);
			// The corner radius is applied only when the avatar view supports it.
			if ((avatar instanceof RoundedImageView))
			{
				((RoundedImageView) avatar).setCornerRadius(cornerRadius);
			}
		}
		else
		{
			avatar.setVisibility(View.GONE);
		}

	}


	/**
	 * Resets listeners, tags and visibility first, because the row may have shown another message
	 * type before. Then it applies the send status and fills content by msgType.
	 */
	private void bindContent(final int position,
	        final TextView pContentMessage,
	        final View pSendProgressLayout,
	        final ImageView pImageView,
	        final TextView pSendProgressTextView,
	        final View pSendProgressBarView,final ImageView pReSendBtn,
	        final TeamChatMessage pMessage, final int pPhotoState, final View pConvertView)
	{
		final String msg = pMessage.content;
		ImageEntry entry = null;
		
		pContentMessage.setOnTouchListener(null);
        pContentMessage.setTag(null);
        pContentMessage.setVisibility(View.GONE);
        pContentMessage.setOnClickListener(null); 
        pSendProgressLayout.setVisibility(View.GONE);                  
        pImageView.setTag(null);
		pReSendBtn.setTag(null);
		pReSendBtn.setVisibility(View.INVISIBLE);
		pReSendBtn.setOnClickListener(null);
		// viewIds index 19 is the indicator shown while an outgoing message is sending.
		final View sentView=ViewFinder.findView(pConvertView, viewIds.get(19));
		sentView.setVisibility(View.INVISIBLE);
	    DebugLog.log("=== state\uff1a (F -1 S 0 send 1)  =="+pPhotoState+"   position = "+position+" type\uff1a"+pMessage.msgType);
		
	    // The resend button carries the list position in its tag so a handler can tell which
	    // message it belongs to.
	    if(pPhotoState == -1){//失败的重发
	    		pReSendBtn.setVisibility(View.VISIBLE);
	            pReSendBtn.setTag(position);
	    		pReSendBtn.setImageResource(ResourceUtil.getResId(context,"drawable", "im_btn_style_resend"));
	    		sentView.setVisibility(View.INVISIBLE);	    		
	    		
	    }else if(pPhotoState == 1 && !pMessage.received){//当前正在发送消息
	    	sentView.setVisibility(View.VISIBLE);
	    	
	    }

		View contentLayout = null;
		View audioView = null;
		// The content layout and audio view are picked by side.
		if(pMessage.received){
			contentLayout = ViewFinder.findView(pConvertView, ResourceUtil.getResId(context,"id", "left_content_p"));
			audioView =ViewFinder.findView(pConvertView, ResourceUtil.getResId(context,"id", "chatting_item_left_audio"));
		}else{
			contentLayout =ViewFinder.findView(pConvertView, ResourceUtil.getResId(context,"id", "right_content_p"));
			audioView =ViewFinder.findView(pConvertView, ResourceUtil.getResId(context,"id", "chatting_item_right_audio"));
		}
		// Cleared here; only the Audio case sets a click listener on it again.
		contentLayout.setOnClickListener(null);
		audioView.setVisibility(View.GONE);
		switch(pMessage.msgType){
		case Photo:
			
			// The photo is looked up in the image cache by file path.
			entry = ImageCache.getInstance().getEntry(pMessage.getFilePath());
			pSendProgressLayout.setVisibility(View.VISIBLE) ;

			// Bitmap not loaded yet: localId is mapped to this position in idToPosition, the view
			// is sized to the max image size with a default drawable, and the method returns
			// before the status block below.
			if (entry.getBitmap() == null)
			{

				DebugLog.log("===", "=== null "+position);
				idToPosition.put(pMessage.localId, position);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pImageView.getLayoutParams();
				layoutParams.width = this.imageMaxWidth;
				layoutParams.height = this.imageMaxHeight;
				pImageView.setLayoutParams(layoutParams);
				pImageView.setImageResource(ResourceUtil.getResId(context,"drawable", "im_imsdk_default"));
				return;
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pImageView.getLayoutParams();
			int w = entry.getBitmap().getWidth(); 
			int h = entry.getBitmap().getHeight(); 
			//**************************自适应图片的尺寸**************************************************************
			// Example: a 400x300 bitmap with a scale of 0.5 gives 200x150. The int cast truncates
			// any fraction.
			float scale = computeScale(w,h);
			int scaledWidth = (int) (w * scale);
			int scaledHeight = (int) (h * scale);

			layoutParams.width = scaledWidth;
			layoutParams.height = scaledHeight;
			DebugLog.log("===","==="+position+" photo.mBitmap 尺寸 ： 宽= "+layoutParams.width+"  高="+layoutParams.height );

			pImageView.setLayoutParams(layoutParams);
			pImageView.setImageBitmap(entry.getBitmap());
			// Same status mapping as at the top, now also driving the photo's progress text and
			// bar: 1 shows "100%", -1 hides progress and shows resend, 0 hides progress.
			if(pPhotoState == 1){
				//当前正在发送消息
					pSendProgressTextView.setVisibility(View.VISIBLE);
					pSendProgressBarView.setVisibility(View.VISIBLE);
					pSendProgressTextView.setText("100%");
			}else if(pPhotoState == -1){//失败的重发
					pSendProgressTextView.setVisibility(View.GONE) ;
					pSendProgressBarView.setVisibility(View.GONE);
					pReSendBtn.setVisibility(View.VISIBLE);
					pReSendBtn.setTag(position);
					pReSendBtn.setImageResource(ResourceUtil.getResId(context,"drawable", "im_btn_style_resend"));
					sentView.setVisibility(View.INVISIBLE);

			}else if(pPhotoState == 0){//服务器接收完毕
					pSendProgressTextView.setVisibility(View.GONE) ;
					pSendProgressBarView.setVisibility(View.GONE);
					
			}
			
			break;
			
		// Text goes through gifEmotionUtils with the shared handler; compound drawables are
		// cleared in case the view carried them from an earlier binding.
		case Normal:
			if (msg != null)
			{
				gifEmotionUtils.setGifEmotion(pContentMessage, msg, handler);
				pContentMessage.setVisibility(View.VISIBLE);
				pContentMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				pContentMessage.setOnTouchListener(touchListener);
			}
			else
			{
				// A null content still gets an empty text so text left from a previous binding
				// does not show.
				pContentMessage.setText("");
				pContentMessage.setVisibility(View.VISIBLE);
			}
			break;
		case Audio:
			final AnimationDrawable background ;
			
			final long duration = pMessage.getDuration();
			pContentMessage.setVisibility(View.VISIBLE);
			pContentMessage.setText("");
			// The label is the duration followed by a quote mark, e.g. a duration of 12 gives 12".
			pContentMessage.setText(duration + "\"");
			
			audioView.setVisibility(View.VISIBLE);
			background =(AnimationDrawable) audioView.getBackground(); 
			
			// Only the row at playingPosition keeps its animation running on rebind; every other
			// row stops and resets to frame 0.
			if(-1 != playingPosition  && position ==playingPosition){
				background.start();
			}else{
				if(background.isRunning()) {
			        background.stop();
			        background.selectDrawable(0);
			    }
			}
			
			View.OnClickListener listener = new View.OnClickListener() {

				public void onClick(View v) {
					
					// Tapping the row that is playing stops playback, resets its animation and
					// clears playingPosition, then returns without starting playback again.
					if(position ==playingPosition){
						AudioPlayer.getInstance().stop();
						if (background != null && background.isRunning())
						{
		                   background.stop();
		                   background.selectDrawable(0);
		                   playingAnimation = null;
		                }
						playingPosition = -1;
						return ;
					}else{
						// Otherwise this row becomes the playing one: its animation starts and any
						// previous animation is stopped and replaced.
						playingPosition=position;
						
						background.start();
						
						if (playingAnimation != null && playingAnimation.isRunning())
						{
		                   playingAnimation.stop();
		                   playingAnimation.selectDrawable(0);
		                }
						
						playingAnimation = background;
						
					}
					
					
					
					

					// When playback completes, the animation is reset and playingPosition is
					// cleared so a rebind shows the row idle.
					AudioPlayer.getInstance().play(pMessage, new MediaPlayer.OnCompletionListener() {
						
						
						public void onCompletion(MediaPlayer mp) {
							background.stop();
		                    background.selectDrawable(0);
		                    playingAnimation = null;
		                    playingPosition = -1;
						}
					});
				}
			};
			// The same listener is set on the content layout and the duration text, so a tap on
			// either toggles playback.
			contentLayout.setOnClickListener(listener);
			
			pContentMessage.setOnClickListener(listener);
			break;
		// Message types other than Photo, Normal, Audio and System are reported and left with
		// their content hidden.
		default:
			ErrorReporter.report();
			break;
		}
		
	}

	/**
	 * Applies the same three-state mapping as the photo branch: 1 shows progress at "100%", -1
	 * hides progress and shows the resend button tagged with the position, 0 hides progress.
	 */
	private void updateSendState(int position,TextView pSendProgressTextView,int visible,View pSendProgressBarView,ImageView pReSendBtn,int pPhotoState,View pSendVisible){
			if(pPhotoState == 1){
				//当前正在发送消息
					pSendProgressTextView.setVisibility(View.VISIBLE);
					pSendProgressBarView.setVisibility(View.VISIBLE);
					pSendProgressTextView.setText("100%");
			}else if(pPhotoState == -1){//失败的重发
					pSendProgressTextView.setVisibility(View.GONE) ;
					pSendProgressBarView.setVisibility(View.GONE);
					pReSendBtn.setVisibility(View.VISIBLE);
					pReSendBtn.setTag(position);

					pReSendBtn.setImageResource(ResourceUtil.getResId(context,"drawable", "im_btn_style_resend"));
					pSendVisible.setVisibility(View.INVISIBLE);

			}else if(pPhotoState == 0){//服务器接收完毕
					pSendProgressTextView.setVisibility(View.GONE) ;
					pSendProgressBarView.setVisibility(View.GONE);
			}
	}

	/**
	 * History for teamId; msgKeys gives the count and order, and setGroupId replaces the whole
	 * object.
	 */
	private ChatMsgHistory messageList;



	private String groupId;
	
	/**
	 * Derived from groupId by ChatIdUtil and used as the key for the chat history.
	 */
	private long teamId;

	
}
