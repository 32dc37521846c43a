/*
 * Holds the raw bytes of one audio clip under a name. The name gives both the stored file name,
 * through ChatIdUtil.toFileName, and the decrypted file name. readFromFile loads the bytes when
 * the file exists. saveFile writes them only when no file exists yet, so it never overwrites.
 */
package app.cache.audio;

import app.chat.view.ChatView;
import app.storage.ChatIdUtil;
import app.storage.PersistentModel;
import app.debug.ErrorReporter;

public final class AudioEntry extends PersistentModel
{
  public String name;
  public byte[] data;
  
  
  public AudioEntry()
  {
    this.mIsStreamData = true;
    
    setDirectory("IA", 0);
    setDecryptedDirectory("IMAudio", 0);
  }
  
  @Override
  public final boolean generateLocalFullPath()
  {
    // An empty name gives no path, so both read and save stop here.
    if (this.name.length() == 0) {
      return false;
    }
    this.mLocalFileName = ChatIdUtil.toFileName(this.name);
    this.mDecryptedLocalFileName = this.name;
    return true;
  }
  
  @Override
  public final boolean readFromFile()
  {
    if (!generateLocalFullPath()) {
      return false;
    }
    String path = getLocalFullPath();
    // A missing file returns false without a report; AudioCache.getEntry still caches the entry,
    // with null data.
    if (!ChatView.TouchHelper.fileExists(path)) {
      return false;
    }
    this.data = ChatView.TouchHelper.readBytes(path);
    // An existing but empty file counts as a failure and is reported.
    if (this.data.length == 0) {
      ErrorReporter.report();
      return false;
    }
    return true;
  }
  
  
  @Override
  public final boolean saveFile()
  {
    if (!generateLocalFullPath()) {
      ErrorReporter.report();
      return false;
    }
    String path = getLocalFullPath();
    // An existing file is left untouched, and the method returns false.
    if (ChatView.TouchHelper.fileExists(path)) {
      return false;
    }
    // Null or empty data writes nothing, yet the method still returns true.
    if ((this.data != null) && (this.data.length > 0)) {
      ChatView.TouchHelper.writeBytes(this.data, path);
    }
    return true;
  }
}
