/*
 * Chat screen for one point-to-point peer. setCustomUserID validates the peer ID, loads its
 * history, builds or retargets the ConversationAdapter, sets the title, subscribes an observer
 * that refreshes the list on the history's new-message key, and installs an IMMyself bitmap
 * listener that updates photo rows in place. The observer is resubscribed on attach and dropped on
 * detach. Text sends are gated for the customer service peer and throttled to one per second, and
 * a lazily built handler routes messages to processHandlerMessage.
 */
package imsdk.views;

import app.storage.ChatIdUtil;
import app.storage.NotificationCenter;
import app.session.ConfigStore;
import im.history.session.HistoryManager;
import im.history.session.UserChatHistory;
import app.session.AudioRecorder;
import app.session.Validator;
import app.session.ImSession;
import app.chat.user.UserChatMessage;
import app.chat.view.ChatView;
import app.chat.adapter.ConversationAdapter;
import app.chat.adapter.MessageAdapter;
import app.api.IMManager;
import app.debug.ErrorReporter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.IMMyself;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public final class IMChatView extends ChatView
{
	// 朋友的自定义用户名
	private String mCustomUserID = "";
	/**
	 * Set by setCustomUserID; onUpdateScreenGif and the bitmap callbacks map list positions to
	 * message indices through it.
	 */
	private UserChatHistory mUserChatMsgHistory;
	// Hears the current peer's history; dropped when the view leaves its window.
	private Observer mNewMsgObserver;
	
	public IMChatView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public IMChatView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public IMChatView(Activity activity, String customUserID)
	{
		super(activity);
		// An invalid ID makes this constructor throw, because setCustomUserID throws a
		// RuntimeException.
		setCustomUserID(customUserID);
	}

	/** 设置聊天对象的ID
	 * 
	 * @param customUserID ： 输入特定的朋友的自定义ID，如果是客服是 "#CustomerService"
	 * */
	public final void setCustomUserID(String customUserID)
	{
		if(!Validator.isValid(customUserID))
		{
			ErrorReporter.report();
			throw new RuntimeException(Validator.getErrorMessage());
		}
		
		mCustomUserID = customUserID;
		mUserChatMsgHistory = HistoryManager.getInstance().getChatHistory(customUserID);
		// With no history the method returns here: mCustomUserID is already updated but the
		// adapter, title, observer and bitmap listener are left as before.
		if(null == mUserChatMsgHistory)
		{
			ErrorReporter.report();
			return;
		}
		
		if(mAdapter == null)
		{
			// Only the first successful call builds the adapter and scrolls to the last row; later
			// calls just retarget the existing adapter to the new peer.
			mAdapter = new ConversationAdapter(mActivityReference.get(), mGifEmotionUtils, mIDs, mUserNameVisible,
					mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mOnChatViewTouchListener, mCustomUserID);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mAdapter.getCount() - 1);
			mAdapter.setClickListener(this);
			MessageAdapter.reset();
		} else
			((ConversationAdapter)mAdapter).setConversationId(mCustomUserID);
		
		if((true == mTitleBarVisible) && (null != mTitleTextView) && (null != mCustomUserID))
		{
			// 头部显示内容太长时，截取前19个字符到头部
			String headerContent = mCustomUserID;
			// IDs longer than 19 characters are cut: a 25-character ID shows its first 19, while a
			// 19-character ID is shown whole.
			if(mCustomUserID.length() > 19)
				headerContent = mCustomUserID.substring(0,  19);
			mTitleTextView.setText(headerContent);
		}
		
		// The previous peer's observer is dropped, then this peer's history notification key gets a
		// new one.
		NotificationCenter.getInstance().unsubscribeAll(mNewMsgObserver);
		// The observer is kept in mNewMsgObserver so the detach handler and the next
		// setCustomUserID call can unsubscribe exactly this instance.
		NotificationCenter.getInstance().subscribe(mUserChatMsgHistory.getNewMsgNotificationKey(), mNewMsgObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				ErrorReporter.log("getNewMsgNotificationKey");
				if(null == mAdapter)
				{
					ErrorReporter.report();
					return;
				}

				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
		
		// Registered on the static IMMyself, so the callbacks reach this view's adapter and the
		// current peer's history.
		IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
			@Override
			public void onReceiveBitmap(Bitmap bitmap,
					String messageId,
					String fromCustomUserID, long messageSendTime) {
				if(null == mAdapter)
					return;
				// The message ID is turned into the adapter's key and then a row position; IDs
				// without a row are ignored.
				Integer position = (Integer)mAdapter.idToPosition.get(ChatIdUtil.toKey(messageId));
				if(null == position)
					return;
				// Rows run opposite to messageKeys: with 10 keys, position 0 reads index 9 and
				// position 9 reads index 0.
				UserChatMessage messageInfo = mUserChatMsgHistory.getMessageAt(mUserChatMsgHistory.messageKeys.size() - 1 - position);
				
				View view = getViewByPosition(position, mListView);
				if(null == messageInfo.msgType)
					return;
				
				if(messageInfo.msgType.equals(UserChatMessage.UserMessageType.Photo))
				{
					// 图片接收完成后隐藏进度
					TextView progressTextView = (TextView)view.findViewById(mIDs.get(8));
					View progressMaskView = view.findViewById(mIDs.get(9));
					
					progressMaskView.setVisibility(View.GONE);
					progressTextView.setVisibility(View.GONE);
					
					ImageView photoImageView = (ImageView)view.findViewById(mIDs.get(10));
					
					// The image view is sized to the bitmap's pixel dimensions, so a 320x240
					// bitmap gives a view 320 wide and 240 high.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photoImageView.getLayoutParams();
					layoutParams.height = bitmap.getHeight();
					layoutParams.width = bitmap.getWidth();
					photoImageView.setLayoutParams(layoutParams);
					photoImageView.setImageBitmap(bitmap);
				}
			}
			
			@Override
			public void onReceiveBitmapProgress(double progress,
					String messageId,
					String fromCustomUserID, long messageSendTime) {
				// Unlike onReceiveBitmap, progress events from peers other than the current one
				// are ignored.
				if((mCustomUserID == null) || (!mCustomUserID.equals(fromCustomUserID)))
					return;
				if(null != mAdapter)
				{
					Integer position = (Integer)mAdapter.idToPosition.get(ChatIdUtil.toKey(messageId));
					if(null == position)
					{
						return;
					}
					UserChatMessage messageInfo = mUserChatMsgHistory.getMessageAt(mUserChatMsgHistory.messageKeys.size() - 1 - position);
					View view = getViewByPosition(position, mListView);
					
					
					if(null == messageInfo.msgType)
						return;
					
					if(messageInfo.msgType.equals(UserChatMessage.UserMessageType.Photo))
					{
						// 显示图片接收进度
						TextView progressTextView = (TextView)view.findViewById(mIDs.get(8));
						View progressMaskView = view.findViewById(mIDs.get(9));
						progressMaskView.setVisibility(View.VISIBLE);
						progressTextView.setVisibility(View.VISIBLE);
						// The cast truncates: progress 47.9 shows "47%".
						progressTextView.setText((int) progress + "%");
					}
				}
			}
			
			@Override
			public void onReceiveBitmapMessage(String messageId,
					String fromCustomUserID, long messageSendTime) {
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Reattaching resubscribes the same observer, but only once setCustomUserID has loaded a
		// history.
		if(null != mUserChatMsgHistory)
			NotificationCenter.getInstance().subscribe(mUserChatMsgHistory.getNewMsgNotificationKey(), mNewMsgObserver);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Unsubscribing on detach stops the notification center from calling into a view that is
		// no longer in a window.
		NotificationCenter.getInstance().unsubscribeAll(mNewMsgObserver);
	}
	
    @Override
    protected final boolean onSendText(final String text)
    {
		// The customer service peer needs the extra login info and a nonzero customerServiceFlag;
		// otherwise a toast explains why and false is returned, and the not-ready case also posts
		// a "heartbeat" notification.
		if(mCustomUserID.equals("#CustomerService"))
		{
			if(!ImSession.getInstance().isExtraInfoReadyLoggedIn())
			{
				Toast.makeText(mActivityReference.get(), "正在初始化", Toast.LENGTH_SHORT).show();
				NotificationCenter.getInstance().notify("heartbeat");
				return false;
			}
			
			if(ConfigStore.getInstance().customerServiceFlag == 0)
			{
				Toast.makeText(mActivityReference.get(), "当前app未开通客服功能", Toast.LENGTH_SHORT).show();
				return false;
			}
		}

        // A zero last-send time means no earlier send; otherwise sends within 1000 ms are refused,
        // e.g. last at 5000 and now 5600 gives 600 and returns false, while now 6100 passes.
        if((IMManager.getLastSendTextTimeMillis() != 0) && (System.currentTimeMillis() - IMManager.getLastSendTextTimeMillis()) < 1000)
        {
            return false;
        }
        
    	// Returns true once the send is handed to IMMyself with timeout argument 10; success or
    	// failure arrives later through the listener.
    	IMMyself.sendText(text, mCustomUserID, 10, new IMMyself.OnActionListener()
    	{
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(String reason) {
				// Reason "102" gets a user-facing toast; any other reason is reported and logged.
				if((null != reason) && (reason.equals("102")))
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
				else
				{
					ErrorReporter.report();
					ErrorReporter.log(reason);
				}
			}
    	});
    	
    	return true;
    }

    @Override
    protected final void onSendBitmap(final Bitmap bitmap)
    {
    	// Bitmap sends use timeout argument 30, and only reason "102" produces feedback; other
    	// failures are dropped silently.
    	IMMyself.sendBitmap(bitmap, mCustomUserID, 30, new IMMyself.OnActionProgressListener()
    	{
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(double progress) {
			}

			@Override
			public void onFailure(String reason) {
				if((reason != null) && (reason.equals("102")))
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
			}});
    }
	
	private Handler mHandler;

	@Override
	public final Handler getHandler()
	{
		// The unsynchronized check serves the common case, and the synchronized re-check keeps two
		// first callers from building two handlers.
		if (null != mHandler)
		{
			return mHandler;
		}

		synchronized (this)
		{
			if (null == mHandler)
			{
				mHandler = new IMChatViewHandler(this, mActivityReference.get(), mActivityReference.get().getMainLooper());
			}
		}
		return mHandler;
	}

	@Override
	public final void processHandlerMessage(Message msg)
	{
		// Only MSG_SEND_CLASSICAL_EMOTION is acted on, showing its String obj as a normal message;
		// every other code is ignored.
		switch (msg.what)
		{
		case MSG_SEND_CLASSICAL_EMOTION:
			{
				showNormalMsg((String) msg.obj);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected final void onUpdateScreenGif(int firstVisibleItem, int lastVisibleItem)
	{
        // Visible rows are walked inclusively; a missing message stops the whole walk rather than
        // skipping that row.
        for(int i=firstVisibleItem;i<=lastVisibleItem;i++)
        {
        	UserChatMessage message = mUserChatMsgHistory.getMessageAt(mUserChatMsgHistory.messageKeys.size() - 1 - i);
            if(message == null)
            {
            	ErrorReporter.report();
                return;
            }
            
            if(!(message instanceof UserChatMessage))
            {
            	ErrorReporter.report();
                return;
            }
            
            // Only normal text containing both braces is redrawn with GIF emotions, e.g. "hi
            // {smile}"; rows with no view are skipped.
            if(message.msgType == UserChatMessage.UserMessageType.Normal && message.content.indexOf("}") != -1 && message.content.indexOf("{") != -1)
            {
            	View view = getViewByPosition(i, mListView);
            	if(view == null)
            		continue;

            	int textId;
            	// Received and sent rows keep their text in different views, mIDs entries 6 and
            	// 14.
            	if(message.received)
                	textId = mIDs.get(6);
            	else
                	textId = mIDs.get(14);

            	TextView text = (TextView)view.findViewById(textId);
            	mGifEmotionUtils.setGifEmotion(text, message.content, mHandler);
            }
        }
	}
	
    @Override
    protected final boolean onStartRecording()
    {
        return AudioRecorder.getInstance().startRecording(mCustomUserID);
    }
    
   	/** 设置标题是否可见
   	 * @param isVisible : 是否可见，true：可见
   	 * */
   	@Override
   	public final void setTitleBarVisible(boolean isVisible)
   	{
   		super.setTitleBarVisible(isVisible);

   		// 头部显示内容太长时，截取前19个字符到头部
   		if((true == mTitleBarVisible) && (null != mTitleTextView) && (null != mCustomUserID))
   		{
   			// Same 19-character truncation as setCustomUserID, rerun because the title may only
   			// now have become visible.
   			String headerContent = mCustomUserID;
   			if(mCustomUserID.length() > 19)
   				headerContent = mCustomUserID.substring(0,  19);
   			mTitleTextView.setText(headerContent);
   		}
   	}
   	
	static class IMChatViewHandler extends Handler
	{
		/**
		 * Weak references keep queued messages from holding the view or activity in memory; a
		 * cleared one makes handleMessage drop the message.
		 */
		private final WeakReference<IMChatView> mChatViewReference;
		private final WeakReference<Activity> mActivityReference;

		public IMChatViewHandler(IMChatView chatView, Activity activity, Looper looper)
		{
			super(looper);
			this.mChatViewReference = new WeakReference<>(chatView);
			this.mActivityReference = new WeakReference<>(activity);
		}

		public void handleMessage(Message msg)
		{
			if (this.mActivityReference.get() == null)
			{
				return;
			}
			if (this.mChatViewReference.get() == null)
			{
				return;
			}
			this.mChatViewReference.get().processHandlerMessage(msg);
		}
	}
}
