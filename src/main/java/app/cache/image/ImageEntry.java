/*
 * Represents one full-size image backed by a file. The decoded bitmap and the encoded bytes are
 * both held through SoftReferences, so the collector may drop them. The getters make up for a
 * dropped reference: getBitmap decodes from the bytes when the bitmap is gone, and getData returns
 * an empty array rather than null. saveFile writes the stored bytes when present and otherwise
 * compresses the bitmap. readFromFile loads the bytes and decodes the bitmap.
 */
package app.cache.image;

import app.storage.ChatIdUtil;
import app.storage.PersistentModel;
import app.debug.ErrorReporter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

public final class ImageEntry extends PersistentModel
{
  public  String name = "";
  /**
   * Soft references let memory pressure clear either value at any time. Code must read each one
   * once into a local variable and null-check it, rather than assume it is still set.
   */
  private SoftReference<Bitmap> bitmapRef = new SoftReference<>(null);
  private SoftReference<byte[]> dataRef = new SoftReference<>(null);
  
  
  public ImageEntry()
  {
    addDirectory("II");
    addDecryptedDirectory("IMImage");
    this.mIsStreamData = true;
  }
  
  @Override
  public final boolean generateLocalFullPath()
  {
    if (this.name.length() == 0) {
      return false;
    }
    this.mLocalFileName = ChatIdUtil.toFileName(this.name);
    // The decrypted copy is named after the image name plus ".jpg", while the stored name comes
    // from ChatIdUtil.toFileName.
    this.mDecryptedLocalFileName = (this.name + ".jpg");
    return true;
  }
  
  
  @Override
  public final boolean saveFile()
  {
    if (!generateLocalFullPath()) {
      ErrorReporter.report();
      return false;
    }
    // Reading the reference once into a local keeps the bytes reachable from the null check
    // through the write.
    byte[] data = this.dataRef.get();
    // Stored bytes take priority over the bitmap: they are written as is.
    if (data != null) {
      protectedWriteToFile(data, getLocalFullPath());
      return true;
    }
    // When the bytes are gone and the bitmap too, there is nothing to write, so the failure is
    // reported.
    Bitmap bm = this.bitmapRef.get();
    if (bm == null) {
      ErrorReporter.report();
      return false;
    }
    
    FileOutputStream fos;
    try
    {
      // FileOutputStream replaces any existing file at this path.
      fos = new FileOutputStream(getLocalFullPath());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      ErrorReporter.report();
      return false;
    }
    
    // The bitmap is re-encoded as JPEG at quality 50, the same setting ImageCache.createEntry
    // uses.
    bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
    
    try
    {
      fos.flush();
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
      ErrorReporter.report();
      return false;
    }
    
    return true;
  }
  
  
  @Override
  public final boolean readFromFile()
  {
    if (!generateLocalFullPath()) {
      ErrorReporter.report();
      return false;
    }
    if (!isLocalFileExist()) {
      return false;
    }
    byte[] data;
    try
    {
      FileInputStream fis = new FileInputStream(new File(getLocalFullPath()));
      data = new byte[fis.available()];
      fis.read(data);
      fis.close();
    } catch (FileNotFoundException e) {
      ErrorReporter.report();
      return false;
    }
    catch (IOException e) {
      return false;
    }
    
    // The bytes are kept even when decoding fails. In that case getData still returns them, but
    // the bitmap reference is cleared and the method returns false.
    this.dataRef = new SoftReference<>(data);
    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
    if (bm != null) {
      this.bitmapRef = new SoftReference<>(bm);
    } else {
      this.bitmapRef.clear();
    }
    return bm != null;
  }
  
  public final void setBitmap(Bitmap bm)
  {
    // Passing the bitmap already held leaves the current reference in place.
    if (this.bitmapRef.get() == bm) {
      return;
    }
    this.bitmapRef = new SoftReference<>(bm);
  }
  
  public final Bitmap getBitmap() {
    // When only the bytes survive, a new bitmap is decoded on every call and is not stored back
    // into bitmapRef.
    if ((this.bitmapRef.get() == null) &&
      (this.dataRef.get() != null) && (this.dataRef.get().length != 0)) {
      return BitmapFactory.decodeByteArray(this.dataRef.get(), 0, this.dataRef.get().length);
    }
    
    return this.bitmapRef.get();
  }
  
  public final void setData(byte[] data)
  {
    if (this.dataRef.get() == data) {
      return;
    }
    this.dataRef = new SoftReference<>(data);
  }
  
  public final byte[] getData() {
    // Callers always get an array: it is empty when no bytes were set or they were collected.
    byte[] data = this.dataRef.get();
    if (data == null) {
      data = new byte[0];
    }
    return data;
  }

  public final long getDataSize()
  {
    // This reports 0 both when no bytes were ever set and when they were collected.
    if (this.dataRef.get() == null) {
      return 0L;
    }
    return this.dataRef.get().length;
  }

  public final Uri getUri()
  {
    return Uri.fromFile(new File(getLocalFullPath()));
  }
  }
