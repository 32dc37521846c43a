/*
 * Runs IMChatView, IMGroupChatView and IMEmotionTextView in a Robolectric Activity against
 * ImServer, with PeerClient as the other user. open builds the activity and sets the view as its
 * content. layout and frame drive layout passes by hand, row and text read adapter rows, and snap
 * saves screenshots. Blocking peer calls go through await so the main looper keeps running. Tests
 * wait at least 1.1 s before each send to clear the one-per-second limit, then check both the
 * screen and what the peer or server got.
 */
package imtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.IMManager;
import app.chat.team.TeamChatMessage;
import app.chat.user.UserChatMessage;
import app.storage.NotificationCenter;
import app.team.msg.TeamMsgHistoryManager;
import app.imsdk.R;
import im.history.session.HistoryManager;
import imsdk.views.IMChatView;
import imsdk.views.IMEmotionTextView;
import imsdk.views.IMGroupChatView;
import imserver.GroupModule;
import imserver.ImServer;
import imserver.PeerClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The chat screens as an app shows them in an Activity; PNGs of them go to BUILD_DIR/screens. */
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatViewTest extends ImTestBase {
	/**
	 * Set by every test, since leave tears it down after each one.
	 */
	private ActivityController<Activity> host;
	private Activity activity;

	@After
	public void leave() {
		host.pause().stop().destroy(); // detaches the view
	}

	/** Runs a blocking peer call off the main thread while the main looper keeps going. */
	private static <T> T await(Callable<T> call) throws Exception {
		// Uses a new single-thread executor per call. f.get rethrows a failure from the call,
		// wrapped in ExecutionException.
		Future<T> f = Executors.newSingleThreadExecutor().submit(call);
		waitFor(f::isDone);
		return f.get();
	}

	/** The body of the next push of that command to the peer, while the main looper runs. */
	private static JSONObject push(PeerClient p, int cmd) throws Exception {
		return await(() -> pushBody(p, cmd));
	}

	private <V extends View> V open(Function<Activity, V> view) {
		host = Robolectric.buildActivity(Activity.class).setup();
		activity = host.get();
		// The view is built with the activity as its context, then made the whole content and laid
		// out.
		V v = view.apply(activity);
		activity.setContentView(v);
		layout();
		return v;
	}

	private void layout() {
		// The 50 ms idle lets posted work run before the forced layout pass.
		idleFor(50);
		frame();
	}

	/** A layout pass as the next frame makes it, before anything queued has run. */
	private void frame() {
		View d = activity.getWindow().getDecorView();
		int w = d.getResources().getDisplayMetrics().widthPixels, h = d.getResources().getDisplayMetrics().heightPixels;
		// The decor view is measured exactly at the display's pixel size, as the window would be,
		// so lists create the child rows the tests read.
		d.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		d.layout(0, 0, w, h);
	}

	private void snap(String name) throws Exception {
		layout();
		View d = activity.getWindow().getDecorView();
		// Drawing the decor view into an ARGB_8888 bitmap captures the whole window's content.
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		Properties config = new Properties(); // names BUILD_DIR/resources.ap_
		config.load(getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
		// The screens folder sits next to the resources file named in the test config.
		File dir = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static View row(ListView list, int position) {
		// With no view to recycle, the adapter builds a fresh row, so the row reflects the adapter
		// even when it is off screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The row's text, checking it is on its side (sent = right). */
	private static String text(ListView list, int position, boolean sent) {
		View row = row(list, position);
		assertEquals(View.VISIBLE, row.findViewById(sent ? R.id.chatting_item_right : R.id.chatting_item_left).getVisibility());
		return ((TextView) row.findViewById(sent ? R.id.chatting_item_right_content : R.id.chatting_item_left_content)).getText().toString();
	}

	private static void type(View chat, String text) {
		((EditText) chat.findViewById(R.id.imchatview_edittext)).setText(text);
		// With text in the input, this button sends it. With an empty input it switches to voice,
		// which holdToRecordSendsAudioThatPlays relies on.
		chat.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
	}

	private static String title(View chat) {
		return ((TextView) chat.findViewById(R.id.imchatview_title)).getText().toString();
	}

	@Test
	public void sendTextAndReceiveReply() throws Exception {
		String peerId = newId("cvpeer"), me = newId("cvme");
		PeerClient p = peer(peerId);
		login(me, "pw");
		IMChatView chat = open(a -> new IMChatView(a, peerId));
		chat.setTitleBarVisible(true);
		assertEquals(peerId, title(chat));
		ListView list = chat.findViewById(R.id.imchatview_listview);
		idleFor(1100); // one send per second
		type(chat, "hello peer");
		// Sending clears the input and adds the row at once, before the peer has it.
		assertEquals("", ((EditText) chat.findViewById(R.id.imchatview_edittext)).getText().toString());
		assertEquals(1, list.getCount());
		assertEquals("hello peer", text(list, 0, true));
		// The blocking receive runs off the main thread through await.
		assertEquals("hello peer", await(() -> p.receiveText(8000)));
		p.sendText(me, "hi there");
		waitFor(() -> list.getCount() == 2);
		assertEquals("hi there", text(list, 1, false));
		snap("chatview");
		// the sent row's view, recycled for the received text, stays with it when the sent text's status is posted
		View recycled = row(list, 0);
		// Row 0's view is rebound to the received message at row 1. Notifying the sent message's
		// file key must leave it showing the left side, so the view no longer answers to the old
		// message.
		list.getAdapter().getView(1, recycled, list);
		NotificationCenter.getInstance().notify(((UserChatMessage) list.getAdapter().getItem(0)).getFileKey());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.chatting_item_left).getVisibility());
		// the view hears only the peer it shows, and nothing once it is discarded
		String other = newId("cvother");
		// Switching to another peer and back must leave one observer on this peer's key and none
		// on the other's.
		chat.setCustomUserID(other);
		chat.setCustomUserID(peerId);
		assertEquals(0, observers(HistoryManager.getInstance().getChatHistory(other).getNewMsgNotificationKey()));
		String key = HistoryManager.getInstance().getChatHistory(peerId).getNewMsgNotificationKey();
		assertEquals(1, observers(key));
		// Replacing the content detaches the chat view, which must drop its observer.
		activity.setContentView(new View(activity));
		assertEquals(0, observers(key));
	}

	@Test
	public void emotionFromFacePanelIsSentAsImage() throws Exception {
		login(newId("cvface"), "pw");
		IMChatView chat = open(a -> new IMChatView(a, newId("cvnobody")));
		chat.findViewById(R.id.imchatview_face).performClick();
		layout();
		ViewGroup page = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.imchatview_facesviewpager)).getChildAt(0);
		((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick();
		idleFor(50);
		EditText input = chat.findViewById(R.id.imchatview_edittext);
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		snap("facepanel");
		idleFor(1100); // one send per second
		chat.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
		TextView sent = row(chat.findViewById(R.id.imchatview_listview), 0).findViewById(R.id.chatting_item_right_content);
		// The sent row keeps the emotion as an image span rather than as its text.
		assertEquals(1, ((Spanned) sent.getText()).getSpans(0, sent.length(), ImageSpan.class).length);
	}

	private static void save(Bitmap bitmap, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void photoTakenOrChosenIsSentAndPhotoReceivedIsShown() throws Exception {
		String peerId = newId("cvphp"), me = newId("cvphme");
		PeerClient p = peer(peerId);
		login(me, "pw");
		IMChatView chat = open(a -> new IMChatView(a, peerId));
		// An 80 by 60 blue bitmap, so the received image can be matched by its width.
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		idleFor(1100); // one send per second
		chat.findViewById(R.id.imchatview_plus).performClick();
		snap("pluspanel");
		chat.findViewById(R.id.imchatview_takephoto).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The test writes the photo where the capture intent asked, as a camera app would, then
		// reports RESULT_OK with no data.
		save(bitmap, new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		chat.onActivityResult(shot.requestCode, Activity.RESULT_OK, null);
		// The peer takes the next push of command 100 and fetches the message with request 11.
		// Both photos must arrive with msgtype 3.
		assertEquals(3, p.request(11, push(p, 100)).getInt("msgtype"));

		idleFor(1100);
		chat.findViewById(R.id.imchatview_choosephoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File file = new File(app().getCacheDir(), "chosen.png");
		save(bitmap, file);
		// A chosen photo comes back as the picked file's Uri in the result data.
		chat.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		JSONObject message = p.request(11, push(p, 100));
		assertEquals(3, message.getInt("msgtype"));
		// The uploaded file is held by the server under the fileID named in the content.
		assertNotNull(server.fileData(new JSONObject(message.getString("msgcontent")).getString("fileID")));

		// the same photo comes back: the received row shows it once downloaded
		p.request(10, ImServer.json("toCustomUserId", me, "msgtype", 3, "msgcontent", message.getString("msgcontent")));
		ListView list = chat.findViewById(R.id.imchatview_listview);
		waitFor(() -> list.getCount() == 3);
		layout();
		ImageView shown = list.getChildAt(2).findViewById(R.id.content_left_image);
		// The row shows a BitmapDrawable only once the download has been decoded; width 80 ties it
		// to the sent bitmap.
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 80);
		snap("photos");
	}

	@Test
	public void holdToRecordSendsAudioThatPlays() throws Exception {
		String peerId = newId("cvvp");
		PeerClient p = peer(peerId);
		login(newId("cvvme"), "pw");
		IMChatView chat = open(a -> new IMChatView(a, peerId));
		chat.findViewById(R.id.imchatview_sendoraudioswtich).performClick(); // empty input: voice mode
		layout();
		View record = chat.findViewById(R.id.imchatview_record);
		AtomicInteger fed = microphone(new byte[16000]); // one second
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, record.getWidth() / 2, record.getHeight() / 2, 0));
		// The button is held until the microphone has fed every byte, then released to stop and
		// send.
		waitFor(() -> fed.get() == 16000);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, record.getWidth() / 2, record.getHeight() / 2, 0));
		JSONObject message = p.request(11, push(p, 100));
		assertEquals(2, message.getInt("msgtype"));
		// One second of sound gives a duration of 1 in the content.
		assertEquals(1, new JSONObject(message.getString("msgcontent")).getInt("duration"));

		// a tap plays the row, animating it until the sound ends
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ListView list = chat.findViewById(R.id.imchatview_listview);
		layout();
		list.getChildAt(0).findViewById(R.id.right_content_p).performClick();
		AnimationDrawable playing = (AnimationDrawable) list.getChildAt(0).findViewById(R.id.chatting_item_right_audio).getBackground();
		assertTrue(playing.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(playing.isRunning());
	}

	/** The newest row as the screen shows it, after a layout pass. */
	private View newest(ListView list) {
		// The layout pass runs first, so the child views match the adapter.
		layout();
		return list.getChildAt(list.getChildCount() - 1);
	}

	@Test
	public void builtFromXmlRejectsBadIdAndResendsFailedText() throws Exception {
		String me = newId("cvxml"), peerId = newId("cvxmlpeer");
		PeerClient p = peer(peerId);
		login(me, "pw");
		// Attributes as a layout XML would give them: title bar and main photo shown.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.title_bar_visible, "true")
				.addAttribute(R.attr.main_photo_visible, "true").build();
		IMChatView chat = open(a -> new IMChatView(a, attrs));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.imchatview_titlebar).getVisibility());
		try {
			// An empty custom user id is refused with a RuntimeException.
			chat.setCustomUserID("");
			fail();
		} catch (RuntimeException expected) {
		}
		chat.setCustomUserID(peerId);
		assertEquals(peerId, title(chat));
		ListView list = chat.findViewById(R.id.imchatview_listview);
		for (int i = 0; i < 12; i++) {
			p.sendText(me, "row " + i); // more rows than the screen holds
		}
		waitFor(() -> list.getCount() == 12);
		idleFor(1100);
		type(chat, "first"); // a sent row above the next one
		assertEquals("first", await(() -> p.receiveText(8000)));
		idleFor(1100);
		server.dropConnection(me);
		type(chat, "again"); // the connection is gone: the text fails
		frame(); // the screen shows the row while it is sent
		// The add-on beside the row becomes visible once the send has failed, while the user's
		// head stays shown.
		waitFor(() -> newest(list).findViewById(R.id.chatting_item_right_addon).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, newest(list).findViewById(R.id.chatting_item_right_userhead).getVisibility());
		snap("failed");
		waitFor(IMManager::isLogined); // reconnected
		idleFor(1100);
		// After reconnecting and waiting out the limit, a tap on the add-on sends the text again.
		newest(list).findViewById(R.id.chatting_item_right_addon).performClick();
		frame();
		assertEquals("again", await(() -> p.receiveText(8000)));
		// 14 rows: 12 received, plus "first" and "again". The resend reuses its row instead of
		// adding one, and once it goes through neither the add-on nor the progress shows.
		waitFor(() -> list.getAdapter().getCount() == 14 && newest(list).findViewById(R.id.chatting_item_right_addon).getVisibility() != View.VISIBLE
				&& newest(list).findViewById(R.id.chatting_item_right_progress).getVisibility() != View.VISIBLE);
		chat.findViewById(R.id.imchatview_back).performClick();
		// The back button finishes the hosting activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void groupChatSendsAndReceives() throws Exception {
		String peerId = newId("cvgpeer"), me = newId("cvgme");
		PeerClient p = peer(peerId);
		login(me, "pw");
		// The server makes a team with both users. Its id in hex is the group id the view takes.
		long team = GroupModule.of(server).createGroup("team", me, peerId);
		login(me, "pw"); // loads the groups
		IMGroupChatView chat = open(a -> new IMGroupChatView(a, Long.toHexString(team)));
		chat.setTitleBarVisible(true);
		assertEquals("team", title(chat));
		idleFor(1100);
		type(chat, "hello team");
		// The peer's next push of command 101 carries the text and the team id.
		JSONObject body = push(p, 101);
		assertEquals("hello team", body.getString("msgcontent"));
		assertEquals(team, body.getLong("toteamid"));
		ListView list = chat.findViewById(R.id.imchatview_listview);
		waitFor(() -> list.getCount() == 1);
		assertEquals("hello team", text(list, 0, true));
		p.request(61, ImServer.json("teamid", team, "msgtype", 0, "msgcontent", "hi all"));
		waitFor(() -> list.getCount() == 2);
		assertEquals("hi all", text(list, 1, false));
		snap("groupchatview");
		View recycled = row(list, 0);
		// The same recycling check as for 1:1 chat, this time using the group message's notify
		// key.
		list.getAdapter().getView(1, recycled, list);
		NotificationCenter.getInstance().notify(((TeamChatMessage) list.getAdapter().getItem(0)).getNotifyKey());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.chatting_item_left).getVisibility());
		String key = TeamMsgHistoryManager.getInstance().getChatHistory(team).getNotificationKey();
		assertEquals(1, observers(key));
		// While shown, the view listens once on the team's history key and once for group bitmaps;
		// replacing the content must remove both.
		assertEquals(1, observers("IMReceiveBitmapFromGroup"));
		activity.setContentView(new View(activity));
		assertEquals(0, observers(key) + observers("IMReceiveBitmapFromGroup"));
	}

	@Test
	public void emotionTextViewShowsImagesAnimated() {
		login(newId("cvetv"), "pw");
		host = Robolectric.buildActivity(Activity.class).setup();
		IMEmotionTextView text = new IMEmotionTextView(host.get());
		// The static form adds one image span for "[smile]"; the gif form below makes its span an
		// AnimationDrawable.
		text.setStaticEmotionText("a [smile] b");
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
		text.setGifEmotionText("a {wave} b");
		AnimationDrawable wave = (AnimationDrawable) ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class)[0].getDrawable();
		Drawable frame = wave.getCurrent();
		// 250 ms of looper time must move the animation past its first frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(frame != wave.getCurrent());
	}
}
