/*
 * Queues text download requests and runs them on at most four worker threads, passing each result
 * to a listener. downloadText appends a task to the waiting queue; a lookup thread admits queued
 * tasks into the pool while it has room, and a dispatcher thread starts a Thread for every pool
 * entry it has not started yet. When a task ends it leaves the running list and the pool and
 * notifies, so the lookup thread can admit another. The queue, pool and running list share the
 * instance monitor, which both loops also wait on.
 */
package com.talvito.news.newzealand.network;

import java.util.Vector;

public class FeedItemTextDownload
{
   /**
    * Pool limit; a fifth request waits in threadQueue until one of four running tasks finishes.
    */
   private static final int THREAD_POOL_SIZE = 4;

   private static FeedItemTextDownload instance;
   private Vector threadPool = new Vector(THREAD_POOL_SIZE);
   private Vector threadQueue = new Vector();
   /**
    * Tracks which pool entries already have a Thread, because a task remains in threadPool for its
    * whole run.
    */
   private Vector runningThreads = new Vector();
   private boolean downloadStarted;
   private boolean running;

   public static FeedItemTextDownload getInstance()
   {
      if (instance == null)
         instance = new FeedItemTextDownload();

      // Repeated calls are harmless: startDownload launches the background threads only once.
      instance.startDownload();

      return instance;
   }

   private FeedItemTextDownload() {}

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
               synchronized (FeedItemTextDownload.this)
               {
                  // An empty pool puts the dispatcher to sleep until a notifyAll on this instance.
                  if (threadPool.size() == 0)
                  {
                     try
                     {
                        FeedItemTextDownload.this.wait();
                     }
                     catch (InterruptedException e)
                     {}
                  }
                  else
                  {
                     int size = threadPool.size();
                     for (int i = 0; i < size; i++)
                     {
                        Runnable r = (Runnable) threadPool.elementAt(i);
                        // Skips tasks already started so each request gets exactly one Thread.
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
               synchronized (FeedItemTextDownload.this)
               {
                  if (threadQueue.size() == 0)
                  {
                     try
                     {
                        FeedItemTextDownload.this.wait();
                     }
                     catch (InterruptedException e)
                     {}
                  }
                  else if (threadPool.size() >= THREAD_POOL_SIZE)
                  {
                     try
                     {
                        FeedItemTextDownload.this.wait();
                     }
                     catch (InterruptedException e)
                     {}
                  }
                  else
                  {
                     // Admits the head of the queue, keeping first-in, first-out order.
                     Runnable r = (Runnable) threadQueue.elementAt(0);
                     threadQueue.removeElementAt(0);
                     threadPool.addElement(r);
                     // Wakes the dispatcher to start the admitted task.
                     FeedItemTextDownload.this.notifyAll();
                  }
               }
            }
         }
      };
      t.start();
   }

   public synchronized void downloadText(final String url, final TextDownloadListener listener)
   {
      Runnable r = new Runnable()
      {
         public void run()
         {
            String result = downloadTextForItem(url);
            // The callback happens on the worker thread; a null listener means the result is
            // dropped.
            if (listener != null)
               listener.completed(result);

            synchronized (FeedItemTextDownload.this)
            {
               if (FeedItemTextDownload.this.runningThreads.contains(this))
                  FeedItemTextDownload.this.runningThreads.removeElement(this);

               if (FeedItemTextDownload.this.threadPool.contains(this))
               {
                  FeedItemTextDownload.this.threadPool.removeElement(this);
                  // Releases the slot and wakes the lookup thread to admit the next request.
                  FeedItemTextDownload.this.notifyAll();
               }
            }
         }
      };
      threadQueue.addElement(r);
      // Wakes the lookup thread if it was waiting for an empty queue to fill.
      this.notifyAll();
   }

   protected String downloadTextForItem(String url)
   {
      return null;
   }

   public void terminateThreadPool()
   {
      // Sets the flag only; the loops end at their next check.
      running = false;
   }

   public interface TextDownloadListener
   {
      public void completed(String text);
   }
}
