/*
 * Drives press-and-hold voice recording on ChatView's record button. On press it restyles the
 * button, creates the shared dialog once, asks the view to start recording and shows the dialog.
 * On move it swaps the dialog hint depending on whether the finger lies inside a rectangle
 * captured on press. On release it restores the button, dismisses the dialog, and then either
 * cancels the recording or stops it and sends it. Touches arriving within 500 ms of a release are
 * swallowed.
 */
package app.chat.view;

import app.debug.ErrorReporter;
import app.common.util.ResourceUtil;
import app.core.AppContext;
import app.session.AudioRecorder;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import imsdk.data.IMMyself;

final class RecordTouchListener implements View.OnTouchListener{

    private float startX;
    private float startY;
    private Rect visibleRect;
    private ChatView chatView;
    /**
     * Time of the last ACTION_UP, used to swallow touches for 500 ms afterwards.
     */
    private long lastUpTime;

    RecordTouchListener( ChatView chatView ) {
        this.chatView = chatView;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so no other handler runs during the pause.
        if( (System.currentTimeMillis()-this.lastUpTime < 500L)) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {//手指按下，记录输入框的可视区域和按下位置

            // The edit text's local visible rectangle is taken as the area against which touch
            // coordinates on the button are tested.
            this.visibleRect = new Rect();
            this.chatView.mContentEditText.getLocalVisibleRect(this.visibleRect);
            this.startX = event.getX();
            this.startY = event.getY();
            this.chatView.mRecordBtn.setText(this.chatView.getActivity().getString(ResourceUtil.getResId(this.chatView.mActivityReference.get(), "string","str_voice_up")));
            this.chatView.mRecordBtn.setBackground(this.chatView.getResources().
                    getDrawable(ResourceUtil.getResId(this.chatView.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg_pressed"))); //发送语音键按下效果
            // The dialog is created only once and stored on the ChatView, which onError and later
            // presses reuse.
            if (this.chatView.mVoiceRecordDialog == null) {
                this.chatView.mVoiceRecordDialog = new VoiceRecordDialog(this.chatView.mActivityReference.get(), ResourceUtil.getResId(this.chatView.mActivityReference.get(), "style", "custom_dialog_transparent"));
                this.chatView.mVoiceRecordDialog.setListener(this.chatView);
            }

            // If the subclass cannot start recording, the failure is reported and the dialog is
            // not shown.
            if( !this.chatView.onStartRecording() ) {
                ErrorReporter.reportError();
                return false;
            }

            this.chatView.mVoiceRecordDialog.show();
            if (!this.chatView.mVoiceRecordDialog.isShowing()) {
                this.chatView.mVoiceRecordDialog.show();
            }

            //如果手指松开发送录音
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.lastUpTime = System.currentTimeMillis();
            // removeCallbacksAndMessages(null) clears every pending callback and message on the
            // application's main handler.
            AppContext.getMainHandler().removeCallbacksAndMessages(null);
            this.chatView.mRecordBtn.setText(chatView.getActivity().getString(ResourceUtil.getResId(this.chatView.mActivityReference.get(), "string","str_voice_press")));
            this.chatView.mRecordBtn.setBackground(this.chatView.getResources().
                    getDrawable( ResourceUtil.getResId(this.chatView.mActivityReference.get(), "drawable","im_chatting_send_btn_bg"))); //恢复发送语音键背景
            this.chatView.mVoiceRecordDialog.dismissDialog();

            // The recording is cancelled when there was no press rectangle, when the last position
            // lies outside it, or when the dialog reports cancellation.
            if (this.visibleRect == null || !this.visibleRect.contains((int) this.startX, (int) this.startY) || this.chatView.mVoiceRecordDialog.isCancelled()) {
                IMMyself.stopRecording(false, 0L, null);
            } else {
                // The release time is passed in whole seconds.
                long now = System.currentTimeMillis()/1000L;
                if (!AudioRecorder.getInstance().stopRecording(true, 10L, new AudioRecorder.RecordCallback() {

                    @Override
                    public final void onRecordStart() {

                    }

                    @Override
                    public final void onCancel() {
                    }

                    @Override
                    public final void onSendSuccess() {
                        // After a successful send, the list is refreshed and scrolled to its last
                        // item.
                        chatView.mAdapter.notifyDataSetChanged();
                        chatView.mListView.setSelection(chatView.mAdapter.getCount() - 1);
                    }

                    @Override
                    public final void onSendFailure() {
                    }
                }, now)) {
                    ErrorReporter.reportError();
                    return false;
                }
            }

            // Cleared so that moves without a new press return early.
            this.visibleRect = null;
            //如果手指向上滑出录音区域取消发送录音
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            this.startX = event.getX();
            this.startY = event.getY();

            // Positions are tracked even without a rectangle, but no hint changes.
            if (this.visibleRect == null) return false;
            if (this.visibleRect.contains((int) this.startX, (int) this.startY)) {
                if (this.chatView.mVoiceRecordDialog != null) {
                    this.chatView.mVoiceRecordDialog.showCancelHint();
                }

            } else {
                if (this.chatView.mVoiceRecordDialog != null) {
                    this.chatView.mVoiceRecordDialog.showReleaseHint();
                }

            }

        }
        // Returning false leaves the button's own default touch handling in place.
        return false;
    }
}
