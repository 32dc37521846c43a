/*
 * Keeps a process-wide registry of named channels, each an Observable, so code can subscribe
 * observers to a channel name and later post to it. subscribe creates a channel on first use, and
 * unsubscribe or unsubscribeAll drop a channel once it has no observers left. Observers run on the
 * main thread for every post. postNotification calls them directly when already on that thread,
 * and otherwise queues the work on the main handler and returns. postSyncNotification queues the
 * same way but makes the calling thread wait until every observer has run. The shared map is
 * reached through the getInstance singleton.
 */
package app.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import app.core.AppContext;
import app.debug.ErrorReporter;

public final class NotificationCenter {

      /**
       * Maps channel name to its NotificationChannel; it is a raw type, so get() results are cast.
       * A channel stays here until an unsubscribe call empties it or removeChannel drops it.
       */
      private HashMap channels = new HashMap();

      /**
       * A null observer is reported and ignored. Subscribing the same observer twice puts it in
       * the channel's own list twice, so the synchronous post paths call it twice.
       */
      public final void subscribe(String channelName, Observer observer) {
            if (observer == null) {
                  ErrorReporter.error();
                  return;
            }

            NotificationChannel channel = (NotificationChannel) channels.get(channelName);
            if (channel == null) {
                  channel = new NotificationChannel();
                  channels.put(channelName, channel);
            }
            channel.addObserver(observer);
      }

      /**
       * The channel entry is removed as soon as its Observable observer count drops to zero. After
       * that, a post to that name does nothing until someone subscribes again.
       */
      public final void unsubscribe(String channelName, Observer observer) {
            Observable channel = (Observable) channels.get(channelName);
            if (channel != null) {
                  channel.deleteObserver(observer);
                  if (channel.countObservers() == 0) channels.remove(channelName);
            }
      }

      /**
       * Drops the channel whatever observers it still has; those observers are not detached and
       * simply stop receiving posts for this name.
       */
      public final void removeChannel(String channelName) {
            Observable channel = (Observable) channels.get(channelName);

            if (channel != null) {
                  channels.remove(channelName);
            }
      }

      /**
       * Removes emptied channels through the iterator, which is how map entries can be removed
       * mid-iteration without a ConcurrentModificationException.
       */
      public final void unsubscribeAll(Observer observer) {
            java.util.Iterator<Map.Entry<String,NotificationChannel>> iterator = channels.entrySet().iterator();
            while (iterator.hasNext()) {
                  Map.Entry<String,NotificationChannel> channel = iterator.next();
                  NotificationChannel mchannel = channel.getValue();
                  mchannel.deleteObserver(observer);
                  if (mchannel.countObservers() == 0) iterator.remove();
            }
      }

      /**
       * Shorthand for an asynchronous post with no data.
       */
      public final void notify(String channelName) {
            postNotification(channelName, null);
      }

      /**
       * Observers are called one by one from the channel's own list, with the channel as source
       * and null data. Because the Observable changed flag is not used, no data can be passed on
       * this path.
       */
      public final void postSyncNotification(String channelName) {
            NotificationChannel channel;
            ErrorReporter.debug("post Sync Notification:" + channelName);
            channel = (NotificationChannel) channels.get(channelName);
            if (channel != null) {
                  // On the main thread the observers run inline before this method returns.
                  if(AppContext.isMainThread()) {
                        Iterator observerIterator = channel.getObservers().iterator();
                        while (observerIterator.hasNext()) {
                              Observer observer = (Observer) observerIterator.next();
                              observer.update(channel, null);
                        }
                  }
                  else {
                        // run the observers on the main thread and block until they are done
                        final Object lock = new Object();
                        // A one-element array lets the anonymous Runnable set a flag the waiting
                        // thread reads. The flag, not notifyAll alone, ends the wait, which covers
                        // a runnable that finishes before the caller reaches wait() and also
                        // spurious wakeups.
                        final boolean[] done = new boolean[1];
                        AppContext.getMainHandler().post(new Runnable() {
                              @Override
                              public void run() {
                                    Iterator observerIterator = channel.getObservers().iterator();

                                    while (observerIterator.hasNext()) {
                                          Observer observer = (Observer) observerIterator.next();
                                          observer.update(channel, null);
                                    }

                                    // Setting the flag and notifying inside the same lock the
                                    // waiter holds around its check keeps the signal from being
                                    // missed.
                                    synchronized(lock) {
                                          done[0] = true;
                                          lock.notifyAll();
                                    }
                              }
                        });
                        // Blocks until the main-thread runnable has run every observer. An
                        // interrupt ends the wait early, and the method returns without knowing
                        // whether the observers ran.
                        try {
                              synchronized(lock) {
                                    while (!done[0]) lock.wait();
                              }
                        } catch (InterruptedException e) {}
                  }
            }
      }

