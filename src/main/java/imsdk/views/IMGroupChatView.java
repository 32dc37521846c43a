/*
 * Group chat screen built on ChatView. setGroupID validates the group id, derives the team id and
 * fetches that team's message history. It then subscribes one observer that refreshes the list and
 * scrolls to the newest row, and another that puts a received photo into its row. It also builds
 * the adapter on the first call and only repoints it on later calls. Attaching to the window
 * resubscribes the stored observers and detaching drops them, so both exist only after setGroupID
 * has found a history. Text sends are throttled to one per second; bitmaps and voice recording go
 * to IMMyselfGroup and AudioRecorder under mGroupID.
 */
package imsdk.views;

import app.debug.ErrorReporter;
import am.im.chat.send.SendThrottle;
import app.chat.adapter.ChatMessageAdapter;
import app.chat.team.TeamChatMessage;
import app.chat.view.ChatView;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.session.AudioRecorder;
import app.session.Validator;
import app.storage.ChatIdUtil;
import app.storage.NotificationCenter;
import app.team.msg.ChatMsgHistory;
import app.team.msg.TeamMsgHistoryManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.util.Observable;
import java.util.Observer;

public class IMGroupChatView extends ChatView {
	private ChatMsgHistory mTeamChatMsgHistory;
	private String mGroupID = "";
	/**
	 * Derived from mGroupID by ChatIdUtil; incoming photos are matched against it.
	 */
	private long mTeamID;
	// The observers of this view: setGroupID drops the earlier ones, leaving the window drops them.
	private Observer mNewMsgObserver;
	private Observer mBitmapObserver;
	
	/**
	 * Only this constructor sets a group; the layout constructors wait for an explicit setGroupID
	 * call.
	 */
	public IMGroupChatView(Activity activity, String groupID) {
		super(activity);
		setGroupID(groupID);
	}

