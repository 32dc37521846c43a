/*
 * A static registry filled by init. The classic set is decoded from the assets straight into
 * bitmaps and sEmotionKeys. The animated set is copied from the assets to the cache folder, then
 * load parses face.xml from the assets and decodes each frame from the copied files. Readers map a
 * message key to a bitmap key with getEmotionKeys, then look up bitmaps or gifFrames. The maps are
 * plain HashMaps with no locking.
 */
package app.common.util;

import app.debug.ErrorReporter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emotion images shipped with the SDK. The classic set is the assets folder "emotion": the
 * image NAME.png is the key "[NAME]" (DEL.png is the delete key "[DEL]"). The animated set is
 * described by face.xml, one {@code <face key="{NAME}" frames="face/a.png,face/b.png"/>} per
 * emotion, with frame paths relative to PhotoHelper.getCacheDir(). init copies the animated set
 * from the assets (face.xml and the folder "face") to that folder and loads both sets.
 */
public final class EmotionMap {
	/** Bitmap key to image; an animated emotion's image is its first frame. */
	public static final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/** Bitmap key of an animated emotion to its frames. */
	public static final Map<String, Bitmap[]> gifFrames = new HashMap<String, Bitmap[]>();
	/** Key as written in a message to bitmap key, classic keys first. */
	private static final Map<String, String> sEmotionKeys = new LinkedHashMap<String, String>();
	private static boolean sLoaded = false;

	public static Map<String, String> getEmotionKeys() {
		return sEmotionKeys;
	}

	/** True once a face.xml has been loaded. */
	public static boolean isLoaded() {
		return sLoaded;
	}

	/** Loads the classic set and installs and loads the animated set. */
	public static void init(Context context) {
		AssetManager assets = context.getAssets();
		try {
			for (String file : assets.list("emotion")) {
				// The extension is stripped: "smile.png" gives the key "[smile]" mapped to
				// "smile". Every file in the folder needs a dot, since lastIndexOf returns -1
				// otherwise and substring throws.
				String name = file.substring(0, file.lastIndexOf('.'));
				InputStream in = assets.open("emotion/" + file);
				bitmaps.put(name, BitmapFactory.decodeStream(in));
				in.close();
				sEmotionKeys.put("[" + name + "]", name);
			}

			// The copy must finish before load(), because load() decodes the frames from this
			// folder, not from the assets.
			File dir = PhotoHelper.getCacheDir();
			// copyAsset opens each target file directly, so the "face" subfolder has to exist
			// first.
			new File(dir, "face").mkdirs();
			copyAsset(assets, "face.xml", dir);
			for (String file : assets.list("face")) {
				copyAsset(assets, "face/" + file, dir);
			}
			// The face.xml parsed here is the one in the assets; the frame paths it names resolve
			// against the copies in the cache folder.
			load(assets.open("face.xml"));
		} catch (IOException e) {
			ErrorReporter.reportError();
			ErrorReporter.logMessage(e.toString());
		}
	}

	/** Parses a face.xml and loads the frames it names. Closes the stream. */
	public static void load(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			File dir = PhotoHelper.getCacheDir();
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG || !"face".equals(parser.getName())) {
					continue;
				}
				String key = parser.getAttributeValue(null, "key");
				// For example, frames="face/a.png, face/b.png" gives two paths, each trimmed and
				// resolved against the cache folder.
				String[] files = parser.getAttributeValue(null, "frames").split(",");
				Bitmap[] frames = new Bitmap[files.length];
				for (int i = 0; i < files.length; i++) {
					frames[i] = BitmapFactory.decodeFile(new File(dir, files[i].trim()).getPath());
				}
				// The first frame doubles as the still image, and the key maps to itself, for
				// example "{wave}" to "{wave}". A repeated key overwrites the earlier entry.
				bitmaps.put(key, frames[0]);
				gifFrames.put(key, frames);
				sEmotionKeys.put(key, key);
			}
			// This is set only after the whole document has been read without an exception.
			sLoaded = true;
		} catch (XmlPullParserException | IOException e) {
			ErrorReporter.reportError();
			ErrorReporter.logMessage(e.toString());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				ErrorReporter.logMessage(e.toString());
			}
		}
	}

	private static void copyAsset(AssetManager assets, String path, File dir) throws IOException {
		InputStream in = assets.open(path);
		OutputStream out = new FileOutputStream(new File(dir, path));
		byte[] buffer = new byte[4096];
		// Copies in 4 KB chunks until read returns -1 at the end of the asset.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		out.close();
		in.close();
	}
}
