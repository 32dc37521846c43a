/*
 * Turns a FrameLayout into an abstract chat screen. It inflates its layout and finds its views by
 * resource name, then switches the input area between the soft keyboard, an emoji pager, a "plus"
 * panel and a hold-to-record button. The shared field mInputState records which of these is
 * active, and every click, touch, key and detach handler reads or rewrites it. Button clicks are
 * routed by comparing view ids with fixed positions in mIDs, so initIDs must run before initCtrls
 * and onClick. Subclasses send text, bitmaps and recordings and refresh GIFs. Photos come back
 * through onActivityResult, which the host activity must forward. Emoji picks arrive as handler
 * messages and become ImageSpans in the edit text.
 */
package app.chat.view;

import app.api.ConversationListApi;
import app.chat.adapter.MessageAdapter;
import app.common.core.EmotionManager;
import app.common.core.GifEmotionUtils;
import app.debug.ErrorReporter;
import app.common.util.EmotionMap;
import app.common.util.PhotoHelper;
import app.common.util.ResourceUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import imsdk.views.IMResizeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ChatView extends FrameLayout implements VoiceRecordDialog.Listener, View.OnClickListener {

    /**
     * Collapses the input area when the user touches the message list. It works only on an
     * instance built through the package constructor, which binds the ChatView whose fields it
     * reads and writes.
     */
    public static class TouchHelper {
        /**
         * In TEXT state it only hides the keyboard and leaves the state as TEXT. FACE hides the
         * emoji manager and then falls into the PLUS case, so both hide the footer and reset the
         * state to NOTHING. AUDIO and NOTHING leave everything unchanged.
         */
        public void handleTouchDown(View view) {
            switch (chatView.mInputState) {
                case INPUT_STATE_TEXT:
                    {
                        chatView.mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    break;
                case INPUT_STATE_FACE:
                    chatView.mEmotionManager.hide();
                case INPUT_STATE_PLUS:
                    chatView.mFooterView.setVisibility(View.GONE);
                    chatView.mInputState = INPUT_STATE_NOTHING;
                    break;
                case INPUT_STATE_NOTHING:
                case INPUT_STATE_AUDIO:
                default: {
                } break;
            }
        }

        private ChatView chatView;

        TouchHelper(ChatView chatView) {
            this.chatView = chatView;
        }

        public TouchHelper() {
        }

        /** --------------------------------------   以下代码是文件相关的工具方法  ----------------------------------------------------------------------- **/

        public static void deleteFile(String fileFullPath) {
            // An empty path is reported and ignored. Any other path is removed recursively through
            // deleteFileTree, whether it names a file or a directory.
            if (fileFullPath.length() == 0) {
                ErrorReporter.reportError();
                return;
            }
            File file = new File(fileFullPath);
            deleteFileTree(file);
        }

        /**
         * Deletes depth-first, children before their directory, because File.delete fails on a
         * directory that still has entries. Each failed delete is reported, and the rest of the
         * tree is still processed.
         */
        private static void deleteFileTree(File file) {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    deleteFileTree(f);
                }
            }
            if (!file.delete()) {
                ErrorReporter.reportError();
            }
        }

        /**
         * 删除给定的文件之父目录树
         *
         * @param fileFullPath 文件全路径
         */
        private static void deleteParentDirectory(String fileFullPath) {
            // Removes the whole directory that contains the given file, siblings included. For
            // example, "a/b/c.txt" deletes "a/b" and everything inside it.
            ErrorReporter.logDebug("fileFullPath:" + fileFullPath);
            if (fileFullPath.length() == 0) {
                ErrorReporter.reportError();
                return;
            }
            File file = new File(fileFullPath);
            String parent = file.getParent();
            deleteFileTree(new File(parent));
        }

        /**
         * Creates or overwrites the file with exactly these bytes. It returns false if the open,
         * the write or the close fails. The finally block closes the stream even after a failed
         * write, and a failed close turns an otherwise successful write into false.
         */
        public static boolean writeBytes(byte[] bytes, String fileFullPath) {
            FileOutputStream out;
            try {
                out = new FileOutputStream(fileFullPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ErrorReporter.reportError();
                ErrorReporter.logMessage(e.toString());
                return false;
            }
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                ErrorReporter.reportError();
                ErrorReporter.logMessage(e.toString());
                return false;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ErrorReporter.reportError();
                    ErrorReporter.logMessage(e.toString());
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns null when the file is missing or cannot be opened or read. Otherwise the buffer
         * is sized from available() and filled with one read call.
         */
        public static byte[] readBytes(String fileFullPath) {
            File file = new File(fileFullPath);
            if (!file.exists()) return null;

            FileInputStream in;
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }

            try {
                byte[] bytes = new byte[in.available()];
                in.read(bytes);
                in.close();
                return bytes;
            } catch (IOException e) {
                try { in.close(); } catch (IOException e2) { }
                return null;
            }
        }

        /**
         * Returns the file's bytes minus the last tailByteNum bytes. A 10-byte file with
         * tailByteNum 4 yields 6 bytes. With tailByteNum 10 or more it yields null, as do a
         * negative count and a missing file.
         */
        private static byte[] readBytesWithoutTail(String fileFullPath, int tailByteNum) {
            if (tailByteNum < 0) {
                ErrorReporter.reportError();
                return null;
            }
            File file = new File(fileFullPath);
            if (!file.exists()) return null;

            FileInputStream in;
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }

            try {
                if (in.available() <= tailByteNum) {
                    in.close();
                    return null;
                }
                byte[] bytes = new byte[in.available() - tailByteNum];
                in.read(bytes);
                in.close();
                return bytes;
            } catch (IOException e) {
                try { in.close(); } catch (IOException e2) { }
                return null;
            }
        }

        /**
         * 判断文件是否存在
         *
         * @param fileFullPath 文件全路径
         * @return true：存在，false：不存在
         */
        public static boolean fileExists(String fileFullPath) {
            // True only for an existing regular path; directories count as absent.
            File file = new File(fileFullPath);
            return file.exists() && !file.isDirectory();
        }
    }


    /**
     * Handler message code that processHandlerMessage turns into an emoji insertion; msg.obj must
     * carry the emoji key as a String.
     */
    public static final int MSG_SEND_CLASSICAL_EMOTION = 5;     // 经典表情
    public static final int MSG_SEND_EMOTION = 4;               // 表情

    /**
     * Request codes passed to PhotoHelper and matched again in onActivityResult.
     */
    protected static final int CHOOSE_PHOTO = 0;                // 选择图片
    protected static final int TAKE_PHOTO = 1;                  // 拍照的requestCode

    /**
     * Used whenever the XML attribute is missing or is not positive.
     */
    protected static final int DEFAULT_MAX_GIF_COUNT_IN_MESSAGE = 9;

    /**
     * Held weakly so the view does not keep the activity alive. Callers dereference get()
     * directly.
     */
    protected WeakReference<Activity> mActivityReference;       // 上下文对象

    /**
     * Only compared for equality; PLUS being 10 rather than 4 has no effect on any shown logic.
     */
    protected static final int INPUT_STATE_NOTHING = 0;         // 输入状态没有东西
    protected static final int INPUT_STATE_TEXT = 1;            // 输入状态键盘文本
    protected static final int INPUT_STATE_FACE = 2;            // 输入状态表情
    protected static final int INPUT_STATE_AUDIO = 3;           // 输入状态语音按钮录音
    protected static final int INPUT_STATE_PLUS = 10;           // 输入加号

    /**
     * Starts as TEXT because initCtrls gives the edit text focus.
     */
    protected int mInputState = INPUT_STATE_TEXT;               // 记录当前的输入状态

    protected boolean mTitleBarVisible = false;                 // 是否可见title，默认不可见title
    protected boolean mUserMainPhotoVisible = false;            // 是否显示头像，默认不显示头像
    /**
     * Read from XML as a pixel dimension and pushed to the adapter by its setter.
     */
    protected int mUserMainPhotoCornerRadius = 0;               // 用户主头像圆角处理或方形，方形（cornerRadius == 0）、圆角（cornerRadius >= 0）
    protected boolean mUserNameVisible = false;                 // 聊天界面，是否显示用户名

    /**
     * Handed to GifEmotionUtils when initViews creates it, and again by setMaxGifCountInMessage.
     */
    protected int mMaxGifCountInMessage = DEFAULT_MAX_GIF_COUNT_IN_MESSAGE; // 每条消息最多显示GIF表情个数。

    protected InputMethodManager mInputMethodManager;
    protected MessageAdapter mAdapter;

    // 布局参数
    protected int mKeyboardHeight = 0;        // 键盘的高度
    /**
     * onMeasure compares the next height spec with this one to spot the window shrinking.
     */
    protected int mLastHeightMeasureSpec = 0;   // 上次onMeasure时的heightMeasureSpec
    /**
     * Mirrors the list's scroll state; 0 equals AbsListView.SCROLL_STATE_IDLE.
     */
    protected int mScrollState = 0;             // 停止滚动状态
    /**
     * Written by onScroll and consumed when scrolling turns idle, to refresh GIFs in that range.
     */
    protected int mFirstVisibleItem;            // 可视范围第一个Item索引
    protected int mLastVisibleItem;             // 可视范围最后一个Item索引
    /**
     * Stored by setResult and handed to Activity.setResult only when the back button is clicked.
     */
    protected int mResultCode;                  // 结果码，setResult结果码
    protected Intent mData;                     // 数据，setResult(int, Intent)中intent
    /**
     * Kept in this field between launching the camera and the TAKE_PHOTO result, which decodes
     * from it.
     */
    protected Uri mImageUri;              // 拍照产生的图片uri

    //-----------------------------------------------------------------------------------
    // Views
    //-----------------------------------------------------------------------------------
    protected IMResizeLayout mResizeLayout; // 重写layout，用于监听高度改变事件，确定软键盘高度
    protected ImageButton mBackBtn;         // title 左上角的返回按钮
    protected TextView mTitleTextView;      // 中间的标题
    protected Button mTitleRightBtn;        // 最右边的按钮
    protected ListView mListView;           // 消息列表
    protected ImageButton mFaceBtn;         // 表情按钮
    protected ImageButton mPlusBtn;         // 加号按钮
    protected EditText mContentEditText;    // 输入框
    protected ImageButton mSendOrAudioSwitchBtn; // 发送/声音切换 按钮
    protected Button mRecordBtn;            // 语音按钮
    /**
     * Its height is set to the measured keyboard height, so the panels occupy the keyboard's
     * space.
     */
    protected View mFooterView;             // 加号/表情 容器
    protected ViewPager mFacesViewPager;    // 表情 Pager容器
    protected View mFacesViewPagerIndexPanel;// 表情选择索引
    protected View mPlusContentView;        // 更多 容器
    protected ImageButton mChoosePhotoBtn;  // 选择相册 按钮
    protected ImageButton mTakePhotoBtn;    // 拍照 按钮
    protected VoiceRecordDialog mVoiceRecordDialog;// 录音弹出框
    //-----------------------------------------------------------------------------------
    // View IDs
    //-----------------------------------------------------------------------------------
    protected ArrayList<Integer> mIDs;
    protected EmotionManager mEmotionManager;
    protected GifEmotionUtils mGifEmotionUtils; // gif表情管理工具类
    /**
     * Bound to this view so its touch-down handling can change this instance's input state.
     */
    protected TouchHelper mOnChatViewTouchListener = new TouchHelper(this);//控件的触摸监听器

    /**
     * Delegates with defStyle 0, so attribute reading and setup follow the three-argument path.
     */
    public ChatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Rejects any non-Activity context, because the view later sets results on the activity,
     * finishes it, changes its window's soft-input mode and uses it for resource lookups.
     */
    public ChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!(context instanceof Activity)) {
            throw new RuntimeException("context 上下文对象必须为 Activity 类型， 比如： MainActivity.this");
        }

        // 保存上下文对象
        this.mActivityReference = new WeakReference<>(((Activity) context));

        // 读取xml配置信息
        TypedArray a = null;
        try {
            // The styleable array is looked up by name through ResourceUtil rather than through a
            // generated R field, and so is each attribute index below.
            a = context.obtainStyledAttributes(attrs, ResourceUtil.getStyleableIds( mActivityReference.get(), "styleable", "IMChatView"));
            //-----------------------------------------------------------------------------------
            // 每条消息，最多可显示表情数量，默认 9 个表情
            //-----------------------------------------------------------------------------------
            {
                // An absent attribute, or a value of zero or below, both fall back to 9.
                int resId = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_max_gif_count_in_message");
                if (a.hasValue(resId)) {
                    mMaxGifCountInMessage = a.getInteger(resId, DEFAULT_MAX_GIF_COUNT_IN_MESSAGE);
                    if (mMaxGifCountInMessage <= 0) {
                        mMaxGifCountInMessage = DEFAULT_MAX_GIF_COUNT_IN_MESSAGE;
                    }
                } else {
                    mMaxGifCountInMessage = DEFAULT_MAX_GIF_COUNT_IN_MESSAGE;
                }
            }
            //-----------------------------------------------------------------------------------
            // 是否显示标题栏
            //-----------------------------------------------------------------------------------
            {
                int resId = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_title_bar_visible");
                if (a.hasValue(resId)) {
                    // Title bar visibility is only stored here; initCtrls applies it after the
                    // layout is inflated.
                    mTitleBarVisible = a.getBoolean(resId, mTitleBarVisible);
                }
            }

            //-----------------------------------------------------------------------------------
            // 是否显示头像
            //-----------------------------------------------------------------------------------
            {
                int resId = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_main_photo_visible");
                if (a.hasValue(resId)) {
                    mUserMainPhotoVisible = a.getBoolean(resId, mUserMainPhotoVisible);
                }
            }

            //-----------------------------------------------------------------------------------
            // 用户头像圆角处理或方形，方形（cornerRadius == 0）、圆角（cornerRadius >= 0）
            //-----------------------------------------------------------------------------------
            {
                int resId = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_main_photo_corner_radius");
                if (a.hasValue(resId)) {
                    // getDimensionPixelSize converts the XML dimension, such as dp, into whole
                    // pixels.
                    mUserMainPhotoCornerRadius = a.getDimensionPixelSize(resId, mUserMainPhotoCornerRadius);
                }
            }

        } finally {
            // The TypedArray is recycled in finally, so it is returned even if an attribute lookup
            // throws.
            if (a != null) a.recycle();
        }

        // 初始化方法
        initViews(context);

        // 初始化监听器
        addListeners();
    }

    /**
     * 必须使用带参构造函数创建
     */
    public ChatView(Activity context) {
        // The code path for views built in code reads no XML attributes, so every field keeps its
        // default. mActivityReference is set inside initViews.
        super(context);
        if (context == null) {
            ErrorReporter.reportError();
            throw new RuntimeException("context不能为null");
        }
        if (!(context instanceof Activity)) {
            ErrorReporter.reportError();
            throw new RuntimeException("context必须为Activity 如:MainActivity.this");
        }
        // 初始化方法
        initViews(context);
        // 初始化监听器
        addListeners();
    }

    //===================================================================================
    //
    //  公开方法
    //
    //===================================================================================
    /**
     * 设置title可见性，默认不显示title
     */
    public void setTitleBarVisible(boolean visible) {
        if (visible) {
            // The title bar is looked up by resource name on each call rather than cached.
            findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
        } else {
            findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.GONE);
        }
        mTitleBarVisible = visible;
    }

    /**
     * @return 返回title可见性
     */
    public boolean isTitleBarVisible() {
        return mTitleBarVisible;
    }

    /**
     * 设置用户主头像是否可见，默认不显示头像
     *
     * @param visible 是否可见
     */
    public void setUserMainPhotoVisible(boolean visible) {
        // The value is stored either way, but the adapter only hears of it if one has already been
        // assigned.
        mUserMainPhotoVisible = visible;
        if (mAdapter!= null) {
            mAdapter.setShowAvatar(mUserMainPhotoVisible);
        }
    }

    /**
     * @return 获取用户主头像的可见性
     */
    public boolean isUserMainPhotoVisible() {
        return mUserMainPhotoVisible;
    }

    /**
     * 用户头像圆角处理或方形，方形（cornerRadius == 0）、圆角（cornerRadius >= 0）
     * @param radius 圆角半径
     */
    public void setUserMainPhotoCornerRadius( int radius ) {
        // Passed to the adapter only when one exists. The constructor reads it from XML in pixels.
        mUserMainPhotoCornerRadius = radius;
        if (mAdapter!= null) {
            mAdapter.setCornerRadius(mUserMainPhotoCornerRadius);
        }
    }

    /**
     * 获取用户头像圆角处理信息
     */
    public int getUserMainPhotoCornerRadius() {
        return mUserMainPhotoCornerRadius;
    }

    /**
     * 设置用户姓名的可见性，默认不显示姓名
     *
     * @param visible 是否可见
     */
    public void setUserNameVisible(boolean visible) {
        mUserNameVisible = visible;
        if (mAdapter != null) {
            // The adapter receives this flag through setShowHeader.
            mAdapter.setShowHeader(mUserNameVisible);
        }
    }

    /**
     * @return 获取用户姓名的可见性
     */
    public boolean isUserNameVisible() {
        return mUserNameVisible;
    }

    /**
     * 设置每条消息可显示gif表情的最大个数，默认为9个
     * @param  maxGifCountInMessage 最大个数
     */
    public void setMaxGifCountInMessage(int maxGifCountInMessage) {
        // Throws on zero or negative values, while the XML path silently falls back to 9. The new
        // limit also reaches the already-built GifEmotionUtils.
        if (maxGifCountInMessage <= 0) {
            throw new RuntimeException("setMaxGifCountInMessage()方法，参数必须大于 0 !");
        }
        if (mGifEmotionUtils != null) {
            mGifEmotionUtils.setMaxGifCount(maxGifCountInMessage);
        }
        mMaxGifCountInMessage = maxGifCountInMessage;
    }

    /**
     * @return 获取每条消息可显示gif表情的最大个数，默认为9个
     */
    public int getMaxGifCountInMessage() {
        return mMaxGifCountInMessage;
    }

    // 初始化ID
    protected void initIDs() {
        // The order of adds fixes each id's position, and onClick and initCtrls read positions 24
        // to 31 by number. Inserting or reordering entries shifts those lookups onto the wrong
        // views.
        mIDs = new ArrayList<Integer>();
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "layout", "im_chatview_item_chatting")); // index 0
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_system"));  // index 1
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_system_content"));// index 2
        // Left
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left_userhead"));     // index 3
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left_addon"));        // index 4
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left_username"));     // index 5
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left_content"));      // index 6
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_left_image_root"));         // index 7
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_left_image_progress"));     // index 8
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_left_image_mask"));         // index 9
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_left_image"));              // index 10
        // Right
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_userhead"));     // index 11
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_addon"));        // index 12
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_username"));     // index 13
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_content"));      // index 14
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_right_image_root"));         // index 15
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_right_image_progress"));     // index 16
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_right_image_mask"));         // index 17
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_right_image"));              // index 18
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_progress"));    // index 19

        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left"));   // index 20
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right"));  // index 21

        // Positions 22 and 23 hold 0, so the button ids that follow land at 24 to 31. Those are:
        // send/audio switch, back, plus, face, choose photo, take photo, title-right button, then
        // the root layout.
        mIDs.add(0);  // index 22
        mIDs.add(0); // index 23
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_sendoraudioswtich"));
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_back"));
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_plus"));
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_face"));
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_choosephoto"));
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_takephoto"));
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebarright"));
        mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_root"));
    }


    /**
     * 初始化所有的控件
     */
    protected void initCtrls() {
        // title
        if (mTitleBarVisible) {
            // Applies the title visibility read from XML, now that the inflated title bar exists.
            findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
        } else {
            findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.GONE);
        }
        mBackBtn = (ImageButton) findViewById(mIDs.get(25));
        mTitleTextView = (TextView) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_title"));
        mTitleRightBtn = (Button) findViewById(mIDs.get(30));

        // 消息列表
        mListView = (ListView) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_listview"));

        mFaceBtn = (ImageButton) findViewById(mIDs.get(27));
        mPlusBtn = (ImageButton) findViewById(mIDs.get(26));
        mContentEditText = (EditText) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_edittext"));
        // Focus matches the initial TEXT input state.
        mContentEditText.requestFocus();    // 自动获取焦点
        mSendOrAudioSwitchBtn = (ImageButton) findViewById(mIDs.get(24));
        mRecordBtn = (Button) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_record"));
        mFooterView = findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_footer"));
        mFacesViewPager = (ViewPager) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_facesviewpager"));
        mFacesViewPagerIndexPanel = findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_facesindexpanel"));
        mPlusContentView = findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_pluscontent"));
        mChoosePhotoBtn = (ImageButton) findViewById(mIDs.get(28));
        mTakePhotoBtn = (ImageButton) findViewById(mIDs.get(29));
        // The root IMResizeLayout reports size changes. Its listener infers the soft keyboard's
        // height from the first shrink.
        mResizeLayout = (IMResizeLayout) findViewById(mIDs.get(31));
        mResizeLayout.setOnResizeListener(new IMResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // Measured only once; after the first positive value, later resizes are ignored.
                if (mKeyboardHeight > 0) {
                    return;
                }
                // A shrink from a real previous size is taken as the keyboard opening. Going from
                // oldh 1800 to h 1000 stores 800 and resizes the footer to 800. The first layout
                // has oldw and oldh at 0 and is skipped.
                int change = h - oldh;
                if (oldw != 0 && oldh != 0 && change < 0) {
                    mKeyboardHeight = (oldh - h);
                    resetFooterViewHeight();
                }
            }
        });
    }

    /**
     * Does nothing until a keyboard height is known, so the footer keeps its layout height.
     * Afterwards the footer matches the keyboard, and swapping keyboard for panel keeps the input
     * bar in place.
     */
    protected void resetFooterViewHeight() {
        if (mKeyboardHeight <= 0) return;
        ViewGroup.LayoutParams layoutParams = mFooterView.getLayoutParams();
        layoutParams.height = mKeyboardHeight;

        mFooterView.setLayoutParams(layoutParams);
    }

    /**
     * 初始化所有控件的Click监听器
     */
    protected void initListeners() {
        // Every button routes to this view's onClick. The fields must already be set by initCtrls.
        mSendOrAudioSwitchBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mPlusBtn.setOnClickListener(this);
        mFaceBtn.setOnClickListener(this);
        mChoosePhotoBtn.setOnClickListener(this);
        mTakePhotoBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
    }

    /**
     * The order matters. PhotoHelper is initialised first. The layout is inflated into this view.
     * initIDs runs before initCtrls reads positions from mIDs, and listeners are attached to the
     * views found there.
     */
    protected void initViews(Context context) {
        mActivityReference = new WeakReference<>((Activity) context);

        // 初始化 图片工具
        PhotoHelper.init(mActivityReference.get());

        // 加载layout
        LayoutInflater.from(context).inflate(ResourceUtil.getResId(context, "layout", "im_chatview"), ChatView.this);

        initIDs();

        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // 初始化界面控件
        initCtrls();

        // 初始化控件事件
        initListeners();

        // getHandler here is this class's lazy ChatHandler on the main looper. Messages the
        // emotion manager posts there are forwarded to processHandlerMessage.
        mEmotionManager = new EmotionManager(mActivityReference.get(), mFacesViewPager, mFacesViewPagerIndexPanel, getHandler());

        // Built with the count already resolved from XML or the default.
        mGifEmotionUtils = new GifEmotionUtils(mMaxGifCountInMessage);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the same measure mode, a smaller spec means a smaller height, such as the window
        // shrinking when the keyboard opens in resize mode. Both panels are then hidden, while
        // mInputState is left as it was.
        if (mLastHeightMeasureSpec > heightMeasureSpec) {
            mEmotionManager.hide();
            mFooterView.setVisibility(GONE);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mLastHeightMeasureSpec = heightMeasureSpec;
    }

    /**
     * 设置title
     *
     * @param title title
     */
    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * @return title
     */
    protected String getChatRoomTitle() {
        return mTitleTextView.getText().toString();
    }

    //===================================================================================
    //
    //  Click事件
    //
    //===================================================================================

    /** 当一个view被点击时被调用 */
    public void onClick(View view) {

        // A view id is matched against mIDs positions 24 to 29, each calling one handler.
        // Positions 30, 31, 3, 11 and 12 match but do nothing.
        int id = view.getId();
        if (id == mIDs.get(24)) {
            onSendOrSwitchAudioBtnClick(view);

        } else if (id == mIDs.get(25)) {
            onBackBtnClick(view);

        } else if (id == mIDs.get(26)) {
            onPlusBtnClick(view);

        } else if (id == mIDs.get(27)) {
            onFaceBtnClick(view);

        } else if (id == mIDs.get(28)) {
            onChoicePhotoBtnClick(view);

        } else if (id == mIDs.get(29)) {
            onTakePhotoBtnClick(view);

        } else if (id == mIDs.get(30)) {

        } else if (id == mIDs.get(31)) {

        } else if (id == mIDs.get(3)) {

        } else if (id == mIDs.get(11)) {

        } else if (id == mIDs.get(12)) {

        }
    }

    /**
     * 发送文本消息
     *
     * @param content 文本内容
     */
    protected abstract boolean onSendText(String content);

    /**
     * 发送或切换声音按钮点击时调用
     * <p>
     * 1、没文字，语音/键盘切换; 2、有文字，发送文字
     * </p>
     *
     *
     */
    protected void onSendOrSwitchAudioBtnClick(View view) {
        // With text present, the subclass sends it. Only a true result clears the box and drops
        // mBuilder, so the next emoji insert rebuilds its spans from the new text. With an empty
        // box, the button toggles audio mode instead.
        String content = mContentEditText.getText().toString();
        if (content.length() > 0) {
            if (onSendText(content)) {
                mContentEditText.setText("");
                mBuilder = null;
            }
        } else {
            onSwitchAudioBtnClick(view);
        }
    }

    /**
     * 返回按钮点击时调用
     */
    protected void onBackBtnClick(View view) {
        // Hides the keyboard, hands the activity the result stored by setResult, then finishes it.
        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        mActivityReference.get().setResult(mResultCode, mData);
        mActivityReference.get().finish();
    }

    /**
     * 加号按钮点击时调用
     */
    protected void onPlusBtnClick(View view) {
        // 已点击加号, 再次点击，隐藏加号
        if (INPUT_STATE_PLUS == mInputState) {
            // A second click on plus closes the footer and returns to NOTHING.
            mFooterView.setVisibility(View.GONE);
            mInputState = INPUT_STATE_NOTHING;
            return;
        }

        switch (mInputState) {
            case INPUT_STATE_NOTHING:
                mFooterView.setVisibility(View.VISIBLE);
                mFacesViewPager.setVisibility(View.GONE);
                mPlusContentView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_TEXT:
                mFooterView.setVisibility(View.VISIBLE);
                mFacesViewPager.setVisibility(View.GONE);
                mPlusContentView.setVisibility(View.VISIBLE);
                // Switching to pan mode keeps the window from resizing when the keyboard goes
                // away, so the footer, sized to the keyboard, fills the same space.
                mActivityReference.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                resetFooterViewHeight();
                mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
                break;
            case INPUT_STATE_FACE:
                // The footer is already visible in FACE state; only its content swaps from the
                // emoji pager to the plus panel.
                mEmotionManager.hide();
                mFacesViewPager.setVisibility(View.GONE);
                mPlusContentView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_AUDIO:
                // Leaving audio goes through onSwitchAudioBtnClick first, which restores the edit
                // text and sets TEXT. The state is then overwritten to PLUS below.
                onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
                mFooterView.setVisibility(View.VISIBLE);
                mFacesViewPager.setVisibility(View.GONE);
                mPlusContentView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_PLUS:
                ErrorReporter.reportError();
                break;
            default: {
                ErrorReporter.reportError();
            }
        }

        // Reached from every case, including the reported ones.
        mInputState = INPUT_STATE_PLUS;
    }

    /**
     * 表情按钮点击时调用
     */
    protected void onFaceBtnClick(View view) {
        // 已点击表情，则隐藏
        if (mInputState == INPUT_STATE_FACE) {
            // A second click on face closes the emoji pager and footer and returns to NOTHING.
            mEmotionManager.hide();
            mFooterView.setVisibility(View.GONE);
            mInputState = INPUT_STATE_NOTHING;
            return;
        }

        switch (mInputState) {
            case INPUT_STATE_NOTHING:
                mPlusContentView.setVisibility(View.GONE);
                mFacesViewPager.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_TEXT:
                mPlusContentView.setVisibility(View.GONE);
                mFacesViewPager.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                // As with the plus panel: pan mode plus a keyboard-sized footer keep the input bar
                // from jumping.
                mActivityReference.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                resetFooterViewHeight();
                mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
                break;
            case INPUT_STATE_AUDIO:
                onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
                mPlusContentView.setVisibility(View.GONE);
                mFacesViewPager.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_PLUS:
                mPlusContentView.setVisibility(View.GONE);
                mFacesViewPager.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                break;
            case INPUT_STATE_FACE:
                ErrorReporter.reportError();
                break;
            default: {
                ErrorReporter.reportError();
            }
        }

        // Showing the emotion manager happens after the branch, whatever state was left.
        mEmotionManager.show();
        mInputState = INPUT_STATE_FACE;
        // Dropped so the next mid-text emoji insert rescans the whole edit text.
        mBuilder = null;
    }

    /**
     * 选择本地相册点击时调用
     */
    protected void onChoicePhotoBtnClick(View view) {
        // The picked image comes back through onActivityResult with CHOOSE_PHOTO.
        PhotoHelper.choosePhoto(mActivityReference.get(), CHOOSE_PHOTO);
    }

    /**
     * 拍照点击时调用
     */
    protected void onTakePhotoBtnClick(View view) {
        // The camera writes to this URI, and the TAKE_PHOTO result later decodes from it.
        mImageUri = PhotoHelper.createImageUri();
        PhotoHelper.takePhoto(mActivityReference.get(), mImageUri, TAKE_PHOTO);
    }

    /**
     * 界面返回结果回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its results here. CHOOSE_PHOTO ignores resultCode and
        // only checks for null data. TAKE_PHOTO needs RESULT_OK. Exceptions from sending are
        // swallowed in both cases.
        switch (requestCode) {
            case CHOOSE_PHOTO:
                if (data == null) return;
                try {
                    sendPhotoMessage(data.getData());
                } catch (Exception e) {
                    return;
                }
                break;
            case TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try { // 拍照
                        sendPhotoMessage(mImageUri);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * 发送图片消息
     *
     * @param bm 图片bitmap
     */
    protected abstract void onSendBitmap(Bitmap bm);

    /**
     * 拍摄照片和选择相册图片发送消息
     *
     * @param uri 图片路径对象
     */
    protected void sendPhotoMessage(Uri uri) {
        // Decodes in two passes: the first reads only the dimensions, the second decodes with a
        // sample factor. If the file cannot be decoded, bm is null and onSendBitmap receives null.
        String path = PhotoHelper.getPathFromUri(mActivityReference.get(), uri);
        Bitmap bm = null;

        // 不加载图片，仅获取图片的尺寸
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated; decodeFile returns null and fills
        // outWidth and outHeight.
        bm = BitmapFactory.decodeFile(path, opts);

        HashMap<String, Object> json = new HashMap<String, Object>();
        // Sample factor from the pixel area: sampleSize = floor(sqrt(4*w*h / (512*512))). A
        // 2048x1536 photo gives 12,582,912 / 262,144 = 48, sqrt 6.93, so sampleSize = 6 and the
        // large size stored is 341x256. A 100x100 image gives 0, which is raised to 1 below.
        int sampleSize = (int) Math.sqrt((opts.outWidth * opts.outHeight << 2) / (512 * 512)); // 512 * 512 面积
        if (sampleSize == 0) sampleSize = 1;

        // 大图
        json.put("width", opts.outWidth / sampleSize);
        json.put("height", opts.outHeight / sampleSize);

        // 压缩图（小图）
        json.put("small_height", 300);
        json.put("small_width", 300);

        json.put("percent", 0);
        json.put("uri", path); // 这里内容是路径地址

        // sampleSize is already at least 1 here, so the ternary always takes sampleSize.
        opts.inSampleSize = (sampleSize == 0 ? 1 : sampleSize);
        opts.inJustDecodeBounds = false;
        // Second pass with bounds-only off, decoding the reduced bitmap that onSendBitmap
        // receives.
        bm = BitmapFactory.decodeFile(path, opts); // 默认是大图

        onSendBitmap(bm);

    }

    /**
     * 设置返回结果数据
     *
     * @param resultCode 结果码
     * @param data       数据Intent
     */
    public void setResult(int resultCode, Intent data) {
        // Only stored; the back-button click applies it to the activity.
        this.mResultCode = resultCode;
        this.mData = data;
    }

    /**
     * 声音和键盘切换按钮点击时调用
     */
    public void onSwitchAudioBtnClick(View view) {
        // Requires an ImageButton because its icon is swapped between the voice and keyboard
        // images.
        if (!(view instanceof ImageButton)) {
            ErrorReporter.reportError();
            return;
        }

        ImageButton imageButton = (ImageButton) view;
        // From AUDIO it goes back to text entry: the edit text returns, the keyboard is requested,
        // and the state becomes TEXT.
        if (mInputState == INPUT_STATE_AUDIO) {
            mRecordBtn.setVisibility(View.GONE);
            mContentEditText.setVisibility(View.VISIBLE);
            imageButton.setImageDrawable(getResources().
                    getDrawable(ResourceUtil.getResId(mActivityReference.get(), "drawable", "im_chatting_setmode_voice_btn_normal")));
            mInputMethodManager.showSoftInput(mContentEditText, 0);
            mContentEditText.requestFocus();
            mInputState = INPUT_STATE_TEXT;
            return;
        }

        // Entering audio first tears down whatever the previous state showed: the keyboard, the
        // emoji pager or the footer.
        switch (mInputState) {
            case INPUT_STATE_NOTHING:
                break;
            case INPUT_STATE_TEXT:
                mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                break;
            case INPUT_STATE_FACE:
                mEmotionManager.hide();
                mFooterView.setVisibility(View.GONE);
                break;
            case INPUT_STATE_PLUS:
                mFooterView.setVisibility(View.GONE);
                break;
            case INPUT_STATE_AUDIO:
                ErrorReporter.reportError();
                break;
            default: {
                ErrorReporter.reportError();
            }
        }
        mContentEditText.setVisibility(View.GONE);
        mRecordBtn.setVisibility(View.VISIBLE);
        imageButton.setImageDrawable(getResources().
                getDrawable(ResourceUtil.getResId(mActivityReference.get(), "drawable", "im_chatting_setmode_keyboard_btn_normal")));
        mInputState = INPUT_STATE_AUDIO;
    }

    protected Handler mHandler = null;    //主线程的handler对象
    /**
     * Overrides View.getHandler with a lazily built ChatHandler on the activity's main looper.
     * initViews calls it during construction, so it exists from then on.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            synchronized (this) {
                if (mHandler == null)
                    mHandler = new ChatHandler(this, mActivityReference.get(), mActivityReference.get().getMainLooper());
            }
        }
        return mHandler;
    }

    /**
     * Holds both the view and the activity weakly, so pending messages do not keep either alive. A
     * message arriving after either is collected is dropped.
     */
    public static final class ChatHandler extends Handler {
        private WeakReference<ChatView> chatViewRef;
        private WeakReference<Activity> activityRef;

        public ChatHandler(ChatView chatView, Activity activity, Looper looper) {
            super(looper);
            chatViewRef = new WeakReference<>(chatView);
            activityRef = new WeakReference<>(activity);
        }

        public final void handleMessage(Message msg) {

            if (activityRef.get() == null)
                return;
            if (chatViewRef.get() == null)
                return;

            chatViewRef.get().processHandlerMessage(msg);
        }
    }

    /**
     * Only MSG_SEND_CLASSICAL_EMOTION is acted on, and its obj must be the emoji key String.
     */
    public void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEND_CLASSICAL_EMOTION:
                showNormalMsg((String)msg.obj);
                break;
        }
    }


    // 输入框中带表情图片的文本
    protected SpannableStringBuilder mBuilder;
    /**
     * Built once, on first use in replace(), from the emoji keys.
     */
    protected Pattern pattern;

    /**
     * 经典表情
     *
     *
     */
    protected void showNormalMsg(String result) {

        // The caret position is read before focus is requested, and the insert or append below
        // depends on it.
        int index = mContentEditText.getSelectionStart();
        if (!mContentEditText.isFocused())
            mContentEditText.requestFocus();

        mContentEditText.setCursorVisible(true);

        // 如果是表情删除按钮被点击，则删除光标前的一个字符
        if (result.startsWith("[DEL]")) {
            // Sends a real delete-key down/up pair, so the editor removes the character before the
            // caret as if typed. mBuilder is then stale and dropped.
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
            mContentEditText.onKeyDown(KeyEvent.KEYCODE_DEL, down);
            mContentEditText.onKeyUp(KeyEvent.KEYCODE_DEL, up);

            mBuilder = null;
            return;
        }

        Editable editText = mContentEditText.getEditableText();
        // 光标不在已有文本中间时，在末尾追加表情
        if (index < 0 || index >= editText.length()) {
            // The key maps through getEmotionKeys to a bitmap key and then to a bitmap. An unknown
            // emoji leaves the text unchanged.
            Bitmap bitmap = EmotionMap.bitmaps.get(EmotionMap.getEmotionKeys().get(result));
            if (bitmap != null) {
                ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), bitmap);
                SpannableString spannableString = new SpannableString(result);
                spannableString.setSpan(imageSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Appending keeps the raw key text in the content while the ImageSpan draws the
                // picture.
                mContentEditText.append(spannableString);
                mBuilder = null;
                return;
            }

        } else {
            // First mid-text insert: the raw key is inserted, then replace() rescans the whole
            // text, spans every emoji and stores the result in mBuilder.
            if (null == mBuilder) {
                editText.insert(index, result);
                mContentEditText.setText(replace(mContentEditText.getText())); // 一开始为NULL时,首先设置mBuilder
                // The caret moves past the inserted key. Text "ab" with index 1 and a 4-character
                // key puts the caret at 5.
                mContentEditText.setSelection(index + result.length());
                return;
            } else {
                // Later inserts edit mBuilder directly and span only the new key rather than
                // rescanning. When no bitmap is found, nothing is inserted.
                Bitmap bitmap = EmotionMap.bitmaps.get(EmotionMap.getEmotionKeys().get(result));
                if (bitmap != null) {
                    ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), bitmap);
                    mBuilder.insert(index, result);
                    mBuilder.setSpan(imageSpan, index, index + result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mContentEditText.setText(mBuilder);
                    mContentEditText.setSelection(index + result.length());
                }
            }
        }
    }

    /**
     *
     * @return pattern 模式
     */
    protected Pattern buildPattern() {
        // Builds one alternation of quoted keys, skipping delete entries. Keys "[a]" and "[b]"
        // give (\Q[a]\E|\Q[b]\E). With overlapping keys, the one first in the map's iteration
        // order wins.
        StringBuilder patternString = new StringBuilder(EmotionMap.getEmotionKeys().size() * 3);
        patternString.append('(');
        for (String key : EmotionMap.getEmotionKeys().keySet()) {
            if (key.startsWith("[DEL]"))
                continue;

            patternString.append(Pattern.quote(key));
            patternString.append('|');
        }
        // The trailing '|' becomes ')'. With no usable keys, the '(' itself is replaced,
        // Pattern.compile throws, and replace() returns the text unchanged.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        return Pattern.compile(patternString.toString());
    }

    protected CharSequence replace(CharSequence text) {
        try {
            // mBuilder is replaced on every call, so it always matches the last text passed in.
            mBuilder = new SpannableStringBuilder(text);
            if(pattern == null) {
                pattern = buildPattern();
            }
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String key = matcher.group();
                key = EmotionMap.getEmotionKeys().get(key);
                Bitmap bitmap = EmotionMap.bitmaps.get(key);
                if (bitmap != null) {
                    ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), bitmap);
                    // Spans cover each key's exact match range; matches without a bitmap stay
                    // plain text.
                    mBuilder.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return mBuilder;
        } catch (Exception e) {
            // Any failure returns the input unchanged, although mBuilder has already been
            // reassigned.
            return text;
        }
    }


    /**
     * 监听器回调函数
     */
    protected void addListeners() {

        /** chatView触屏监听器 **/
        this.mListView.setOnTouchListener(new OnTouchListener() {
            // Only ACTION_DOWN collapses the input area.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //触屏交互,键盘自动隐藏或者影藏表情和加号的区域
                        mOnChatViewTouchListener.handleTouchDown(v);
                        break;
                    default:
                        break;
                }
                return false;// 用来标志我们的事件没有处理完，其中可能需要传递给其他组件继续响应
            }
        });

        /** listView滚动监听器 **/
        this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Acts only on real transitions, so repeated reports of the same state are
                // ignored.
                if (mScrollState != scrollState) {
                    // 保存最新的状态机,每次状态改变时触发
                    mScrollState = scrollState;

                    // 复位gif标志
                    mGifEmotionUtils.setScrollState(mScrollState);

                    // When scrolling stops, GIFs are refreshed for the last range recorded by
                    // onScroll.
                    if (mScrollState == SCROLL_STATE_IDLE) { // 停止滚动
                        // -------------------------------------------------------
                        // !!! 慎重修改此处代码 !!!!
                        // -------------------------------------------------------
                        updateScreenGif(mFirstVisibleItem, mLastVisibleItem);

                    } else if (mScrollState == SCROLL_STATE_TOUCH_SCROLL) { // 用户正在触发滚动
                        // 用户正在滚动，停止所有的动画展示
                        mGifEmotionUtils.stopAnimations();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFirstVisibleItem = firstVisibleItem;
                // The last visible index is inclusive: first 5 with 4 visible gives 5 to 8.
                mLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
            }
        });

        /** 录制Button触摸监听器 **/
        this.mRecordBtn.setOnTouchListener(new RecordTouchListener( this ));

        /** EditText监听器 相应点击事件**/
        this.mContentEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // In TEXT state the EditText handles the touch normally.
                if (mInputState == INPUT_STATE_TEXT) {
                    return false;
                }

                switch (mInputState) {
                    case INPUT_STATE_TEXT:
                        ErrorReporter.reportError();
                        break;
                    case INPUT_STATE_AUDIO:
                        ErrorReporter.reportError();
                        break;
                    default:
                        break;
                }

                // From any other state, resize mode and a forced keyboard return the UI to typing.
                // The event is consumed, so the EditText does not also handle this touch. The
                // footer is left as it is; onMeasure hides it if the window then shrinks.
                mActivityReference.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mInputMethodManager.showSoftInput(mContentEditText, InputMethodManager.SHOW_FORCED);
                mInputState = INPUT_STATE_TEXT;

                return true;
            }
        });

        /** EditText文本改变监听器 **/
        this.mContentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send icon when there is text, voice icon when empty, matching what
                // onSendOrSwitchAudioBtnClick does.
                if (mContentEditText.getText().length() > 0) {
                    mSendOrAudioSwitchBtn.setImageDrawable(getResources().
                            getDrawable(ResourceUtil.getResId(mActivityReference.get(), "drawable", "im_chatting_setmode_send_btn_normal")));
                } else {
                    mSendOrAudioSwitchBtn.setImageDrawable(getResources().
                            getDrawable(ResourceUtil.getResId(mActivityReference.get(), "drawable", "im_chatting_setmode_voice_btn_normal")));
                }

                // A text change outside TEXT or FACE is logged with the state and reported. The
                // icon update above has already run.
                if (mInputState != INPUT_STATE_TEXT && mInputState != INPUT_STATE_FACE) {
                    {
                        ErrorReporter.logState(mInputState);
                    }
                    ErrorReporter.reportError();
                    return;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * A position on screen returns the existing child: first 10 with 5 children covers 10 to 14,
     * so 12 maps to child 2. An off-screen position gets a new unattached view from the adapter.
     */
    protected View getViewByPosition(int position, ListView listView) {
        int firstItem = listView.getFirstVisiblePosition();
        int lastItem = firstItem + listView.getChildCount() - 1;
        if (position < firstItem || position > lastItem) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstItem;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Called on record-button press; returning false aborts before the dialog is shown.
     */
    protected abstract boolean onStartRecording();

    /**********************************************************************************************/
    /*********************************** 以下代码用于Gif表情的显示 ***********************************/
    /**********************************************************************************************/
    // 给屏幕当前消息中的每个gif设置属性
    // 从而使得Gif都可以动起来
    protected abstract void onUpdateScreenGif(int firstItem, int lastItem);

    /**
     * Entry point from the scroll listener when scrolling stops; it forwards the visible range to
     * the subclass.
     */
    protected void updateScreenGif(int firstItem, int lastItem) {
        onUpdateScreenGif(firstItem, lastItem);
    }


    @Override
    protected void onDetachedFromWindow() {
        // Releases the static PhotoHelper, the GIF utilities and ConversationListApi, then closes
        // whichever input UI is open. FACE falls into PLUS so the footer is hidden too.
        super.onDetachedFromWindow();

        // 释放图片工具
        PhotoHelper.release();

        mGifEmotionUtils.release();

        ConversationListApi.clearAll();

        switch (mInputState) {
            case INPUT_STATE_NOTHING:

                break;
            case INPUT_STATE_TEXT:
                mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
                break;
            case INPUT_STATE_FACE:
                mEmotionManager.hide();
            case INPUT_STATE_PLUS:
                mFooterView.setVisibility(View.GONE);
                break;
            case INPUT_STATE_AUDIO:
                mFooterView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onError(String errorMessage) {
        // Part of VoiceRecordDialog.Listener. The dialog exists by the time this is called, since
        // the listener is registered only right after the dialog is created.
        mVoiceRecordDialog.dismissDialog();
    }

    protected Activity getActivity() {
        return mActivityReference.get();
    }

    /**
     * Back closes an open emoji or plus panel and returns true to consume the key. In every other
     * case it returns false, so back proceeds normally.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            switch(this.mInputState) {
                case INPUT_STATE_FACE:
                    mEmotionManager.hide();
                    mFooterView.setVisibility(View.GONE);
                    mInputState = INPUT_STATE_NOTHING;
                    return true;
                case INPUT_STATE_PLUS:
                    mInputState = INPUT_STATE_NOTHING;
                    mFooterView.setVisibility(View.GONE);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
