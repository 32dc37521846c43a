/*
 * Tests main photos for the SDK user and for other users against the local ImServer. Peers upload
 * JPEG data and read it back with raw requests. Meanwhile the SDK uploads photos, loads its own at
 * login, fetches other users' photos by hash, makes sized copies and notifies change listeners.
 * Request turns the bitmap callbacks into an object the tests poll. solid and jpeg make
 * predictable images, and assertNear allows for JPEG colour loss.
 */
package imtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import imsdk.data.IMSDK;
import imsdk.data.mainphoto.IMMyselfMainPhoto;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imserver.ImServer;
import imserver.PeerClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give real JPEG coding and pixel values for the decode, sameAs and getPixel
 * checks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPhotoTest extends ImTestBase {
	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static void assertNear(int expected, int actual) {
		// Compares the blue, green and red bytes separately and ignores alpha; each must differ by
		// less than 16. For example, 0xFFFF0000 against 0xFFF00808 passes, since red differs by 15
		// and the others by 8.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 16);
		}
	}

	private static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The peer sets its main photo (upload with 20, then 40); returns the hash. */
	private static long peerUpload(PeerClient p, byte[] data) throws Exception {
		// A fresh key per call keeps a second upload by the same peer from reusing the first file.
		String key = "peerphoto" + System.nanoTime();
		// The whole file goes in one request at offset 0 with total equal to its length; the
		// follow-up request on the same key yields the hash.
		p.request(20, ImServer.json("fileKey", key, "offset", 0, "total", data.length,
				"data", Base64.encodeToString(data, Base64.NO_WRAP)));
		return p.request(40, ImServer.json("fileKey", key)).getLong("hash");
	}

	/** Records a request's progress and outcome. */
	private static final class Request implements IMSDKMainPhoto.OnBitmapRequestProgressListener {
		final List<Double> progress = new ArrayList<>();
		/**
		 * bitmap and error stay null until a callback sets one of them, and await ends on
		 * whichever comes first.
		 */
		Bitmap bitmap;
		String error;
		/** The SDK's last error as read when this request failed. */
		String lastError;

		public void onSuccess(Bitmap bitmap, byte[] buffer) {
			this.bitmap = bitmap;
		}

		public void onProgress(double p) {
			progress.add(p);
		}

		public void onFailure(String errInfo) {
			error = errInfo;
			// Read inside the callback so the test can compare it with the failure message at that
			// moment.
			lastError = IMSDKMainPhoto.getLastError();
		}

		Request await() {
			waitFor(() -> bitmap != null || error != null);
			return this;
		}

		/**
		 * Starts a request with the given hash, then blocks until it succeeds or fails.
		 */
		Request send(String id, long hash) {
			IMSDKMainPhoto.request(id, hash, this);
			return await();
		}
	}

	/** Own main photo: upload with progress 0..1, then the own photo full and sized, as uri and buffer. */
	@Test
	public void uploadOwnPhoto() throws Exception {
		String me = newId("ph");
		login(me, "pw");
		List<Double> progress = new ArrayList<>();
		String[] result = new String[1];
		Bitmap photo = solid(200, 100, Color.RED);
		IMMyselfMainPhoto.upload(photo, new IMSDK.OnActionProgressListener() {
			public void onSuccess() {
				result[0] = "ok";
			}

			public void onProgress(double p) {
				progress.add(p);
			}

			public void onFailure(String error) {
				result[0] = error;
			}
		});
		waitFor(() -> result[0] != null);
		assertEquals("ok", result[0]);
		// The last progress value must be exactly 1.0, and every value must lie in (0, 1].
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
		for (double p : progress) {
			assertTrue(p > 0 && p <= 1);
		}
		assertEquals(200, IMMyselfMainPhoto.get().getWidth());
		// A 40x20 copy of the 200x100 photo; its centre pixel stays near red after JPEG coding.
		Bitmap sized = IMMyselfMainPhoto.get(40, 20);
		assertEquals(40, sized.getWidth());
		assertEquals(20, sized.getHeight());
		assertNear(Color.RED, sized.getPixel(20, 10));
		assertTrue(new File(IMMyselfMainPhoto.getLocalUri().getPath()).exists());
		assertTrue(new File(IMMyselfMainPhoto.getLocalUri(40, 20).getPath()).exists());
		assertNotNull(BitmapFactory.decodeByteArray(IMMyselfMainPhoto.getLocalBuffer(40, 20), 0,
				IMMyselfMainPhoto.getLocalBuffer(40, 20).length));

		// What the server holds is what the user keeps.
		PeerClient p = peer(newId("php"));
		// A peer looks up the user's file key and reads up to 1 MiB from offset 0; the bytes must
		// equal the local buffer exactly.
		String key = p.request(41, ImServer.json("customUserId", me)).getString("fileKey");
		byte[] stored = Base64.decode(p.request(21, ImServer.json("fileKey", key, "offset", 0, "length", 1 << 20))
				.getString("data"), Base64.DEFAULT);
		assertArrayEquals(IMMyselfMainPhoto.getLocalBuffer(), stored);
		p.close();
	}

	/** At login the photo the server holds is fetched and the module reports initialized. */
	@Test
	public void ownPhotoLoadsAtLogin() throws Exception {
		String me = newId("ph");
		PeerClient old = peer(me);
		byte[] data = jpeg(solid(30, 30, Color.BLUE));
		// The photo is uploaded by another session before the SDK logs in, so it can only reach
		// the SDK through the fetch at login.
		peerUpload(old, data);
		old.close();
		boolean[] init = new boolean[1];
		IMMyselfMainPhoto.setOnInitializedListener(() -> init[0] = true);
		login(me, "pw");
		// Waits on the listener, the flag and the buffer together so the asserts see the fetched
		// data.
		waitFor(() -> init[0] && IMMyselfMainPhoto.isInitialized() && IMMyselfMainPhoto.getLocalBuffer() != null);
		assertArrayEquals(data, IMMyselfMainPhoto.getLocalBuffer());
		assertEquals(30, IMMyselfMainPhoto.get().getWidth());
	}

	/** Other users' main photos: full request with progress, the hash skips the download, a newer photo fires the listener. */
	@Test
	public void otherUsersPhoto() throws Exception {
		login(newId("ph"), "pw");
		String other = newId("pho");
		PeerClient p = peer(other);
		byte[] first = jpeg(solid(64, 48, Color.GREEN));
		long hash = peerUpload(p, first);
		int[] changed = new int[1];
		IMSDK.OnDataChangedListener listener = () -> changed[0]++;
		IMSDKMainPhoto.addOnDataChangedListener(other, listener);

		Request r = new Request();
		// With hash 0 the full photo is downloaded with progress; the call returns nonzero when it
		// starts a request.
		assertTrue(IMSDKMainPhoto.request(other, 0, r) != 0);
		r.await();
		assertNull(r.error);
		assertFalse(r.progress.isEmpty());
		assertEquals(1.0, r.progress.get(r.progress.size() - 1), 0);
		// sameAs compares pixels, so the result must decode exactly like the uploaded JPEG.
		assertTrue(BitmapFactory.decodeByteArray(first, 0, first.length).sameAs(r.bitmap));
		assertArrayEquals(first, IMSDKMainPhoto.getLocalBuffer(other));
		assertEquals(32, IMSDKMainPhoto.get(other, 32, 24).getWidth());
		int changes = changed[0];

		// Passing the current hash returns the photo with no progress reports and no change
		// notification.
		Request again = new Request().send(other, hash);
		assertTrue(again.progress.isEmpty());
		assertTrue(r.bitmap.sameAs(again.bitmap));
		assertEquals(changes, changed[0]);

		byte[] second = jpeg(solid(64, 48, Color.YELLOW));
		peerUpload(p, second);
		// After the peer's new upload, a hash-0 request fetches the yellow photo and fires the
		// listener exactly once.
		Request newer = new Request().send(other, 0);
		assertNull(newer.error);
		assertEquals(changes + 1, changed[0]);
		assertTrue(BitmapFactory.decodeByteArray(second, 0, second.length).sameAs(newer.bitmap));
		// the sized copy follows the newer photo
		Request sized = new Request();
		IMSDKMainPhoto.request(other, 16, 12, sized);
		sized.await();
		assertEquals(16, sized.bitmap.getWidth());
		// The 32x24 copy made earlier from the green photo now comes from the newer one, so its
		// centre is yellow.
		assertNear(Color.YELLOW, IMSDKMainPhoto.get(other, 32, 24).getPixel(16, 12));

		// Once removed, the listener is not called, even though the photo changes back to the
		// first.
		IMSDKMainPhoto.removeOnDataChangedListener(listener);
		peerUpload(p, first);
		new Request().send(other, 0);
		assertEquals(changes + 1, changed[0]);
		p.close();
	}

	/**
	 * A user unknown to the server and a registered user without a photo both fail, and nothing is
	 * kept for the second.
	 */
	@Test
	public void unknownUserOrNoPhotoFails() throws Exception {
		login(newId("ph"), "pw");
		Request r = new Request();
		IMSDKMainPhoto.request(newId("nobody"), 0, r);
		assertNotNull(r.await().error);
		// getLastError, read inside onFailure, carries the same message as the callback.
		assertEquals(r.error, r.lastError);
		String bare = newId("phb");
		peer(bare).close();
		Request none = new Request();
		IMSDKMainPhoto.request(bare, 0, none);
		assertNotNull(none.await().error);
		assertNull(IMSDKMainPhoto.get(bare));
	}
}
