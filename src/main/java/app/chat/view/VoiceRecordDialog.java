/*
 * Tracks one recording gesture. show() resets the cancelled flag and the hint, and the cancel
 * listener set in the constructor raises the flag, so a caller can read isCancelled() once the
 * gesture ends. The hint switches between two string resources as the finger moves.
 */
package app.chat.view;

import app.common.util.ResourceUtil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * Shown while the record button is held: a microphone and a hint saying whether releasing sends
 * or cancels. Cancelling it (the back key) marks the recording as cancelled until the next show().
 */
public class VoiceRecordDialog extends Dialog {

    /** Told of a failure the dialog runs into. */
    public interface Listener {
        void onError(String errorMessage);
    }

    private Listener mListener;
    private boolean mCancelled = false;
    private TextView mHintView;

    public VoiceRecordDialog(Context context, int theme) {
        super(context, theme);
        // The layout must contain a view with the id name im_voice_record_hint; otherwise
        // mHintView is null and both hint methods throw.
        setContentView(ResourceUtil.getResId(context, "layout", "im_voice_record_dialog"));
        mHintView = (TextView) findViewById(ResourceUtil.getResId(context, "id", "im_voice_record_hint"));
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only a cancel raises this flag; dismissDialog() leaves it as it is. Once raised,
                // it stays true until the next show().
                mCancelled = true;
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void show() {
        // The flag is reset before super.show() so that a reused dialog does not report the
        // previous recording's cancel. The dialog also always opens with the slide-to-cancel hint.
        mCancelled = false;
        showCancelHint();
        super.show();
    }

    public void dismissDialog() {
        dismiss();
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /** While the finger is on the button: sliding away cancels. */
    public void showCancelHint() {
        mHintView.setText(ResourceUtil.getResId(getContext(), "string", "im_voice_slide_to_cancel"));
    }

    /** While the finger is away from the button: releasing cancels. */
    public void showReleaseHint() {
        mHintView.setText(ResourceUtil.getResId(getContext(), "string", "im_voice_release_to_cancel"));
    }
}
