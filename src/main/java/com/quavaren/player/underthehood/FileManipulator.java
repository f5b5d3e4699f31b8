/*
 * Downloads content files from the server into per-id folders under Storage.appRootDirectory(),
 * and overwrites a few leading bytes of cached JPEG and PDF files with fixed tables that the
 * matching demanipulate methods write back. The download methods share one pattern: build a target
 * path, reuse an existing file where the method's skip rule allows, stream the HTTP body into the
 * path plus ".temp", then rename it onto the target, logging any exception to Log and ErrorLog
 * instead of throwing. Page images are then shrunk by probeAndCorrectBitmapDim to fit
 * maxTextureSize, which setMaxTextureSize provides, and only afterwards get their header bytes
 * overwritten. The volatile terminate flag lets another thread cut short sleepNow, both
 * downloadFromUrl variants and downloadLargeFile. Cover, other and large files carry a serial
 * number, and after each download a background thread deletes the lower-numbered copies.
 */
package com.quavaren.player.underthehood;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.objects.Misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileManipulator
{
   /**
    * Log tag for every Log call here; ANAME prefixes each error message so the log shows which
    * class produced it.
    */
   private static final String TAG = "ZenneVel5";
   private static final String ANAME = "FileManipulator";


   private static final String DOT = ".";
   private static final String SLASH = "/";

   /**
    * Scratch buffer sizes given to the bitmap decoder through inTempStorage; the small one is
    * chosen when extremelyLowMemoryDevice is set.
    */
   private static final int BMP_DECODER_TEMP_STORAGE_SMALL = 16*1024;
   private static final int BMP_DECODER_TEMP_STORAGE_LARGE = 1*1024*1024;

   /**
    * Cooperative stop flag, volatile so a value written by another thread is seen by the read
    * loops of downloadFromUrl, downloadFromUrlWithReferer and downloadLargeFile and by sleepNow.
    * Only downloadLargeFile resets it to false after stopping; the others leave it set.
    */
   public static volatile boolean terminate = false;
   /**
    * When true, probeAndCorrectBitmapDim decodes in RGB_565, two bytes a pixel instead of four,
    * and uses the small decoder scratch buffer and a 4 KB output buffer instead of 64 KB.
    */
   public static boolean extremelyLowMemoryDevice = false;
   /**
    * Largest width or height in pixels a page image may keep; it stays 0 until setMaxTextureSize
    * is called.
    */
   public static int maxTextureSize;
   /**
    * Timeouts in milliseconds applied to each HttpURLConnection opened here: 5 s to connect and 10
    * s without data while reading.
    */
   public static final int CONNECT_TIMEOUT = 5000;
   public static final int READ_TIMEOUT = 10000;
   /**
    * Sizes of 1, 4, 8 and 64 KB, each used for both the read chunk array and the
    * BufferedInputStream that feeds it.
    */
   public static final int CAPACITY_SMALL = 1024;
   public static final int CAPACITY_MEDIUM = 1024 * 4;
   public static final int CAPACITY_LARGE = 1024 * 8;
   public static final int CAPACITY_XLARGE = 1024 * 64;
   /**
    * Downloads stream into the target name plus this suffix and are renamed only after the stream
    * ends, so a transfer cut off midway never sits under the final name.
    */
   private static final String TEMP_SUFFIX = ".temp";
   /**
    * Value InputStream.read returns at end of stream.
    */
   private static final int NO_MORE = -1;

   /**
    * Byte tables applied from the start of a file: an entry of -1 leaves that byte as it is, any
    * other entry is written over it, write keeping the low 8 bits. Each overwrite table and its
    * header table have -1 at the same positions, so demanipulating writes back exactly the
    * positions manipulating changed: positions 0 to 3 and 6 to 9 of a JPEG, position 3 of a PDF.
    */
   private static final int OVERWRITE_JPEG_BY[] = new int[]{0x50,0x4B,3,4,-1,-1,9,0,8,0};
   public static final int HEADER_JPEG[] = new int[]{0xFF,0xD8,0xFF,0xE0,-1,-1,0x4A,0x46,0x49,0x46};

   private static final int OVERWRITE_PDF_BY[] = new int[]{-1,-1,-1,0x66};
   public static final int HEADER_PDF[] = new int[]{-1,-1,-1,70};

   /**
    * Fetches theUrl into theFileName and returns true, or false after logging any exception.
    * theProgressIndicator, when not null, grows by each chunk's byte count, so its total equals
    * the bytes written. If terminate stops the loop, the partial data stays in the temp file, the
    * target is not replaced, and the method still returns true.
    */
   public static boolean downloadFromUrl(String theUrl, String theFileName, Misc.OutInt theProgressIndicator)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      byte aData[] = new byte[CAPACITY_SMALL];
      int aRawsCnt = 0;

      aTargetFile = new File(theFileName);
      // The parent folder is made first because FileOutputStream cannot create a file in a missing
      // folder. getParent gives null for a bare name without a folder, and new File(null) then
      // throws before the try, so theFileName has to include a folder.
      aParentDir = new File(aTargetFile.getParent());
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      try
      {
         // The URL passes through Common.serverUrl before it is opened.
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         // getInputStream sends the request and throws for an HTTP error status, so a server error
         // lands in the catch block before any temp file is created.
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_SMALL);
         aTempName = theFileName + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         // The flag is checked once per chunk, so a stop takes effect only after the current read
         // returns, which can take up to READ_TIMEOUT.
         while (!terminate)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_SMALL);
            if (aRawsCnt == NO_MORE)
               break;
            // read can return fewer bytes than the buffer holds, so only aRawsCnt bytes are
            // written and counted.
            aTempStream.write(aData, 0, aRawsCnt);
            if (theProgressIndicator != null)
               theProgressIndicator.add(aRawsCnt);
         }
         // Closing before the rename means the file is complete and no longer held open when it
         // appears under its final name.
         aTempStream.close();
         // After a stop, the next call reopens the temp name with FileOutputStream, which
         // truncates it, so a download always starts again from the first byte.
         if (!terminate)
            aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadFromUrl(" + theUrl + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
         return false;
      }

      return (true);
   }

   /**
    * Same steps and return rules as downloadFromUrl, plus a Referer header when theReferer is not
    * null. The header is set before getInputStream, because request properties can no longer be
    * changed once the request has gone out.
    */
   public static boolean downloadFromUrlWithReferer(String theUrl, String theFileName, Misc.OutInt theProgressIndicator, String theReferer)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      byte aData[] = new byte[CAPACITY_SMALL];
      int aRawsCnt = 0;


      aTargetFile = new File(theFileName);
      aParentDir = new File(aTargetFile.getParent());
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         if (theReferer != null)
            aConnection.setRequestProperty("Referer", theReferer);
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_SMALL);
         aTempName = theFileName + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (!terminate)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_SMALL);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
            if (theProgressIndicator != null)
               theProgressIndicator.add(aRawsCnt);
         }
         aTempStream.close();
         if (!terminate)
            aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadFromUrlWithReferer(" + theUrl + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
         return false;
      }

      return (true);
   }




   /**
    * Downloads page image theSerialNum of content theId, named by Common.constructPageName, and
    * returns its path, or null when any step throws. The image is shrunk before its leading bytes
    * are overwritten. That order matters because probeAndCorrectBitmapDim re-encodes the whole
    * file, which would write a fresh header over the changed bytes.
    */
   public static String downloadPageResource(String theUrl, int theId, int theSerialNum, boolean theBackgroundRunning)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;

      aParentDir = new File(getRootDirectory(theId));
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Common.constructPageName(theSerialNum);
      aTargetFile = new File(aFilePath);
      // Reuse happens only for background runs, and only when the file exceeds 1000 bytes. That
      // bar is stricter than the length above 0 used by the other page methods, so a tiny leftover
      // is fetched again; a foreground call always downloads.
      if (aTargetFile.exists() && theBackgroundRunning && (aTargetFile.length() > 1000))
         return(aFilePath);
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
         aTempName = aFilePath + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (true)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
         }
         aTempStream.close();
         aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
         probeAndCorrectBitmapDim(aFilePath);  // trim oversize (in megapixels) image
         manipulateFile_JPEG(aFilePath);  // make JPEG file undistinguishable
      }
      catch (Exception e)
      {
         // A null result tells the caller nothing usable was produced, even though a file from an
         // earlier run may still exist at that path.
         aFilePath = null;
         final String ERROR = ANAME + ".downloadPageResource(" + theId + "." + theSerialNum + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }

      return (aFilePath);
   }




   /**
    * Thread variant of downloadPageResource: it adds each chunk's byte count to theRead, which
    * must not be null, and returns the path even after a logged failure, so the caller has to
    * check the file itself.
    */
   public static String downloadPageResourceForThread(String theUrl, int theId, int theSerialNum, boolean theBackgroundRunning, Misc.OutInt theRead)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;

      aParentDir = new File(getRootDirectory(theId));
      // Only the call for serial 1 creates the folder; later serials rely on it existing, and if
      // it does not, opening the temp stream throws and the error is logged.
      if ((theSerialNum == 1) && !aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Common.constructPageName(theSerialNum);
      aTargetFile = new File(aFilePath);
      if (aTargetFile.exists() && theBackgroundRunning && (aTargetFile.length() > 0))
         return(aFilePath);
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
         aTempName = aFilePath + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (true)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
            theRead.add(aRawsCnt);
         }
         aTempStream.close();
         aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
         probeAndCorrectBitmapDim(aFilePath);  // trim oversize (in megapixels) image
         manipulateFile_JPEG(aFilePath);  // make JPEG file undistinguishable
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadPageResourceForThread(" + theId + "." + theSerialNum + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }

      return (aFilePath);
   }



   /**
    * Downloads one gallery image and returns null for a null URL, otherwise the path, even after a
    * logged failure. The name joins Common.md5 of the item id, the gallery size, a size suffix and
    * ".gallery", so each item keeps separate thumb, normal and big copies. Item 42 in a gallery of
    * 10 at GALLERY_IMAGE_THUMB becomes the hash of "42" followed by ".10.thumb.gallery".
    */
   public static String downloadPhotoGalleryResource(String theUrl, int theId, int theItemId, int theGallerySize, int theSize, boolean theBackgroundRunning, Misc.OutInt theRead)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;
      String aSizeSuffix = null;

      if (theUrl == null)
         return(null);
      aParentDir = new File(getRootDirectory(theId));
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      // An unknown size code falls back to ".normal", so it reads and overwrites the same file as
      // GALLERY_IMAGE_NORMAL.
      switch (theSize)
      {
         case Constants.GALLERY_IMAGE_THUMB: {aSizeSuffix = ".thumb";break;}
         case Constants.GALLERY_IMAGE_NORMAL: {aSizeSuffix = ".normal";break;}
         case Constants.GALLERY_IMAGE_BIG: {aSizeSuffix = ".big";break;}
         default: {aSizeSuffix = ".normal";break;}
      }
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Common.md5(Integer.toString(theItemId)) + DOT + Integer.toString(theGallerySize) + aSizeSuffix + ".gallery";
      aTargetFile = new File(aFilePath);
      if (aTargetFile.exists() && theBackgroundRunning && (aTargetFile.length() > 0))
         return(aFilePath);
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
         aTempName = aFilePath + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (true)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
            theRead.add(aRawsCnt);
         }
         aTempStream.close();
         aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadPhotoGalleryResource(" + theId + "." + theItemId + "." + theGallerySize + "." + theSize + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }

      return (aFilePath);
   }



   /**
    * Builds the path downloadPictureResource saves to, so a picture can be looked up without
    * downloading it. The download resolves its folder with getAbsolutePath, so the two strings
    * match when Storage.appRootDirectory() is already absolute.
    */
   public static String constructPictureFileName(int theId, int theItemId)
   {
      return(Storage.appRootDirectory() + (theId + SLASH) + Common.md5(theItemId + ".picture"));
   }




   /**
    * Downloads a standalone picture under the hashed name built the same way as
    * constructPictureFileName. A background call reuses an existing non-empty file, a null URL
    * returns null, and a failed download still returns the path.
    */
   public static String downloadPictureResource(String theUrl, int theId, int theItemId, boolean theBackgroundRunning, Misc.OutInt theRead)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;

      if (theUrl == null)
         return(null);
      aParentDir = new File(getRootDirectory(theId));
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Common.md5(theItemId + ".picture");
      aTargetFile = new File(aFilePath);
      if (aTargetFile.exists() && theBackgroundRunning && (aTargetFile.length() > 0))
         return(aFilePath);
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
         aTempName = aFilePath + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (true)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
            theRead.add(aRawsCnt);
         }
         aTempStream.close();
         aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadPictureResource(" + theId + "." + theItemId + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }

      return (aFilePath);
   }


   /**
    * Downloads cover theSerialNum for content theId as "<id>.cover.<serial>", so id 7, serial 3
    * gives 7.cover.3. Unlike the other methods, it reuses any existing non-empty file whatever the
    * run mode.
    */
   public static String downloadCoverResource(String theUrl, int theId, int theSerialNum)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;

      if (theUrl == null)
         return(null);
      // Covers for all ids share one "covers" folder directly under the root, not inside the id
      // folder.
      aParentDir = new File(Storage.appRootDirectory() + "covers");
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Integer.toString(theId) + ".cover." + Integer.toString(theSerialNum);
      aTargetFile = new File(aFilePath);
      if (aTargetFile.exists() && (aTargetFile.length() > 0))
         return(aFilePath);
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
         aTempName = aFilePath + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (true)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
         }
         aTempStream.close();
         aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadCoverResource(" + theId + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
      // Runs after each download attempt, whether it succeeded or failed; only the early return
      // for an existing file skips it.
      deleteObsoleteCoverResources(theId, theSerialNum);

      return (aFilePath);
   }




   /**
    * Deletes older covers of theId on a minimum-priority thread and returns at once. Starting at
    * theSerialNum - 1, it deletes each existing file downward and stops at the first missing
    * serial. With serial 5 and files 4, 3 and 1 present, it deletes 4 and 3 and stops at the gap
    * at 2, so 1 stays; serial 0 starts at -1 and deletes nothing.
    */
   public static void deleteObsoleteCoverResources(final int theId, final int theSerialNum)
   {
      Runnable aRunnable = null;
      Thread aThread = null;
      final String aPrefix;

      aPrefix = Storage.appRootDirectory() + "covers" + SLASH + Integer.toString(theId) + ".cover.";
      aRunnable = new Runnable()
      {
         final String prefix = aPrefix;
         final int serialNum = theSerialNum - 1;
         @Override
         public void run()
         {
            File aFile = null;

            for (int i = serialNum; i > -1; i--)
            {
               aFile = new File(prefix + i);
               if (aFile.exists())
                  aFile.delete();
               else
                  break;
            }
         }
      };
      aThread = new Thread(aRunnable, "deleteObsoleteCoverResources");
      aThread.setPriority(Thread.MIN_PRIORITY);
      aThread.start();
   }




   /**
    * Downloads a versioned file of type theType for item theItemId as "<item>.<type>.<serial>" in
    * the id's "other" folder. Its reuse rule is the reverse of the page methods: an existing
    * non-empty file is returned only for a foreground call, while a background call always fetches
    * again. The literal URL text "null" returns null only after that reuse check, so a file
    * already on disk still wins.
    */
   public static String downloadOtherResource(String theUrl, int theId, int theItemId, String theType, int theSerialNum, boolean theBackgroundRunning, Misc.OutInt theRead)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;

      if (theUrl == null)
         return(null);
      aParentDir = new File(Storage.appRootDirectory() + Integer.toString(theId) + "/other");
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Integer.toString(theItemId) + DOT + theType + DOT + Integer.toString(theSerialNum);
      aTargetFile = new File(aFilePath);
      if (!theBackgroundRunning && aTargetFile.exists() && (aTargetFile.length() > 0))
         return(aFilePath);
      if (theUrl.equals("null"))
         return(null);
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         // getResponseCode sends the request and reads the status line; every code below 400,
         // redirects included, takes the streaming branch.
         if (aConnection.getResponseCode() < 400)  // normal download
         {
            aConnection.setInstanceFollowRedirects(true);
            anIn = aConnection.getInputStream();
            aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
            aTempName = aFilePath + TEMP_SUFFIX;
            aTempFile = new File(aTempName);
            aTempStream = new FileOutputStream(aTempFile);
            while (true)
            {
               aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
               if (aRawsCnt == NO_MORE)
                  break;
               aTempStream.write(aData, 0, aRawsCnt);
               theRead.add(aRawsCnt);
            }
            aTempStream.close();
            aTempFile.renameTo(aTargetFile);
            aConnection.disconnect();
            anIn.close();
            aBufferedIn.close();
            aTempStream.close();
         }
         else  // download failed -> store server error according to its document
         {
            // For an error status, the response text from Common.getUrlResponse, called with
            // theUrl as passed in, is written under the target name, so the caller receives that
            // text as the file.
            Common.stringToFile(aFilePath, Common.getUrlResponse(theUrl));
         }
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadOtherResource(" + theId + "." + theItemId + "." + theType + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
      // Older serials are cleared after every attempt that gets past the early returns, failed
      // ones included.
      deleteObsoleteOtherResources(theId, theItemId, theType, theSerialNum);

      return (aFilePath);
   }




   /**
    * Gives the path downloadLargeFile writes to, built from the same parts; the download applies
    * getAbsolutePath to its folder, so the strings match when the root is absolute.
    */
   public static String getLargeFileLocalName(int theId, int theItemId, String theType, int theSerialNum)
   {
      return (Storage.appRootDirectory() + Integer.toString(theId) + "/large/" + Integer.toString(theItemId) + DOT + theType + DOT + Integer.toString(theSerialNum));
   }




   /**
    * Downloads a large file into the id's "large" folder in 64 KB chunks; as in
    * downloadOtherResource, reuse happens only for foreground calls. On a terminate stop, the
    * target keeps its previous content and the flag is reset so later downloads run. Older serials
    * are deleted either way, and the path is returned even after a logged failure.
    */
   public static String downloadLargeFile(String theUrl, int theId, int theItemId, String theType, int theSerialNum, boolean theBackgroundRunning, Misc.OutInt theRead)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_XLARGE];
      int aRawsCnt = 0;
      int aTotal = 0;
      long time_start;
      float speed;
      float time;

      if (theUrl == null)
         return(null);
      aParentDir = new File(Storage.appRootDirectory() + Integer.toString(theId) + "/large");
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Integer.toString(theItemId) + DOT + theType + DOT + Integer.toString(theSerialNum);
      aTargetFile = new File(aFilePath);
      if (!theBackgroundRunning && aTargetFile.exists() && (aTargetFile.length() > 0))
         return(aFilePath);
      aTempName = aFilePath + TEMP_SUFFIX;
      aTempFile = new File(aTempName);
      // The start time is taken before connecting, so the logged duration includes connection
      // setup.
      time_start = SystemClock.uptimeMillis();
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_XLARGE);
         aTempStream = new FileOutputStream(aTempFile);
         while (!terminate)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_XLARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
            aTotal += aRawsCnt;
            theRead.add(aRawsCnt);
         }
         aTempStream.close();
         if (!terminate)
         {
            aTempFile.renameTo(aTargetFile);
            // Elapsed milliseconds become seconds, and speed is bytes per second divided by
            // Constants.MEGA, times 8 to count bits. The division is in float, so a zero duration
            // gives infinity rather than an exception.
            time = SystemClock.uptimeMillis() - time_start;
            time /= 1000;
            speed = aTotal / time / Constants.MEGA * 8;
            Log.d(TAG, "downloadLargeFile: id="+ theItemId + " time = " + time + " sec size=" + aTotal + " speed = " + speed + " MBps");
         }
         else
            terminate = false;
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadLargeFile(" + theId + "." + theItemId + "." + theType + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
      deleteObsoleteLargeFiles(theId, theItemId, theType, theSerialNum);

      return (aFilePath);
   }




   /**
    * Same downward deletion as deleteObsoleteCoverResources, applied to
    * "<root><id>/other/<item>.<type>.<n>".
    */
   public static void deleteObsoleteOtherResources(final int theId, final int theItemId, final String theType, final int theSerialNum)
   {
      Runnable aRunnable = null;
      Thread aThread = null;
      final String aPrefix;

      aPrefix = Storage.appRootDirectory() + Integer.toString(theId) + "/other/" + Integer.toString(theItemId) + DOT + theType + DOT;
      aRunnable = new Runnable()
      {
         final String prefix = aPrefix;
         final int serialNum = theSerialNum - 1;
         @Override
         public void run()
         {
            File aFile = null;

            for (int i = serialNum; i > -1; i--)
            {
               aFile = new File(prefix + i);
               if (aFile.exists())
                  aFile.delete();
               else
                  break;
            }
         }
      };
      aThread = new Thread(aRunnable, "deleteObsoleteOtherResources");
      aThread.setPriority(Thread.MIN_PRIORITY);
      aThread.start();
   }



   /**
    * Same downward deletion as deleteObsoleteCoverResources, applied to
    * "<root><id>/large/<item>.<type>.<n>".
    */
   public static void deleteObsoleteLargeFiles(final int theId, final int theItemId, final String theType, final int theSerialNum)
   {
      Runnable aRunnable = null;
      Thread aThread = null;
      final String aPrefix;

      aPrefix = Storage.appRootDirectory() + Integer.toString(theId) + "/large/" + Integer.toString(theItemId) + DOT + theType + DOT;
      aRunnable = new Runnable()
      {
         final String prefix = aPrefix;
         final int serialNum = theSerialNum - 1;
         @Override
         public void run()
         {
            File aFile = null;

            for (int i = serialNum; i > -1; i--)
            {
               aFile = new File(prefix + i);
               if (aFile.exists())
                  aFile.delete();
               else
                  break;
            }
         }
      };
      aThread = new Thread(aRunnable, "deleteObsoleteLargeFiles");
      aThread.setPriority(Thread.MIN_PRIORITY);
      aThread.start();
   }


   /**
    * Opens the file read-write at offset 0 and applies OVERWRITE_JPEG_BY by the table rule,
    * changing bytes in place and leaving the rest of the file alone. The values are fixed, so a
    * repeated call changes nothing further. Failures are logged, not thrown.
    */
   public static void manipulateFile_JPEG(String theFilePath)
   {
      RandomAccessFile anOut = null;

      try
      {
         anOut = new RandomAccessFile(new File(theFilePath), "rw");
         for (int i = 0; i < OVERWRITE_JPEG_BY.length; i++)
         {
            if (OVERWRITE_JPEG_BY[i] != -1)
               anOut.write(OVERWRITE_JPEG_BY[i]);
            else
               anOut.skipBytes(1);
         }
         anOut.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".manipulateFile_JPEG.Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
   }



   /**
    * PDF counterpart of manipulateFile_JPEG: it skips the first three bytes and rewrites only the
    * fourth.
    */
   public static void manipulateFile_PDF(String theFilePath)
   {
      RandomAccessFile anOut = null;

      try
      {
         anOut = new RandomAccessFile(new File(theFilePath), "rw");
         for (int i = 0; i < OVERWRITE_PDF_BY.length; i++)
         {
            if (OVERWRITE_PDF_BY[i] != -1)
               anOut.write(OVERWRITE_PDF_BY[i]);
            else
               anOut.skipBytes(1);
         }
         anOut.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".manipulateFile_PDF.Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
   }



   /**
    * Writes the HEADER_PDF value back at the fourth byte, undoing manipulateFile_PDF for a file
    * that held that value there.
    */
   public static void demanipulateFile_PDF(String theFilePath)
   {
      RandomAccessFile anOut = null;

      try
      {
         anOut = new RandomAccessFile(new File(theFilePath), "rw");
         for (int i = 0; i < HEADER_PDF.length; i++)
         {
            if (HEADER_PDF[i] != -1)
               anOut.write(HEADER_PDF[i]);
            else
               anOut.skipBytes(1);
         }
         anOut.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".demanipulateFile_PDF.Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
   }




   /**
    * Writes HEADER_JPEG's values back at the eight positions manipulateFile_JPEG changes;
    * positions 4 and 5 are untouched by both, so they survive the round trip unchanged.
    */
   public static void demanipulateFile_JPEG(String theFilePath)
   {
      RandomAccessFile anOut = null;

      try
      {
         anOut = new RandomAccessFile(new File(theFilePath), "rw");
         for (int i = 0; i < HEADER_JPEG.length; i++)
         {
            if (HEADER_JPEG[i] != -1)
               anOut.write(HEADER_JPEG[i]);
            else
               anOut.skipBytes(1);
         }
         anOut.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".demanipulateFile_JPEG.Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
   }






   /**
    * Runs manipulateFile_JPEG on a minimum-priority thread and returns at once. Nothing signals
    * completion, so a reader opening the file soon after may still see the earlier bytes.
    */
   public static void manipulateFileAsync_JPEG(final String theFilePath)
   {
      Thread aThread = new Thread(new Runnable()
      {
         final String fileName = theFilePath;
         @Override
         public void run() {manipulateFile_JPEG(fileName);}
      });

      aThread.setPriority(Thread.MIN_PRIORITY);
      aThread.start();
   }



   /**
    * Runs manipulateFile_PDF the same way, on a minimum-priority thread with no completion signal.
    */
   public static void manipulateFileAsync_PDF(final String theFilePath)
   {
      Thread aThread = new Thread(new Runnable()
      {
         final String fileName = theFilePath;
         @Override
         public void run() {manipulateFile_PDF(fileName);}
      });

      aThread.setPriority(Thread.MIN_PRIORITY);
      aThread.start();
   }



   /**
    * Sleeps in 100 ms steps until theTimeout is reached or terminate is set, so a stop wakes it
    * within about one step. Whole steps are counted: a 250 ms timeout sleeps 300 ms, since the
    * steps starting at 0, 100 and 200 are all below 250. Zero or a negative timeout returns at
    * once.
    */
   private static final int SLEEP_STEP = 100;
   public static void sleepNow(long theTimeout)
   {
      long aSlept = 0;

      while (!terminate && (aSlept < theTimeout))
      {
         SystemClock.sleep(SLEEP_STEP);
         aSlept += SLEEP_STEP;
      }
   }


   /**
    * Creates the file, or resizes an existing one to exactly theSize bytes with setLength,
    * truncating a longer file. It returns false after logging if the file cannot be opened or
    * resized.
    */
   public static boolean createEmptyFile(String theFileName, int theSize)
   {
      RandomAccessFile aPad;

      try
      {
         aPad = new RandomAccessFile(theFileName, "rw");
         aPad.setLength(theSize);
         aPad.close();
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".createEmptyFile(" + theSize + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
         return(false);
      }

      return(true);
   }




   /**
    * The result has no trailing separator; callers append SLASH before a file name.
    */
   public static String getRootDirectory(int theId)
   {
      return(Storage.appRootDirectory() + Integer.toString(theId));
   }



   /**
    * Reads only the image bounds first, since inJustDecodeBounds decodes no pixels. When either
    * side exceeds maxTextureSize, the image is decoded, scaled so the larger overflow just fits,
    * and the file is rewritten as a quality-100 JPEG. A file the decoder cannot read reports -1
    * for both sides, so the test fails and the file is left alone.
    */
   private static void probeAndCorrectBitmapDim(String theFilePath)
   {
      BitmapFactory.Options aFactoryOptions = null;
      int aNewWidth = 0;
      int aNewHeight = 0;
      float aReducingFactor = 1;
      FileOutputStream anOut = null;
      BufferedOutputStream anOutBuffered = null;
      Bitmap aSource = null;
      Bitmap aDestination = null;


      aFactoryOptions = new BitmapFactory.Options();
      aFactoryOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(theFilePath, aFactoryOptions);
      if ((maxTextureSize < aFactoryOptions.outHeight) || (maxTextureSize < aFactoryOptions.outWidth))
      {
         // The larger of the two overflow ratios is used, so both sides fit and the aspect ratio
         // holds. With maxTextureSize 2048, 4096x3072 gives max(2.0, 1.5) = 2.0 and becomes
         // 2048x1536. 3000x1000 gives 1.46484375 and becomes 2048x682 after truncation.
         aReducingFactor = Math.max((float)aFactoryOptions.outWidth / maxTextureSize, (float)aFactoryOptions.outHeight / maxTextureSize);
         aNewWidth = (int) (aFactoryOptions.outWidth / aReducingFactor);
         aNewHeight = (int) (aFactoryOptions.outHeight / aReducingFactor);

         aFactoryOptions.inJustDecodeBounds = false;
         // The decoder keeps every n-th pixel, n being the factor rounded down to a power of 2, so
         // an image far above the texture size is not decoded at full size.
         aFactoryOptions.inSampleSize = (int) aReducingFactor;
         aFactoryOptions.inPreferQualityOverSpeed = true;
         aFactoryOptions.inPreferredConfig = (extremelyLowMemoryDevice)? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
         aFactoryOptions.inPurgeable = true;
         aFactoryOptions.inInputShareable = true;
         aFactoryOptions.inScaled = false;
         aFactoryOptions.inTempStorage = new byte[(extremelyLowMemoryDevice)? BMP_DECODER_TEMP_STORAGE_SMALL : BMP_DECODER_TEMP_STORAGE_LARGE];
         aSource = BitmapFactory.decodeFile(theFilePath, aFactoryOptions);
         // Filtered scaling brings the sub-sampled bitmap to the exact target size, and the source
         // is recycled right away to free its pixel memory before encoding.
         aDestination = Bitmap.createScaledBitmap(aSource, aNewWidth, aNewHeight, true);
         aSource.recycle();
         new File(theFilePath).delete();
         try
         {
            anOut = new FileOutputStream(theFilePath);
            anOutBuffered = new BufferedOutputStream(anOut, (extremelyLowMemoryDevice)? CAPACITY_MEDIUM : CAPACITY_XLARGE);
            // The output is always JPEG, whatever format was downloaded.
            aDestination.compress(Bitmap.CompressFormat.JPEG, 100, anOutBuffered);
            aDestination.recycle();
            anOutBuffered.flush();
            anOutBuffered.close();
            anOut.close();
         }
         catch (Exception e)
         {
            final String ERROR = ANAME + ".FileManipulator.probeAndCorrectBitmapDim(w=" + aFactoryOptions.outWidth + " h="+ aFactoryOptions.outHeight + " f=" + aReducingFactor + ").Error: " + Common.formatException(e);
            Log.e(TAG, ERROR);
            ErrorLog.add(ERROR);
         }
      }
   }




   /**
    * Sets the pixel limit that probeAndCorrectBitmapDim compares each side of a page image
    * against.
    */
   public static void setMaxTextureSize(int theSize)
   {
      maxTextureSize = theSize;
   }






   /**
    * Moves theSourceFileName, when given and present, into the "trail" folder as theName plus
    * ".dump", and writes theLabel, when given, into theName plus ".msg". Either argument may be
    * null, and that part is then skipped. Because renameTo moves rather than copies, a successful
    * move removes the source path.
    */
   public static void saveFileToTrail(String theSourceFileName, String theName, String theLabel)
   {
      String aDirName = Storage.appRootDirectory() + "trail";
      File aDir = null;
      File aSourceFile = null;
      File aTargetFile = null;
      FileOutputStream out = null;
      OutputStreamWriter aWriter = null;
      final String EXTENSION = ".dump";
      final String LABEL_EXTENSION = ".msg";

      aDir = new File(aDirName);
      if (!aDir.exists())
         aDir.mkdirs();
      if (theSourceFileName != null)
      {
         aSourceFile = new File(theSourceFileName);
         aTargetFile = new File(aDirName + "/" + theName + EXTENSION);
         // The older dump is deleted first because File.renameTo is not guaranteed to replace an
         // existing target.
         if (aTargetFile.exists())
            aTargetFile.delete();
         if (aSourceFile.exists())
            aSourceFile.renameTo(aTargetFile);
      }
      if (theLabel != null)
      {
         try
         {
            out = new FileOutputStream(aDirName + "/" + theName + LABEL_EXTENSION);
            aWriter = new OutputStreamWriter(out);
            aWriter.write(theLabel);
            aWriter.flush();
            aWriter.close();
         }
         catch (Exception e)
         {
            final String ERROR = ANAME + ".saveFileToTrail.Error: " + Common.formatException(e);
            Log.e(TAG, ERROR);
            ErrorLog.add(ERROR);
         }
      }
   }




   /**
    * PDF page download following downloadPageResource, but named by Common.constructPagePDFName.
    * It accepts a null theRead, returns the path even after a failure, and skips the bitmap check,
    * changing only the fourth byte through manipulateFile_PDF.
    */
   public static String downloadPagePDFResource(String theUrl, int theId, int theSerialNum, boolean theBackgroundRunning, Misc.OutInt theRead)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;

      aParentDir = new File(getRootDirectory(theId));
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Common.constructPagePDFName(theSerialNum);
      aTargetFile = new File(aFilePath);
      if (aTargetFile.exists() && theBackgroundRunning && (aTargetFile.length() > 0))
         return(aFilePath);
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
         aTempName = aFilePath + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (true)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
            if (theRead != null)
               theRead.add(aRawsCnt);
         }
         aTempStream.close();
         aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
         manipulateFile_PDF(aFilePath);  // make PDF file undistinguishable
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadPagePDFResource(" + theId + "." + theSerialNum + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
      return (aFilePath);
   }




   /**
    * HD page variant of downloadPageResource, named by Common.constructHDPageName. Background
    * reuse needs only a non-empty file, and the path is still returned after a logged failure.
    */
   public static String downloadHDPageResource(String theUrl, int theId, int theSerialNum, boolean theBackgroundRunning)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;

      aParentDir = new File(getRootDirectory(theId));
      if (!aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Common.constructHDPageName(theSerialNum);
      aTargetFile = new File(aFilePath);
      if (aTargetFile.exists() && theBackgroundRunning && (aTargetFile.length() > 0))
         return(aFilePath);
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
         aTempName = aFilePath + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (true)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
         }
         aTempStream.close();
         aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
         probeAndCorrectBitmapDim(aFilePath);  // trim oversize (in megapixels) image
         manipulateFile_JPEG(aFilePath);  // make JPEG file undistinguishable
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadHDPageResource(" + theId + "." + theSerialNum + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }

      return (aFilePath);
   }




   /**
    * Thread variant for HD pages: like downloadPageResourceForThread, it creates the folder only
    * for serial 1 and needs a non-null theRead. It returns nothing, so the caller learns of
    * success only by checking the file.
    */
   public static void downloadHDPageResourceForThread(String theUrl, int theId, int theSerialNum, boolean theBackgroundRunning, Misc.OutInt theRead)
   {
      File aTargetFile = null;
      File aParentDir = null;
      BufferedInputStream aBufferedIn = null;
      InputStream anIn = null;
      HttpURLConnection aConnection = null;
      File aTempFile = null;
      FileOutputStream aTempStream = null;
      String aTempName = null;
      String aFilePath = null;
      byte aData[] = new byte[CAPACITY_LARGE];
      int aRawsCnt = 0;

      aParentDir = new File(getRootDirectory(theId));
      if ((theSerialNum == 1) && !aParentDir.isDirectory())
         aParentDir.mkdirs();
      aFilePath = aParentDir.getAbsolutePath() + SLASH + Common.constructHDPageName(theSerialNum);
      aTargetFile = new File(aFilePath);
      if (aTargetFile.exists() && theBackgroundRunning && (aTargetFile.length() > 0))
         return;
      try
      {
         aConnection = (HttpURLConnection) new URL(Common.serverUrl(theUrl)).openConnection();
         aConnection.setConnectTimeout(CONNECT_TIMEOUT);
         aConnection.setReadTimeout(READ_TIMEOUT);
         anIn = aConnection.getInputStream();
         aBufferedIn = new BufferedInputStream(anIn, CAPACITY_LARGE);
         aTempName = aFilePath + TEMP_SUFFIX;
         aTempFile = new File(aTempName);
         aTempStream = new FileOutputStream(aTempFile);
         while (true)
         {
            aRawsCnt = aBufferedIn.read(aData, 0, CAPACITY_LARGE);
            if (aRawsCnt == NO_MORE)
               break;
            aTempStream.write(aData, 0, aRawsCnt);
            theRead.add(aRawsCnt);
         }
         aTempStream.close();
         aTempFile.renameTo(aTargetFile);
         aConnection.disconnect();
         anIn.close();
         aBufferedIn.close();
         aTempStream.close();
         probeAndCorrectBitmapDim(aFilePath);  // trim oversize (in megapixels) image
         manipulateFile_JPEG(aFilePath);  // make JPEG file undistinguishable
      }
      catch (Exception e)
      {
         final String ERROR = ANAME + ".downloadHDPageResourceForThread(" + theId + "." + theSerialNum + ").Error: " + Common.formatException(e);
         Log.e(TAG, ERROR);
         ErrorLog.add(ERROR);
      }
   }



}
