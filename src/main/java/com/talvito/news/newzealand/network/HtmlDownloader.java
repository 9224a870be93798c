/*
 * Saves linked web pages for offline reading. downloadHTML creates one low-priority
 * HtmlDownloadThread per feed item, starts them all and blocks until each has ended. Each thread
 * fetches its page, follows a script redirect when the body is short, has images (unless blocked
 * in settings) and linked stylesheets and scripts saved locally, and rewrites their URLs in the
 * markup. It then writes the HTML to a file in a folder on external storage and records that
 * file's URI in the item's content column. The Accept header and the storage folder are built once
 * and cached in static fields.
 */
package com.talvito.news.newzealand.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.talvito.news.newzealand.NewsApplication;
import com.talvito.news.newzealand.R;
import com.talvito.news.newzealand.model.FeedItemModel;
import com.talvito.news.newzealand.model.ModelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlDownloader
{
   private static Header acceptHeader;
   /**
    * Cached after the first build; stays null if building the path threw, which makes downloadHTML
    * return without doing anything.
    */
   private static File htmlDataFolder;

   public static File getHTMLDataFolder()
   {
      if (htmlDataFolder == null)
      {
         try
         {
            File root = Environment.getExternalStorageDirectory();
            String appname = NewsApplication.getInstance().getResources().getString(R.string.app_name);
            htmlDataFolder = new File(root, appname);
            // Resulting path is external storage, then the app name, then OfflineHTMLs; the mkdirs
            // result is not checked.
            htmlDataFolder = new File(htmlDataFolder, "OfflineHTMLs");
            if (!htmlDataFolder.exists())
               htmlDataFolder.mkdirs();
         }
         catch (Exception e)
         {}
      }

      return htmlDataFolder;
   }

   public static void downloadHTML(List<FeedItemModel> models, Context context)
   {
      File htmlFolder = getHTMLDataFolder();
      if (htmlFolder == null)
         return;

      int size = models.size();
      List<HtmlDownloadThread> threads = new ArrayList<HtmlDownloader.HtmlDownloadThread>();
      for (int i = 0; i < size; i++)
      {
         FeedItemModel model = models.get(i);

         String url = model.getLink();
         HttpGet httpget = new HttpGet(url);
         // Every request carries the same cached Accept header.
         httpget.setHeader(getAcceptHeader(context));

         // Each thread gets its own request, the item id it will update and the target folder.
         HtmlDownloadThread t = new HtmlDownloadThread(context, MultiThreadedHttpClient.getHttpClient(context), httpget, model.id, htmlFolder);
         threads.add(t);
      }

      // All threads start before any join, so pages download in parallel and the caller waits as
      // long as the slowest.
      Iterator<HtmlDownloadThread> i = threads.iterator();
      while (i.hasNext())
         i.next().start();

      i = threads.iterator();
      while (i.hasNext())
      {
         try
         {
            i.next().join();
         }
         catch (InterruptedException e)
         {
            // Restores the interrupt flag and goes on joining the remaining threads.
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Returns the target of a script redirect, or an empty string when none is found.
    */
   private static String getJSRedirect(String js)
   {
      String ret = "";
      if (js.length() == 0)
         return ret;

      // Matches key = value; statements whose key has no whitespace, semicolon, brace or closing
      // parenthesis; . stops at a line break and .* is greedy, so a match ends at the last
      // semicolon on its line.
      Pattern p = Pattern.compile("[^\\s^;^\\{^)]*\\s*=\\s*.*;", Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(js);
      Map<String, String> map = new HashMap<String, String>();
      String onKey = null;

      while (m.find())
      {
         String s = m.group(0);
         int index = s.indexOf('=');
         if (index > 0)
         {
            String key = s.substring(0, index).trim();
            String value = s.substring(index + 1).trim();

            if (value.endsWith(";"))
               value = value.substring(0, value.length() - 1);

            map.put(key, value);

            // If several assignments name a location or navigate target, the last one wins.
            if (key.contains(".location") || key.contains("location.") || key.contains(".navigate"))
               onKey = value;
         }
      }

      String value = onKey;
      if (value != null)
      {
         // One level of indirection: with "var u = 'page.html';" and "window.location = u;" on
         // separate lines, onKey is "u", the map gives "'page.html'", and the quotes are then
         // stripped to return "page.html".
         if (map.containsKey(value))
            value = map.get(value);

         ret = value;

         // Only matching surrounding quotes are removed; an unquoted expression comes back as
         // written.
         if ((ret.startsWith("'") && ret.endsWith("'")) || (ret.startsWith("\"") && ret.endsWith("\"")))
            ret = ret.substring(1, ret.length() - 1);
      }

      return ret;
   }

   /**
    * Parsed parts of a page: all inline script text joined together, plus the URLs of linked
    * stylesheets and external scripts.
    */
   private static class HTMLComponents
   {
      public String javascript;
      public List<String> cssLinks;
   }

   private static HTMLComponents getHTMLComponents(String html)
   {
      HTMLComponents ret = new HTMLComponents();

      String js = "";

      Document doc = Jsoup.parse(html);

      Elements els = doc.getElementsByTag("script");
      Iterator<Element> iter = els.iterator();
      while (iter.hasNext())
      {
         Element e = iter.next();
         String code = e.html();
         // Script bodies are joined with no separator, so getJSRedirect sees one string for every
         // script tag.
         js += code;
      }
      ret.javascript = js;

      els = doc.getElementsByAttributeValue("rel", "stylesheet");
      iter = els.iterator();
      List<String> styleLinks = new ArrayList<String>();
      while (iter.hasNext())
      {
         String link = iter.next().attr("href");
         if (link != null)
            styleLinks.add(link);
      }

      // External script URLs go into the same list as stylesheets, so the CSS step fetches and
      // rewrites both.
      els = doc.getElementsByAttributeValue("type", "text/javascript");
      iter = els.iterator();
      while (iter.hasNext())
      {
         Element e = iter.next();
         if (e.hasAttr("src"))
         {
            String link = e.attr("src");
            if (link != null)
               styleLinks.add(link);
         }
      }
      ret.cssLinks = styleLinks;

      return ret;
   }

   static class HtmlDownloadThread extends Thread
   {
      private final HttpClient httpClient;
      /**
       * A fresh context per thread, used for the first request and for any redirect request.
       */
      private final HttpContext context;
      private final Context appContext;
      private HttpGet httpget;
      private final long id;
      private File folder;

      public HtmlDownloadThread(Context context, HttpClient httpClient, HttpGet httpget, long id, File folder)
      {
         this.httpClient = httpClient;
         this.context = new BasicHttpContext();
         this.appContext = context;
         this.httpget = httpget;
         this.id = id;
         this.folder = folder;
         // Minimum priority so these background saves yield to other threads.
         setPriority(MIN_PRIORITY);
      }

      public void run()
      {
         try
         {
            HttpResponse response = httpClient.execute(httpget, context);
            HttpEntity entity = response.getEntity();
            HttpEntity fullContentEntity = entity;

            // Decompress the GZIP encoded stream before proceeding.
            Header contentEncodingHeader = response.getFirstHeader("Content-Encoding");
            // Decompression happens only when the server declares gzip; otherwise the entity is
            // read as it is.
            if (contentEncodingHeader != null && "gzip".equalsIgnoreCase(contentEncodingHeader.getValue()))
               fullContentEntity = new GzipDecompressingEntity(entity);

            // Use the charset of the entity's content type if present,
            // otherwise use a default UTF-8.
            String charset = HTTP.UTF_8;
            // The same charset is later used to write the file, so it is saved in the encoding it
            // was decoded with.
            String responseCharset = EntityUtils.getContentCharSet(fullContentEntity);
            if (responseCharset != null)
               charset = responseCharset;

            String html = EntityUtils.toString(fullContentEntity, charset);

            if (html == null)
               return;

            // Relative redirect and resource URLs are resolved against this; it becomes the
            // redirect URL if one is followed.
            String baseURL = httpget.getURI().toString();
            // Create a new HTMLComponents
            HTMLComponents hc = getHTMLComponents(html);

            // If the length is small, it's likely a JavaScript redirect
            if (html.length() < 384)
            {
               // Only bodies under 384 characters are checked for a script redirect; longer pages
               // go straight on to saving.
               String js = hc.javascript;
               String redirect = getJSRedirect(js);
               if (redirect.length() > 0)
               {
                  // A redirect not starting with "http:" is resolved against the page URL; if
                  // resolving throws, it is used unchanged.
                  if (!redirect.startsWith("http:"))
                  {
                     try
                     {
                        URI uri = new URI(baseURL);
                        redirect = uri.resolve(redirect).toString();
                     }
                     catch (Exception e)
                     {}
                  }

                  httpget = new HttpGet(redirect);
                  response = httpClient.execute(httpget, context);
                  entity = response.getEntity();
                  if (entity != null)
                  {
                     contentEncodingHeader = response.getFirstHeader("Content-Encoding");
                     if (contentEncodingHeader != null && "gzip".equalsIgnoreCase(contentEncodingHeader.getValue()))
                        entity = new GzipDecompressingEntity(entity);
                     responseCharset = EntityUtils.getContentCharSet(entity);
                     if (responseCharset != null)
                        charset = responseCharset;

                     String s = EntityUtils.toString(entity, charset);
                     // An empty or missing body from the redirect keeps the first page, its base
                     // URL and its parsed parts.
                     if (s != null && s.length() > 0)
                     {
                        html = s;
                        baseURL = httpget.getURI().toString();
                        hc = getHTMLComponents(html);
                     }
                  }
               }
            }

            // Check if the setting to see images is off,
            // if it's off then don't bother retrieving the images
            if (!NewsApplication.getInstance().isImagesBlocked(appContext))
            {
               List<ImageDownloader.OfflineImageDownloadRunnable> runnables = ImageDownloader.downloadImagesForOfflineView(html, baseURL, httpClient);
               if (runnables != null && runnables.size() > 0)
               {
                  for (ImageDownloader.OfflineImageDownloadRunnable r : runnables)
                  {
                     if (r.isSuccess())
                     {
                        String url = r.getUrl();
                        String target = r.getSavedUrl();
                        // Plain text replacement, so every occurrence of the original URL in the
                        // markup points at the saved copy.
                        html = html.replace(url, target);
                     }
                  }
               }
            }

            // Save linked stylesheets and scripts into local files
            List<String> cssLinks = hc.cssLinks;
            // Runs whatever the image setting, using the links parsed from whichever page was
            // kept.
            List<CSSDownloader.OfflineCSSDownloadRunnable> runnables = CSSDownloader.downloadCSSForOfflineView(cssLinks, baseURL, httpClient);
            if (runnables != null && runnables.size() > 0)
            {
               for (CSSDownloader.OfflineCSSDownloadRunnable r : runnables)
               {
                  if (r.isSuccess())
                  {
                     String url = r.getUrl();
                     String target = r.getSavedUrl();
                     html = html.replace(url, target);
                  }
               }
            }

            // Save HTML to file
            saveHTML(appContext, html, httpget.getURI().toString(), id, charset);
         }
         catch (Exception e)
         {
            // Any failure in fetching, parsing or processing ends here, so no file is written and
            // nothing is recorded for the item.
            httpget.abort();
         }
      }

      /**
       * Writes the page under a generated unique name with an .html suffix, then stores its file
       * URI in the content column of the row with the matching _id.
       */
      private void saveHTML(Context context, String html, String url, long id, String encoding)
      {
         String name = NetworkUtils.generateUniqueID();
         name += ".html";

         File file = new File(folder, name);
         OutputStream os = null;
         try
         {
            os = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
            writer.write(html);
            writer.flush();
            os.close();

            String path = file.toURI().toString();
            ContentValues cv = new ContentValues();
            cv.put("content", path);

            // Reached only after the file closed without error; an IOException skips this update
            // and just closes the stream.
            ModelManager.updateFeedItem(context, cv, "_id=?", new String[] { id + "" });
         }
         catch (IOException e)
         {
            try
            {
               if (os != null)
                  os.close();
            }
            catch (IOException ignored)
            {}
         }
      }
   }

   /**
    * Synchronized so concurrent callers build the header once; later calls return the cached
    * value.
    */
   private synchronized static Header getAcceptHeader(Context context)
   {
      if (acceptHeader != null)
         return acceptHeader;

      String value = "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5";
      boolean flashSupported = false;

      try
      {
         PackageManager pm = context.getPackageManager();
         // Throws when the package is not installed, which leaves flashSupported false.
         PackageInfo pi = pm.getPackageInfo("com.adobe.flashplayer", 0);
         String flashVersion = pi.versionName;
         if (flashVersion != null)
            flashSupported = true;
      }
      catch (Exception e)
      {}

      // Puts the Shockwave Flash MIME type ahead of the others only when that package reports a
      // version name.
      if (flashSupported)
         value = "application/x-shockwave-flash," + value;

      acceptHeader = new BasicHeader("Accept", value);
      return acceptHeader;
   }
}
