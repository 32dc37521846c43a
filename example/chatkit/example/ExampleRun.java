/*
 * Drives ExampleActivity end to end inside Robolectric. It starts a local ImServer, points the
 * client at it through the chatkit.server property, and logs a second account in with PeerClient.
 * It then sends a text through the chat view's own widgets and checks that the peer gets it. The
 * peer replies, the run waits until the reply shows on screen, and the decor view is rendered into
 * a PNG. The socket work runs on other threads, so waitFor, layout and shows supply the polling
 * and view-tree search between the steps.
 */
package chatkit.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import imserver.ImServer;
import imserver.PeerClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs {@link ExampleActivity} under Robolectric against the IM server stand-in: a second account
 * plays the peer, a text goes each way, and the chat screen is saved to target/example-chat.png.
 * Not a test of the suite: run it with -Dtest=ExampleRun (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ExampleRun {
	@Test
	public void run() throws Exception {
		ImServer server = new ImServer(0);
		server.start();
		// Must be set before the activity starts. SocketManager.connect reads this property each
		// time it dials and prefers it over the configured ip.
		System.setProperty("chatkit.server", "127.0.0.1:" + server.getPort());
		PeerClient bob = new PeerClient("127.0.0.1", server.getPort());
		bob.register("bob", "bobpw");
		bob.login("bob", "bobpw");
		System.out.println("peer: bob logged in to the stand-in on port " + server.getPort());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra("userId", "alice").putExtra("password", "alicepw").putExtra("peerId", "bob");
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
		// The login reply reaches the activity only through work posted to the main looper, so
		// waitFor has to idle the looper until the view exists.
		waitFor(() -> activity.chatView != null);

		String hello = "hello from alice";
		View root = activity.getWindow().getDecorView();
		((EditText) root.findViewById(id(activity, "imchatview_edittext"))).setText(hello);
		// The widgets are looked up by resource name. getIdentifier gives 0 for an unknown name,
		// and findViewById then returns null.
		root.findViewById(id(activity, "imchatview_sendoraudioswtich")).performClick();
		System.out.println("sent: " + hello);
		String got = bob.receiveText(10000);
		System.out.println("peer received: " + got);
		assertEquals(hello, got);

		String reply = "hi alice, bob here";
		bob.sendText("alice", reply);
		System.out.println("peer sent: " + reply);
		// Each poll lays out the root again at the configured screen size before searching it for
		// a shown TextView that holds the reply.
		waitFor(() -> shows(layout(root), reply));
		System.out.println("received: " + reply);
		assertTrue(shows(root, hello));

		File png = new File("target/example-chat.png");
		png.getParentFile().mkdirs();
		// The bitmap takes the root's size from the last layout pass; the white fill gives
		// transparent areas a background in the PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
		bob.close();
		server.stop();
	}

	private static int id(ExampleActivity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/** Measures and lays the screen out at the configured size, as a frame would. */
	private static View layout(View root) {
		// Both dimensions are EXACTLY the display's pixel size, so the root gets the w360dp-h640dp
		// frame whatever its children ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		return root;
	}

	/** Whether a shown TextView holds the text. */
	private static boolean shows(View view, String text) {
		// Depth-first: the view itself is checked first, then its children in order. A hidden
		// TextView or a hidden ancestor makes isShown false, so its text is not counted.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Idles the main looper until the condition holds; fails after 10 seconds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Each pass idles the main looper so that the work the socket threads posted to it runs,
		// then sleeps 5 ms so they can post more. The assert fails the run once 10 seconds have
		// passed with the condition still false.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
