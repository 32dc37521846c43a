/*
 * Keeps one shared map that holds two kinds of entry. Full-size ImageEntry objects are keyed by
 * plain name, and ScaledImageEntry objects by a key of the form "name_width_height". On a miss,
 * getEntry and getScaledEntry build the entry, load it from disk and cache it whether or not the
 * load worked. createEntry turns a bitmap into JPEG bytes and assigns the first free numeric name.
 * rename validates both names before it moves the entry to its new key.
 */
package app.cache.image;

import app.session.Validator;
import app.debug.ErrorReporter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public final class ImageCache
{
  private HashMap entries = new HashMap();
  private static volatile ImageCache instance;
  
  public final ImageEntry getEntry(String name)
  {
    // A name that fails Validator.isValid is reported and returns null, and nothing is cached for
    // it.
    if (!Validator.isValid(name)) {
      ErrorReporter.report();
      return null;
    }
    ImageEntry entry = (ImageEntry)this.entries.get(name);
    if (entry != null)
    {
      if (!(entry instanceof ImageEntry)) {
          ErrorReporter.report();
          return null;
      }
      return entry;
    }
    

    entry = new ImageEntry();
    entry.name = name;
    entry.readFromFile();
    this.entries.put(name, entry);
    
    return entry;
  }
  
  public final ImageEntry createEntry(Bitmap bitmap)
  {
    ByteArrayOutputStream bis = new ByteArrayOutputStream();
    
    // The JPEG quality is 50. The bytes are kept on the entry, so a later saveFile writes them as
    // is instead of compressing again.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bis);
    
    byte[] data = bis.toByteArray();
    
    ImageEntry entry = new ImageEntry();
    
    // Pick the first numeric name that has no file yet
    for (int i = 0; i < 100000; i++) {
      entry.name = String.valueOf(i);
      if (!entry.isLocalFileExist()) break;
    }
    entry.setBitmap(bitmap);
    entry.setData(data);
    

    this.entries.put(entry.name, entry);
    
    return entry;
  }
  
  public final ScaledImageEntry getScaledEntry(String name, int width, int height)
  {
    if (name.length() == 0) {
      ErrorReporter.report();
      return null;
    }
    if (width == 0) {
      ErrorReporter.report();
      return null;
    }
    if (height == 0) {
      ErrorReporter.report();
      return null;
    }
    // For example, "photo" at 64 by 48 gives the key "photo_64_48", so each size is cached on its
    // own.
    String key = name + "_" + width + "_" + height;
    
    ScaledImageEntry entry = (ScaledImageEntry)this.entries.get(key);
    if (entry != null)
    {
      if (!(entry instanceof ScaledImageEntry)) {
        ErrorReporter.report();
        return null;
      }
      return entry;
    }
    
    entry = new ScaledImageEntry();
    entry.name = name;
    entry.width = width;
    entry.height = height;
    // readFromFile may derive the scaled image from the full-size image or from a larger
    // thumbnail, and may save it.
    entry.readFromFile();
    this.entries.put(key, entry);
    
    return entry;
  }
  
  public final void rename(String oldName, String newName)
  {
    if ((oldName == null) || (oldName.length() == 0)) {
      ErrorReporter.report();
      return;
    }
    if (!Validator.isValid(newName)) {
      ErrorReporter.report();
      return;
    }
    // getEntry returns null only when oldName fails validation, so that is the case reported
    // below. A name not yet cached is first loaded from disk, and an entry is moved even if it has
    // no file.
    ImageEntry entry = getEntry(oldName);
    
    if (entry == null) {
      ErrorReporter.report();
      return;
    }
    // Only the plain-name entry moves; scaled entries stored under "oldName_w_h" keys keep their
    // keys and names.
    this.entries.put(oldName, null);
    entry.name = newName;
    
    this.entries.put(newName, entry);
  }
  
  private ImageCache() {}
  
  public static ImageCache getInstance()
  {
    
    if (instance == null) {
      synchronized (ImageCache.class) {
        if (instance == null) instance = new ImageCache();
      }
    }
    return instance;
  }
}
