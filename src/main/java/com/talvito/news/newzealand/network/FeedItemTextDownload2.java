package com.talvito.news.newzealand.network;

import java.util.Vector;

public class FeedItemTextDownload2
{
   private static final int THREAD_POOL_SIZE = 4;

   private static FeedItemTextDownload2 instance;
   private Vector threadPool = new Vector(THREAD_POOL_SIZE);
   private Vector threadQueue = new Vector();
   private Vector runningThreads = new Vector();
   private boolean downloadStarted;
   private boolean running;

   public static FeedItemTextDownload2 getInstance2()
   {
      if (instance == null)
         instance = new FeedItemTextDownload2();

      instance.startDownload();

      return instance;
   }

   private FeedItemTextDownload2() {}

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
               synchronized (FeedItemTextDownload2.this)
               {
                  if (threadPool.size() == 0)
                  {
                     try
                     {
                        FeedItemTextDownload2.this.wait();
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
               synchronized (FeedItemTextDownload2.this)
               {
                  if (threadQueue.size() == 0)
                  {
                     try
                     {
                        FeedItemTextDownload2.this.wait();
                     }
                     catch (InterruptedException e)
                     {}
                  }
                  else if (threadPool.size() >= THREAD_POOL_SIZE)
                  {
                     try
                     {
                        FeedItemTextDownload2.this.wait();
                     }
                     catch (InterruptedException e)
                     {}
                  }
                  else
                  {
                     Runnable r = (Runnable) threadQueue.elementAt(0);
                     threadQueue.removeElementAt(0);
                     threadPool.addElement(r);
                     FeedItemTextDownload2.this.notifyAll();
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
            if (listener != null)
               listener.completed(result);

            synchronized (FeedItemTextDownload2.this)
            {
               if (FeedItemTextDownload2.this.runningThreads.contains(this))
                  FeedItemTextDownload2.this.runningThreads.removeElement(this);

               if (FeedItemTextDownload2.this.threadPool.contains(this))
               {
                  FeedItemTextDownload2.this.threadPool.removeElement(this);
                  FeedItemTextDownload2.this.notifyAll();
               }
            }
         }
      };
      threadQueue.addElement(r);
      this.notifyAll();
   }

   protected String downloadTextForItem(String url)
   {
      return null;
   }

   public void terminateThreadPool()
   {
      running = false;
   }

   public interface TextDownloadListener
   {
      public void completed(String text);
   }
}
