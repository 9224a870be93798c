package com.talvito.news.newzealand.network;

import android.content.Context;

import com.talvito.news.newzealand.model.DataChangedListener;
import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits feed text into items between getOpenTag() and getCloseTag(); subclasses pull the fields
 * out of each item's text.
 */
abstract class FeedParser
{

   boolean cancelled = false;
   private DataChangedListener dataChangedListener;
   private String baseURL;

   public FeedParser(DataChangedListener dataChangedListener, String baseURL)
   {
      this.dataChangedListener = dataChangedListener;
      this.baseURL = baseURL;
   }

   public void cancel()
   {
      // Checked only before each item, so batches already inserted stay in the database.
      cancelled = true;
   }

   protected abstract String getOpenTag();

   protected abstract String getCloseTag();

   protected abstract String parseLinkForImage(String feedContent);

   protected abstract String parseTitle(String feedContent);

   protected abstract String parseLink(String feedContent);

   protected abstract String parsePubDate(String feedContent);

   protected abstract String parseDescription(String feedContent);


   public List<FeedItemModel> parse(String feedContent, Context context,
         String path, boolean autofetch, int priority, boolean push)
   {
      String openTag = getOpenTag();
      String closeTag = getCloseTag();

      // Skip the open tag plus the one character that follows it
      int inc = openTag.length() + 1;
      int index = feedContent.indexOf(openTag);
      int startIndex, endIndex;
      String feedItemData;
      boolean calledChanged = false;
      List<FeedItemModel> models = new ArrayList<FeedItemModel>(FastFeedDownload.BATCH_COUNT);
      List<FeedItemModel> ret = new ArrayList<FeedItemModel>();
      while (index != -1 && !cancelled)
      {
         startIndex = index;
         // The close tag is searched from the item's start. An item with no close tag ends
         // parsing, and the items before it are still inserted.
         endIndex = feedContent.indexOf(closeTag, startIndex);
         if (endIndex == -1)
            break;
         feedItemData = feedContent.substring(startIndex + inc, endIndex);
         FeedItemModel model = parseFeedItem(feedItemData);
         model.path = path;
         model.rowFeedItemData = feedItemData;
         parseImageLink(model);
         // The next item is searched for after this item's close tag.
         index = feedContent.indexOf(openTag, endIndex);

         // Only keep articles that have a title and a link
         if (model.getTitle() != null && model.getLink() != null)
         {
            // Clean up the title.
            model.setTitle(FastFeedDownload.fixTitle(model.getTitle()));

            // Unescape &amp; in links.
            String s = model.getLink();
            String temp = "&amp;";
            if (s.contains(temp))
               s = s.replace(temp, "&");
            model.setLink(s);

            models.add(model);
            // Items are stored in batches of BATCH_COUNT, so the listener can hear about new data
            // before the whole feed is parsed.
            if (models.size() == FastFeedDownload.BATCH_COUNT)
            {
               List<FeedItemModel> returnedItems = insertItems(context, models, path, autofetch, priority);
               // Each batch gets lower priorities than the one before. If BATCH_COUNT were 20 and
               // priority started at 100, the second batch would start at 80.
               priority -= models.size();
               ret.addAll(returnedItems);
               models.clear();

               // Let's notify the DataChangedListener we have some new data!
               if (!calledChanged && returnedItems.size() > 0)
               {
                  if (dataChangedListener != null)
                     dataChangedListener.onDataChanged();
                  calledChanged = true;
               }
            }
         }
      }

      // The remainder is always below BATCH_COUNT here, because full batches are cleared as soon
      // as they are inserted.
      if (models.size() > 0 && models.size() < FastFeedDownload.BATCH_COUNT)
      {
         List<FeedItemModel> returnedItems = insertItems(context, models, path, autofetch, priority);
         ret.addAll(returnedItems);
      }
      return ret;
   }

   /**
    * Exceptions from the bulk insert are dropped. Only models whose id is not -1 afterwards are
    * returned.
    */
   private List<FeedItemModel> insertItems(Context context, List<FeedItemModel> models, String path, boolean autofetch, int priority)
   {
      int size = models.size();
      try
      {
         ModelManager.bulkInsertFeedItems(context, models, autofetch, priority);
      }
      catch (Exception e)
      {}
      
      List<FeedItemModel> ret = new ArrayList<FeedItemModel>(size);
      for (int i = 0; i < size; i++)
      {
         FeedItemModel m = models.get(i);
         if (m.id != -1)
            ret.add(m);
      }
      return ret;
   }

   protected FeedItemModel parseFeedItem(String feedItemData)
   {
      FeedItemModel model = new FeedItemModel();

      model.setTitle(parseTitle(feedItemData));

      model.setLink(parseLink(feedItemData));

      String pubDate = parsePubDate(feedItemData);
      if (pubDate != null)
         pubDate = pubDate.trim();
      model.setPubDate(pubDate);

      model.setDescription(parseDescription(feedItemData));

      return model;
   }

   public void parseImageLink(FeedItemModel model)
   {
      String feedItemData = model.rowFeedItemData;
      String imageUrl = parseLinkForImage(feedItemData);
      // With no image link in the item, fall back to the description, passed through
      // simpleEscapeHTML and then getImageUrl.
      if (imageUrl == null || imageUrl.length() == 0)
      {
         String intro = model.getDescription();
         if (intro != null)
         {
            intro = FastFeedDownload.simpleEscapeHTML(intro);
            imageUrl = FastFeedDownload.getImageUrl(intro);
         }
      }

      model.setImageUrl(imageUrl);
   }
}
