/*
 * Provides a file-backed friends list for the current session user, whose file is named after the
 * user id. The constructor reads the file at once when an id is set. getInstance creates one
 * shared instance lazily, and reset replaces it so a new user id takes effect.
 */
package app.cache.lists;

import app.session.FileCacheBase;
import app.session.ImSession;

public class FriendsListCache extends FileCacheBase
{
  private static volatile FriendsListCache instance;
  
  public FriendsListCache()
  {
    this.ownerId = ImSession.getInstance().getUserId();
    
    addDirectory("IFL");
    addDecryptedDirectory("IMFriendsList");
    
    // An id of 0 means no user, so nothing is read, and generateLocalFullPath returns false.
    if (this.ownerId != 0L) {
      readFromFile();
    }
  }
  
  @Override
  public boolean generateLocalFullPath()
  {
    if (this.ownerId == 0L) {
      return false;
    }
    // For example, user id 255 gives the stored name "ff" and the decrypted name "255".
    this.mLocalFileName = Long.toHexString(this.ownerId);
    this.mDecryptedLocalFileName = String.valueOf(this.ownerId);
    return true;
  }
  
  
  public static FriendsListCache getInstance()
  {
    
    if (instance == null) {
      synchronized (FriendsListCache.class) {
        if (instance == null) instance = new FriendsListCache();
      }
    }
    return instance;
    
  }
  
  
  public static void reset()
  {
    synchronized (FriendsListCache.class) {
      // A fresh instance is built every time, rereading the user id and that user's file.
      instance = new FriendsListCache();
    }
  }
}
