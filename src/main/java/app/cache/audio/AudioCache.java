/*
 * Keeps one shared map from a name to its AudioEntry. A name is loaded from disk the first time it
 * is asked for, and the entry is cached even when that read fails. createEntry gives new audio the
 * smallest numeric name that has no file yet. The single instance is created lazily by
 * getInstance.
 */
package app.cache.audio;

import app.debug.ErrorReporter;

import java.util.HashMap;

public final class AudioCache
{
  private HashMap entries = new HashMap();
  private static volatile AudioCache instance;
  
  public final AudioEntry getEntry(String name)
  {
    // The entry is cached on first lookup, so later calls return the same object without touching
    // disk again.
    AudioEntry entry = (AudioEntry)this.entries.get(name);
    if (entry != null)
    {
      if (!(entry instanceof AudioEntry)) {
          ErrorReporter.report();
          return null;
      }
      return entry;
    }
    

    entry = new AudioEntry();
    entry.name = name;
    // The result of the read is ignored. If the file is missing or empty, the entry is still
    // cached, with data left null or empty.
    entry.readFromFile();
    this.entries.put(name, entry);
    return entry;
  }
  
  public final AudioEntry createEntry(byte[] data)
  {
    AudioEntry entry = new AudioEntry();
    
    // Pick the first numeric name that has no file yet
    for (int i = 0; i < 100000000; i++) {
      entry.name = String.valueOf(i);
      if (!entry.isLocalFileExist()) break;
    }
    // When no free name was found, the entry is returned without data and is not cached. Nothing
    // is written to disk here, so the bytes live only in memory until saveFile is called.
    if (!entry.isLocalFileExist())
    {
      entry.data = data;
      
      this.entries.put(entry.name, entry);
    }
    
    return entry;
  }
  
  public final void rename(String oldName, String newName)
  {
    AudioEntry entry = (AudioEntry)this.entries.get(oldName);
    if (entry != null) {
      // Storing null keeps the old key, so a later getEntry(oldName) finds null and builds a fresh
      // entry from disk. Only the in-memory name changes; no file is touched here.
      this.entries.put(oldName, null);
      entry.name = newName;
      this.entries.put(newName, entry);
    }
  }
  
  private AudioCache() {}
  
  public static AudioCache getInstance()
  {
    
    // Double-checked locking: the volatile field lets threads that skip the lock see a fully built
    // instance.
    if (instance == null) {
      synchronized (AudioCache.class) {
        if (instance == null) instance = new AudioCache();
      }
    }
    return instance;
  }
}
