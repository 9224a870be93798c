/*
 * Runs image downloads for feed items on a small set of worker threads and hands each Bitmap to
 * the caller's listener. downloadImage wraps a request in a Runnable and appends it to a waiting
 * queue. A lookup thread moves queued tasks into the active pool while the pool has room, and a
 * dispatcher thread starts a new Thread for each pool entry not yet marked running. A finished
 * task removes itself from both lists and calls notifyAll, which lets the next queued task in. All
 * three lists are guarded by the instance monitor, and both background loops wait and wake on it.
 */
package com.talvito.news.newzealand.network;

import android.graphics.Bitmap;

import java.util.Vector;

public class FeedItemImageDownload
{
   /**
    * Caps the pool; with six requests queued, four are admitted and two stay queued until a
    * running task removes itself.
    */
   private static final int THREAD_POOL_SIZE = 4;

   
   private static FeedItemImageDownload instance;
   private Vector threadPool = new Vector(THREAD_POOL_SIZE);
   private Vector threadQueue = new Vector();
   /**
    * Pool entries already handed to a Thread; tasks stay in the pool while they run, so this list
    * stops repeated passes from starting one twice.
    */
   private Vector runningThreads = new Vector();
   private boolean downloadStarted;
   private boolean running;

   public static FeedItemImageDownload getInstance()
   {
      if (instance == null)
         instance = new FeedItemImageDownload();

      // Runs on every call, but the downloadStarted flag lets only the first call launch the two
      // background threads.
      instance.startDownload();
      
      return instance;
   }

   private FeedItemImageDownload() {}
   
   private synchronized void startDownload()
   {
      if (!downloadStarted)
      {
         downloadStarted = true;
         running = true;
         startDownloadThreadPool();
         startLookupThreadPool();
      }
   }

   private void startDownloadThreadPool()
   {
      Thread t = new Thread()
      {
         public void run()
         {
            while (running)
            {
               synchronized (FeedItemImageDownload.this)
               {
                  // With nothing in the pool the dispatcher sleeps until some notifyAll on this
                  // monitor wakes it.
                  if (threadPool.size() == 0)
                  {
                     try
                     {
                        FeedItemImageDownload.this.wait();
                     } catch (InterruptedException e)
                     {}
                  } else
                  {
                     int size = threadPool.size();
                     for (int i = 0; i < size; i++)
                     {
                        Runnable r = (Runnable) threadPool.elementAt(i);
                        if (!runningThreads.contains(r))
                        {
                           runningThreads.addElement(r);
                           startDownloadThread(r);
                        }
                     }
                  }
               }
            }
         }
      };
      t.start();
   }

   protected void startDownloadThread(Runnable r)
   {
      Thread t = new Thread(r);
      t.start();
   }

   private void startLookupThreadPool()
   {
      Thread t = new Thread()
      {
         public void run()
         {
            while (running)
            {
               synchronized (FeedItemImageDownload.this)
               {
                  if (threadQueue.size() == 0)
                  {
                     try
                     {
                        FeedItemImageDownload.this.wait();
                     } catch (InterruptedException e)
                     {}
                  } else if (threadPool.size() >= THREAD_POOL_SIZE)
                  {
                     try
                     {
                        FeedItemImageDownload.this.wait();
                     } catch (InterruptedException e)
                     {}
                  } else
                  {
                     // Takes the oldest request first, so downloads are admitted in the order they
                     // were submitted.
                     Runnable r = (Runnable) threadQueue.elementAt(0);
                     threadQueue.removeElementAt(0);
                     threadPool.addElement(r);
                     // Wakes the dispatcher so it starts the newly admitted task.
                     FeedItemImageDownload.this.notifyAll();
                  }
               }
            }
         }
      };
      t.start();
   }

   public synchronized void downloadImage(final String feedItem, final ImageDownloadListener listener)
   {
      Runnable r = new Runnable()
      {
         public void run()
         {
            Bitmap result = downloadImageForItem(feedItem);
            // The listener runs on the worker thread before the pool slot is released.
            if (listener != null)
               listener.completed(result);
            
            synchronized (FeedItemImageDownload.this)
            {
               if (FeedItemImageDownload.this.runningThreads.contains(this))
                  FeedItemImageDownload.this.runningThreads.removeElement(this);

               if (FeedItemImageDownload.this.threadPool.contains(this))
               {
                  FeedItemImageDownload.this.threadPool.removeElement(this);
                  // Freeing the slot and notifying lets the lookup thread admit the next queued
                  // request.
                  FeedItemImageDownload.this.notifyAll();
               }
            }
         }
      };
      threadQueue.addElement(r);
      this.notifyAll();
   }

   protected Bitmap downloadImageForItem(String feedItem)
   {
      // A null item skips the network, and the listener still receives null.
      if (feedItem == null)
         return null;

      Bitmap b = NetworkUtils.getBitmap(feedItem);
      return b;
   }


   public void terminateThreadPool()
   {
      // Only clears the flag; each loop stops when it next tests it.
      running = false;
   }

   public interface ImageDownloadListener
   {
      public void completed(Bitmap b);
   }
}