	public IMGroupChatView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public IMGroupChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setGroupID(String groupID) {
		// An invalid id reports and throws before any field changes.
		if(!Validator.isValidGroupId(groupID)) {
			ErrorReporter.reportError();
			throw(new RuntimeException(Validator.getErrorMessage()));
		}
		mGroupID = groupID;
		mTeamID = ChatIdUtil.getTeamId(mGroupID);
		mTeamChatMsgHistory = TeamMsgHistoryManager.getInstance().getChatHistory(mTeamID);
		// Without a history the method stops before any observer or adapter is set up, though
		// mGroupID and mTeamID are already updated.
		if(mTeamChatMsgHistory == null) {
			ErrorReporter.reportError();
			return;
		}
		
		if(mTitleBarVisible && (mTitleTextView != null) && (mGroupID != null)) {
			IMGroupInfo info = IMSDKGroup.getGroupInfo(mGroupID);
			mTitleTextView.setText(info.getGroupName());     
		}
		
		// The previous observer is dropped before a new one is subscribed, so a group switch
		// leaves only one new-message observer registered.
		NotificationCenter.getInstance().unsubscribeAll(mNewMsgObserver);
		NotificationCenter.getInstance().subscribe(mTeamChatMsgHistory.getNotificationKey(), mNewMsgObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				ErrorReporter.logDebug("getNewMsgNotificationKey");
				if(mAdapter == null) {
					ErrorReporter.reportError();
					return;
				}
				
				mAdapter.notifyDataSetChanged();
				// Selects the last row, which holds the newest message.
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
		 
		// The adapter is built only on the first call. Later calls only repoint it to
		// the new group.
		if(mAdapter == null) {   
			mAdapter = new ChatMessageAdapter(mActivityReference.get(), mGifEmotionUtils, mIDs, mUserNameVisible, mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mOnChatViewTouchListener, mGroupID);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mAdapter.getCount() - 1);
			mAdapter.setClickListener(this);
			
			mAdapter.reset();
		}else
		{
			((ChatMessageAdapter)mAdapter).setGroupId(mGroupID);
		}
		
    	// The validation, history lookup and new-message subscription run a second time, now
    	// checking the derived id as a team id; this observer replaces the one subscribed above.
    	if(!Validator.isValidTeamId(ChatIdUtil.getTeamId(groupID))) {
    		throw(new RuntimeException(Validator.getErrorMessage()));
    	} 
    	mGroupID = groupID;
    	mTeamID = ChatIdUtil.getTeamId(groupID);
		mTeamChatMsgHistory = TeamMsgHistoryManager.getInstance().getChatHistory(mTeamID);
		if(mTeamChatMsgHistory == null) {
			ErrorReporter.reportError();
			return;
		}
		
		NotificationCenter.getInstance().unsubscribeAll(mNewMsgObserver);
		NotificationCenter.getInstance().subscribe(mTeamChatMsgHistory.getNotificationKey(), mNewMsgObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				ErrorReporter.logDebug("getNewMsgNotificationKey");
				if(mAdapter == null) {
					return;
				}
				
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
		
		NotificationCenter.getInstance().unsubscribeAll(mBitmapObserver);
		NotificationCenter.getInstance().subscribe("IMReceiveBitmapFromGroup",
				mBitmapObserver = new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						// Each failed check reports an error and drops the event.
						if (!(data instanceof TeamChatMessage)) {
							ErrorReporter.reportError();
							return;
						}
						TeamChatMessage message = (TeamChatMessage) data;
						if (message.msgType != TeamChatMessage.TeamMessageType.Photo) {
							ErrorReporter.reportError();
							return;
						}
						if (!Validator.isValidFileName(message.getFilePath())) {
							ErrorReporter.reportError();
							return;
						}
						if (message.teamId == 0) {
							ErrorReporter.reportError();
							return;
						}
						// Photos for other teams are skipped without an error report.
						if (message.teamId != mTeamID) {
							return;
						}
						// The group id is rebuilt as the hex form of the team id, for example team
						// 255 gives "ff".
						String groupId = Long.toHexString(message.teamId);
						if (!Validator.isValidGroupId(groupId)) {
							ErrorReporter.reportError();
							return;
						}
						if (message.msgId == 0) {
							ErrorReporter.reportError();
							return;
						}
						if (message.msgType != TeamChatMessage.TeamMessageType.Photo) {
							ErrorReporter.reportError();
							return;
						}
						if (!Validator.isValidUrl(message.getFilePath())) {
							ErrorReporter.reportError();
							return;
						}

						ImageEntry entry = ImageCache.getInstance().getEntry(
								message.getFilePath());

						// message keys: "R_<id>" for received, "S_<id>" for sent, else the local id
						int index;
						if (message.received) {
							index = mTeamChatMsgHistory.msgKeys.indexOf("R_" + message.msgId);
						} else if (message.msgId != 0) {
							index = mTeamChatMsgHistory.msgKeys.indexOf("S_" + message.msgId);
						} else {
							index = mTeamChatMsgHistory.msgKeys.indexOf(String.valueOf(message.localId));
						}
						if (index == -1) {
							ErrorReporter.reportError();
							return;
						}
						
						if(mAdapter != null){
							// List rows run opposite to the key order: with 10 rows, key index 2
							// is row 10 - 2 - 1 = 7.
							View view = getViewByPosition(mAdapter.getCount() - index - 1,
									mListView);
							
							if(message.msgType != null && message.msgType.equals(TeamChatMessage.TeamMessageType.Photo)){
								// On the row's view, the ids at positions 8 and 9 of mIDs are
								// hidden, and the photo view at position 10 is sized to the bitmap
								// and shows it.
								TextView progressTextView = (TextView) view.findViewById(mIDs.get(8));
								View progressMaskView = view.findViewById(mIDs.get(9));
								progressMaskView.setVisibility(View.GONE);
								progressTextView.setVisibility(View.GONE);
								ImageView photoImageView = (ImageView)view.findViewById(mIDs.get(10));
								RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams)photoImageView.getLayoutParams();
								// The view takes the bitmap's pixel size, so a 200x150 bitmap
								// gives a 200x150 view.
								imageLayoutParams.height = entry.getBitmap().getHeight();
								imageLayoutParams.width = entry.getBitmap().getWidth();
								photoImageView.setLayoutParams(imageLayoutParams);
								photoImageView.setImageBitmap(entry.getBitmap());
							}
						}
					}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reuses the observers stored by setGroupID; with no history nothing is subscribed.
		if(mTeamChatMsgHistory != null) {
			NotificationCenter.getInstance().subscribe(mTeamChatMsgHistory.getNotificationKey(), mNewMsgObserver);
			NotificationCenter.getInstance().subscribe("IMReceiveBitmapFromGroup", mBitmapObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Both subscriptions are dropped when the view leaves the window, and onAttachedToWindow
		// restores them.
		NotificationCenter.getInstance().unsubscribeAll(mNewMsgObserver);
		NotificationCenter.getInstance().unsubscribeAll(mBitmapObserver);
	}

	@Override
	protected boolean onSendText(String content) {

		// A stored time of 0 skips the throttle; otherwise, with the last send at 5000 ms and now
		// at 5600 ms, 600 < 1000 returns false and nothing is sent.
		if ((SendThrottle.getLastSendTime() != 0)
				&& (System.currentTimeMillis() - SendThrottle
						.getLastSendTime() < 1000)) {
			return false;
		}

		IMMyselfGroup.sendText(content, mGroupID, new IMMyself.OnActionListener() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(String errorCode) {
				if (errorCode != null && errorCode.equals("102")) {
					Toast.makeText(mActivityReference.get(),
							"对方还没有安装最近版本，暂不能收到消息",
							Toast.LENGTH_LONG).show();
				}
				return;
			}
		});
		// True only means the text was handed to IMMyselfGroup; the result arrives later through
		// the listener, and only error code "102" shows a toast.
		return true;
	}

	@Override
	protected void onSendBitmap(Bitmap bitmap) {

		// The bitmap, group id and the value 30 are passed on unchanged; like text sends, only
		// error code "102" is surfaced to the user.
		IMMyselfGroup.sendBitmap(bitmap, mGroupID, 30, new IMMyself.OnActionProgressListener() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onProgress(double progress) {

			}

			@Override
			public void onFailure(String errorCode) {
				if (errorCode != null && errorCode.equals("102")) {
					Toast.makeText(mActivityReference.get(),
							"对方还没有安装最近版本，暂不能收到消息",
							Toast.LENGTH_LONG).show();
				}
				return;
			}
		});
	}

