/*
 * Represents one thumbnail of a named image, stretched to an exact width and height and stored
 * under "name_width_height". readFromFile tries three sources in order: its own file, then scaling
 * the full-size ImageEntry from ImageCache, then scaling the first recorded thumbnail at least as
 * large. saveFile also records the size in a per-name ThumbInfo file. That record is what lets the
 * third path find larger thumbnails later, possibly recursing through ImageCache.getScaledEntry.
 */
package app.cache.image;

import app.storage.ChatIdUtil;
import app.storage.PersistentModel;
import app.debug.ErrorReporter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class ScaledImageEntry extends PersistentModel
{
  public String name = "";
  public int width;
  public int height;
  private SoftReference<Bitmap> bitmapRef = new SoftReference<>(null);
  private SoftReference<byte[]> dataRef = new SoftReference<>(null);
  
  public ScaledImageEntry()
  {
    addDirectory("II");
    addDecryptedDirectory("IMImage");
  }
  
  @Override
  public final boolean generateLocalFullPath()
  {
    if (this.name.length() == 0) {
      return false;
    }
    // A zero width or height is reported as an error, while an empty name returns false quietly.
    if (this.width == 0) {
      ErrorReporter.report();
      return false;
    }
    if (this.height == 0) {
      ErrorReporter.report();
      return false;
    }
    // For example, name "7" at 64 by 48 gives the decrypted name "7_64_48.jpg".
    this.mLocalFileName = (ChatIdUtil.toFileName(this.name) + "_" + this.width + "_" + this.height);
    this.mDecryptedLocalFileName = (this.name + "_" + this.width + "_" + this.height + ".jpg");
    return true;
  }
  
  
  @Override
  public final boolean saveFile()
  {
    if (!generateLocalFullPath()) {
      ErrorReporter.report();
      return false;
    }
    // Cached bytes are written as is, without updating ThumbInfo.
    if (this.dataRef.get() != null) {
      // Both derivation paths in readFromFile set the bytes before calling saveFile, so they
      // always take this branch.
      protectedWriteToFile(this.dataRef.get(), getLocalFullPath());
      return true;
    }
    if (this.bitmapRef.get() == null) {
      ErrorReporter.report();
      return false;
    }
    
    FileOutputStream fos;
    
    try
    {
      fos = new FileOutputStream(getLocalFullPath());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      ErrorReporter.report();
      return false;
    }
    
    // The thumbnail is encoded as JPEG at quality 50.
    this.bitmapRef.get().compress(Bitmap.CompressFormat.JPEG, 50, fos);
    
    try
    {
      fos.flush();
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
      ErrorReporter.report();
      return false;
    }
    
    // Record this size in the thumbnail info file
    ThumbInfo thumbInfo = new ThumbInfo();
    thumbInfo.key = this.name;
    // The existing record is read first so earlier sizes are kept; then the key for this size,
    // such as "64_48", is added and saved.
    thumbInfo.readFromFile();
    String key = this.width + "_" + this.height;
    thumbInfo.sizes.put(key, true);
    
    // The result of saving the size record becomes the result of the whole save.
    return thumbInfo.saveFile();
  }
  
  
  @Override
  public final boolean readFromFile()
  {
    if (!generateLocalFullPath()) {
      return false;
    }
    if (isLocalFileExist())
    {
      File file = new File(getLocalFullPath());
      
      FileInputStream fis;
      
      try
      {
        fis = new FileInputStream(file);
      } catch (FileNotFoundException e) {
        ErrorReporter.report();
        return false;
      }
      
      byte[] data;
      try
      {
        data = new byte[fis.available()];
        fis.read(data);
        fis.close();
      } catch (IOException e) {
        ErrorReporter.report();
        return false;
      }
      this.dataRef = new SoftReference<>(data);
      Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
      // Bytes that do not decode are reported, but they stay in dataRef.
      if (bm == null) {
        ErrorReporter.report();
        return false;
      }
      this.bitmapRef = new SoftReference<>(bm);
      return true;
    }
    

    // No file yet: scale down from the full-size image if it is available
    ImageEntry imageEntry = ImageCache.getInstance().getEntry(this.name);
    
    if (imageEntry.getBitmap() != null)
    {
      if (imageEntry.getData() == null) {
        ErrorReporter.report();
        return false;
      }
      // With filtering off, the image is stretched to exactly this width and height; the aspect
      // ratio is not kept.
      Bitmap bm = Bitmap.createScaledBitmap(imageEntry.getBitmap(), this.width, this.height, false);
      if (bm == null) {
        ErrorReporter.report();
        return false;
      }
      this.bitmapRef = new SoftReference<>(bm);
      
      ByteArrayOutputStream bis = new ByteArrayOutputStream();
      if (!bm.compress(Bitmap.CompressFormat.JPEG, 50, bis)) {
        ErrorReporter.report();
        try {
          bis.close();
          return false;
        } catch (IOException e) {
          e.printStackTrace();
          ErrorReporter.report();
          return false;
        }
      }
      
      byte[] data = bis.toByteArray();
      this.dataRef = new SoftReference<>(data);
      try
      {
        bis.close();
      } catch (IOException e) {
        e.printStackTrace();
        ErrorReporter.report();
        return false;
      }
      // The result of saveFile is ignored, so the derived thumbnail is returned as loaded even if
      // writing fails.
      saveFile();
      return true;
    }
    
    // Otherwise scale from a recorded thumbnail that is at least as large
    ThumbInfo thumbInfo = new ThumbInfo();
    
    thumbInfo.key = this.name;
    
    if (!thumbInfo.readFromFile()) return false;
    // An image with no recorded thumbnail sizes has no source left, so the lookup fails.
    if (thumbInfo.sizes.keySet().size() == 0) { return false;
    }
    int chosenWidth = 0;
    int chosenHeight = 0;
    
    // HashMap order is unspecified, so the first fitting size is taken, not the smallest. For
    // example, wanting 64 by 48 from {"32_32", "128_96"} picks 128 by 96.
    for (Object size : thumbInfo.sizes.keySet()) {
      // Each key must be "width_height". Integer.parseInt throws on a part that is not a number.
      String[] parts = ((String) size).split("_");
      if (parts.length != 2) {
        ErrorReporter.report();
        return false;
      }
      int width = Integer.parseInt(parts[0]);
      int height = Integer.parseInt(parts[1]);
      if ((width >= this.width) && (height >= this.height)) {
        chosenWidth = width;
        chosenHeight = height;
        break;
      }
    }
    
    if (chosenWidth == 0) return false;
    // This size is recorded but its file was not found above. Asking the cache for it would build
    // a new entry that runs this same path again, so it is reported and the lookup stops.
    if ((chosenWidth == this.width) && (chosenHeight == this.height)) {
      ErrorReporter.report();
      return false;
    }
    
    // The larger entry may itself be derived from an even larger recorded size, and it is cached
    // under its own key.
    ScaledImageEntry larger = ImageCache.getInstance().getScaledEntry(this.name, chosenWidth, chosenHeight);
    
    if (larger.getBitmap() == null) {
      ErrorReporter.report();
      return false;
    }
    
    Bitmap bm = Bitmap.createScaledBitmap(larger.getBitmap(), this.width, this.height, false);
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    if (!bm.compress(Bitmap.CompressFormat.JPEG, 50, bos)) {
      ErrorReporter.report();
      try {
        bos.close();
        return false;
      } catch (IOException e) {
        e.printStackTrace();
        ErrorReporter.report();
        return false;
      }

    }
    
    byte[] data;
    
    data = bos.toByteArray();
    try {
      bos.close();
    } catch (IOException e) {
      e.printStackTrace();
      ErrorReporter.report();
      return false;
    }
    
    this.bitmapRef = new SoftReference<>(bm);
    this.dataRef = new SoftReference<>(data);
    saveFile();
    
    return true;
  }
  
  /**
   * Unlike ImageEntry, this does not fall back to decoding the bytes, so it returns null once the
   * bitmap is collected.
   */
  public final Bitmap getBitmap() {
    return this.bitmapRef.get();
  }
  
  /**
   * The result is never null; an empty array stands for missing or collected bytes.
   */
  public final byte[] getData() {
    byte[] data = this.dataRef.get();
    if (data == null) {
      data = new byte[0];
    }
    return data;
  }

  private long getDataSize()
  {
    if (this.dataRef.get() != null) {
      return this.dataRef.get().length;
    }
    return 0L;
  }

  public final void setData(byte[] data)
  {
    this.dataRef = new SoftReference<>(data);
  }
  
  public final void setBitmap(Bitmap bitmap) {
    this.bitmapRef = new SoftReference<>(bitmap);
  }
  
  public final Uri getUri() {
    return Uri.fromFile(new File(getLocalFullPath()));
  }
  
  /**
   * Records which thumbnail sizes have been saved for one image name, in its own file next to the
   * images.
   */
  static final class ThumbInfo extends PersistentModel
  {
    private String key = "";
    /**
     * Maps "width_height" strings to true; only the keys are used.
     */
    private HashMap sizes = new HashMap();
    
    public ThumbInfo()
    {
      addDirectory("II");
      addDecryptedDirectory("IMImage");
    }
    
    @Override
    public final boolean generateLocalFullPath()
    {
      if (this.key.length() == 0) {
        return false;
      }
      // For example, key "7" gives the decrypted name "7thumbinfo.txt", with no separator.
      this.mLocalFileName = (ChatIdUtil.toFileName(this.key) + "_ti");
      this.mDecryptedLocalFileName = (this.key + "thumbinfo.txt");
      return true;
    }
  }
}