      /**
       * Data reaches each observer's update through Observable.notifyObservers. Off the main
       * thread the post is queued and this returns at once; the channel looked up now is the one
       * dispatched later, even if it leaves the map in between.
       */
      public final void postNotification(String channelName, final Object data) {
            NotificationChannel channel;
            ErrorReporter.debug("post Notification:" + channelName);
            channel = (NotificationChannel) channels.get(channelName);
            if (channel != null) {
                  if(AppContext.isMainThread())
                        channel.dispatch(data);
                  else
                        AppContext.getMainHandler().post(new Runnable() {
                              @Override
                              public void run() {
                                    channel.dispatch(data);
                              }
                        });
            }
      }

      /**
       * Follows the same steps as postSyncNotification; observers receive null as data.
       */
      private void dispatchSync(String channelName, Object data) {
            NotificationChannel channel;
            ErrorReporter.debug("post Sync Notification:" + channelName);
            channel = (NotificationChannel) channels.get(channelName);
            if (channel != null) {
                  if(AppContext.isMainThread()) {
                        Iterator observerIterator = channel.getObservers().iterator();
                        while (observerIterator.hasNext()) {
                              Observer observer = (Observer) observerIterator.next();
                              observer.update(channel, null);
                        }
                  }
                  else {
                        final Object lock = new Object();
                        final boolean[] done = new boolean[1];
                        AppContext.getMainHandler().post(new Runnable() {
                              @Override
                              public void run() {
                                    Iterator observerIterator = channel.getObservers().iterator();

                                    while (observerIterator.hasNext()) {
                                          Observer observer = (Observer) observerIterator.next();
                                          observer.update(channel, null);
                                    }

                                    synchronized(lock) {
                                          done[0] = true;
                                          lock.notifyAll();
                                    }
                              }
                        });
                        try {
                              synchronized(lock) {
                                    while (!done[0]) lock.wait();
                              }
                        } catch (InterruptedException e) {}
                  }
            }
      }

      /**
       * Volatile so the lazy creation in getInstance publishes a fully constructed instance to
       * other threads.
       */
      private static volatile NotificationCenter instance;

      private NotificationCenter() {

      }

      /**
       * Double-checked locking: the unlocked check skips synchronization once the instance exists,
       * and the second check under the class lock stops two threads that both saw null from
       * creating two instances.
       */
      public static NotificationCenter getInstance() {
            if (instance == null) {
                  synchronized (NotificationCenter.class) {
                        if (instance == null) {
                              instance = new NotificationCenter();
                        }
                  }
            }

            return instance;
      }

      /**
       * An Observable that also keeps its own ordered observer list, which the synchronous paths
       * iterate. addObserver and deleteObserver update both, though only this list can hold the
       * same observer more than once.
       */
      final class NotificationChannel extends Observable {
            private ArrayList observers = new ArrayList();

            private NotificationChannel() {

            }

            /**
             * setChanged is needed because Observable.notifyObservers does nothing unless the
             * changed flag is set; the flag is cleared again after notifying.
             */
            public final void dispatch(Object data) {
                  setChanged();
                  notifyObservers(data);
            }

            @Override
            public final void addObserver(Observer observer) {
                  observers.add(observer);
                  super.addObserver(observer);
            }

            @Override
            public final void deleteObserver(Observer observer) {
                  // removeAll with a singleton removes every copy of the observer from the list.
                  observers.removeAll(Collections.singleton(observer));
                  super.deleteObserver(observer);
            }

            /**
             * Returns the live list, not a copy.
             */
            public final ArrayList getObservers() {
                  return observers;
            }

            private NotificationCenter owner;
      }
}