	@Override
	protected void onUpdateScreenGif(int first, int last) {
		
		// Visible rows first..last are inclusive and map to history index size-1-i, so with 10
		// keys row 0 is index 9, the newest message.
		for(int i=first; i<=last; i++){
			Object obj = mTeamChatMsgHistory.getMessage(mTeamChatMsgHistory.msgKeys.size()-1-i);

			if(obj == null){
				ErrorReporter.reportError();
				// The first null or non-team message stops the whole pass, leaving later rows
				// unredrawn.
				return;
			}
			
			if(!(obj instanceof TeamChatMessage)){
				ErrorReporter.reportError();
				return;
			}
			
			TeamChatMessage message = (TeamChatMessage)obj;
			
			// Only normal messages containing both "{" and "}" are redrawn as animated emotions;
			// rows that are not currently built are skipped.
			if(message.msgType == TeamChatMessage.TeamMessageType.Normal && 
					message.content.indexOf("}") != -1 && message.content.indexOf("{") != -1){
				View view = getViewByPosition(i, mListView);
				
				if(view == null){
					continue;
				}
				
				
				TextView contentTextView = null;
				if(message.received){
					// Received and sent rows keep their text in different views, the ids at
					// positions 6 and 14 of mIDs.
					contentTextView = (TextView)view.findViewById(mIDs.get(6));
				}else{
					contentTextView = (TextView)view.findViewById(mIDs.get(14));
				}
				
				mGifEmotionUtils.setGifEmotion(contentTextView, message.content, mHandler);
			}
		}
	}

	@Override
	protected boolean onStartRecording() {
		// The recorder's result is returned as is, and the recording is tagged with the group id.
		return AudioRecorder.getInstance().startRecording(mGroupID);
	}
	
	@Override
	public void setTitleBarVisible(boolean visible) {
		super.setTitleBarVisible(visible);
		// Repeats the title update from setGroupID, so the group name shows whichever of the two
		// calls comes last.
		if(mTitleBarVisible && (mTitleTextView != null) && (mGroupID != null)){
			IMGroupInfo info = IMSDKGroup.getGroupInfo(mGroupID);
			mTitleTextView.setText(info.getGroupName());     
		}
	}
}
