/*
 * Resolves file names to byte slices. Files come from assets, either as a plain directory or as a
 * zip pack, and a list of parent stores is searched when a name is not found here. The constructor
 * derives a pack name from the base path. When that name starts with "http", the pack is taken
 * from a patch cache or downloaded. Later, findFile unpacks whatever bytes arrived, or opens the
 * pack as an asset, all under loadLock. For non-English locales, "_en" lua and png names are
 * rewritten to the locale, and the English name is tried if that misses. awaitDownload blocks on
 * pendingLock until the download ends or fails.
 */
package com.pridaza.bestiary.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class PackedAssets {

  private Context context = null;
  boolean usesIceFile;
  private String locale;
  ArrayList parents;
  int parentCount = 0;
  Object loadLock;
  AssetManager assets;

  ErrorListener errorListener = null;
  DownloadListener progressListener = null;
  private FileCache[] patchSources = null;
  private boolean httpEnabled = true;
  private boolean isEnglish = true;
  /**
   * A negative value turns off the checksum test in findFile.
   */
  private int expectedChecksum = -1;

  Downloader downloader;
  String[] fileNames;
  int[] fileOffsets;
  int[] fileSizes;
  String remoteUrl;
  public String basePath;
  boolean loadFailed;
  byte[] downloaded;
  byte[] cache;
  byte[] decompressedBuffer;
  boolean archiveLoaded;
  Cancelable httpHandle;
  final Object pendingLock = new Object();
  private boolean hasRemote;
  private boolean httpStarted;
  private boolean downloadEnded;

  private PackedAssets(AssetManager m)
  {
    super();
    loadLock = new Object();
    assets = m;
    remoteUrl = null;
    downloaded = null;
    decompressedBuffer = null;
    archiveLoaded = false;
  }

  private PackedAssets(Context ctx,
                       AssetManager m, Downloader downloader,
                       String basePath, boolean lazyResource,
                       PackedAssets[] parents, String locale,
                       DownloadListener progressListener, ErrorListener errorListener,
                       FileCache[] patchSources, boolean httpEnabled, int checksum)
  {
    this(m);

    expectedChecksum = checksum;
    context = ctx;
    this.httpEnabled = httpEnabled;
    this.patchSources = patchSources;
    hasRemote = false;
    this.errorListener = errorListener;
    this.progressListener = progressListener;
    this.parents = new ArrayList();
    if (parents != null) {
      for (int i = 0; i < parents.length; i ++) {
        this.parents.add(parents[i]);
      }
    }
    parentCount = this.parents.size();
    this.basePath = basePath != null ? basePath : "";
    if (lazyResource && basePath != null) {
      remoteUrl = basePath + ".ice";
    }
    this.downloader = downloader;
    loadFailed = false;
    httpStarted = false;
    downloaded = null;
    usesIceFile = lazyResource;
    this.locale = locale;
    // locale must be non-null; any value other than "en" enables the name rewriting in findFile.
    if (locale.length() != 2 || !locale.equals("en")) {
      isEnglish = false;
    }
    startHttp();
  }

  public PackedAssets(Context ctx,
		  				AssetManager m, Downloader downloader,
                      String basePath,
                      PackedAssets[] parents, String locale,
                      FileCache[] patchSources, boolean httpEnabled, int checksum)
  {
      // Always lazy, so remoteUrl is basePath plus ".ice", with no progress or error listener.
      this(ctx, m, downloader, basePath, true, parents, locale , null, null, patchSources, httpEnabled, checksum);
  }

  private static int indexOfName(String[] names, String fname)
  {
    if (names != null) {
      for (int i = 0; i < names.length; i ++) {
        if (names[i].equals(fname)) {
          return i;
        }
      }
    }
    return -1;
  }

  private static byte[] readStream(InputStream istr) throws IOException
  {
    byte[] buff = new byte[istr.available()];
    istr.read(buff);
    return buff;
  }
                     
  private BufferSlice findFile(String filename, String parentName)
  {
    synchronized (loadLock) {
      if (parentName != null) {
        int indexOfParent = indexOfParent(parentName);
        if (indexOfParent >= 0) {
          PackedAssets parent = (PackedAssets)parents.get(indexOfParent);
          BufferSlice b = parent.findFile(filename, null);
          if (b != null) {
            return b;
          }
        }
      }

      // Unpacking runs at most once. If no bytes were downloaded, the pack is read as an asset at
      // remoteUrl.
      if (!archiveLoaded) {
        if (remoteUrl != null && downloaded == null) {
          try {
            InputStream istr = assets.open(remoteUrl);
            downloaded = readStream(istr);
            istr.close();
          } catch (IOException ioe) {
            downloaded = null;
          }
        }
        if (downloaded != null) {
          int decompressedBuffLen = BuffHelper.getDecompressedBuffLength(downloaded);
          int fileNums = BuffHelper.getDecompressedFileNums(downloaded);
          
          // Only packs with 1 to 255 files and fewer than 1 MiB unpacked are accepted; for
          // example, 3 files totalling 200000 bytes pass, while an empty pack is marked failed.
          if (decompressedBuffLen > 0 && decompressedBuffLen < 1024*1024 && fileNums > 0 && fileNums < 256) {
        	  decompressedBuffer = new byte[decompressedBuffLen];
        	  fileNames = new String[fileNums];
              fileOffsets = new int[fileNums];
              fileSizes = new int[fileNums];
        	  int resultCode = BuffHelper.getDecompressed(downloaded, decompressedBuffer, fileNames, fileOffsets, fileSizes); 
        	  boolean checksumOK = true;
        	  if (expectedChecksum >= 0) {
        		  // Compare a checksum built from the last 10 bytes against the expected value
        		  if (decompressedBuffLen > 10) {
        			  // Each of the last ten packed bytes is shifted left by its position 0 to 9
        			  // and added in, so ten bytes of value 1 give 1+2+...+512 = 1023.
        			  int checksum = 0;
        			  int shift = 0;
        			  for (int i = downloaded.length - 10; i < downloaded.length; i++) {
        				  checksum += (downloaded[i] & 0xFF) << shift;
        				  shift ++;
        			  }
        			  checksumOK = checksum == expectedChecksum;
        		  }
        	  }
        	  
        	  if (!checksumOK) {
        		  // A failed checksum is a bad download, recorded as such, not one to unpack again.
        		  downloaded = null;
        		  loadFailed = true;
        		  if (errorListener != null) {
        			  errorListener.onError(1, "BAD FILE CONTENT RECEIVED");
        		  }
        		  return null;
        	  }        	  
        	  // The packed bytes are kept in cache only when a download started or a patch copy
        	  // was found; they are released in every case.
        	  if (resultCode == 0) { 
                  archiveLoaded = true;
                  if (isRemoteReady()) {
                	  cache = downloaded;
                  }
                  downloaded = null;          
              } else {
            	  cache = null;
                  downloaded = null;
                  return null;
              }
          } else {
        	  downloaded = null;
              loadFailed = true;
              if (errorListener != null) {
            	  errorListener.onError(1, "BAD FILE CONTENT RECEIVED");  
              }              
              return null;
          }
          
        }
      }

      String entryToLoad = filename;
      boolean fallbackToEnglish = false;
      // For "menu_en.lua" with locale "fr", dropping the last six characters leaves "menu_", which
      // gives "menu_fr.lua"; the length check ensures there is a prefix.
      if (!isEnglish && filename != null && filename.length() > 6 && filename.endsWith("_en.lua")) {
        entryToLoad = filename.substring(0, filename.length() - 6) + locale + ".lua";
        fallbackToEnglish = true;
      }
      if (!isEnglish && filename != null && filename.length() > 6 && filename.endsWith("_en.png")) {
        entryToLoad = filename.substring(0, filename.length() - 6) + locale + ".png";
        fallbackToEnglish = true;
      }
      // Without an unpacked pack, files are read from assets under basePath. Parents are asked for
      // the original name, not the localized one.
      if (!archiveLoaded) {
        String newPath = basePath.equals("") ? entryToLoad : (basePath + "/" + entryToLoad);
        try {
          InputStream istr = assets.open(newPath);
          byte[] buff = readStream(istr);
          istr.close();
          return new BufferSlice(this, buff, 0, buff.length);
        } catch (Exception e) {
          // not found here, fall through to the parents
        }
        // Now search in parent
        if (parents != null) {
          for (int i = 0; i < parents.size(); i ++) {
            PackedAssets parent = (PackedAssets)parents.get(i);
            BufferSlice b = parent.findFile(filename, null);
            if (b != null) {
              return b;
            }
          }
        }
        // If not found, search again with _en.file
        if (!isEnglish && fallbackToEnglish) {
          newPath = basePath.equals("") ? filename : (basePath + "/" + filename);
          InputStream istr;
          try {
            istr = assets.open(newPath);
            byte[] buff = readStream(istr);
            istr.close();
            return new BufferSlice(this, buff, 0, buff.length);
          } catch (IOException e) {
          }
        }
      } else {
        // Inside the pack, a slice of the shared unpacked buffer is returned without copying; the
        // English name is tried when the localized one is missing.
        int indexOfFile = indexOfName(fileNames, entryToLoad);
        if (indexOfFile >= 0) {
          return new BufferSlice(this, decompressedBuffer, fileOffsets[indexOfFile], fileSizes[indexOfFile]);
        } else if (!isEnglish && fallbackToEnglish) {
          indexOfFile = indexOfName(fileNames, filename);
          if (indexOfFile >= 0) {
            return new BufferSlice(this, decompressedBuffer, fileOffsets[indexOfFile], fileSizes[indexOfFile]);
          }
        }
        // Now search in parent
        if (parents != null) {
          for (int i = 0; i < parents.size(); i ++) {
            PackedAssets parent = (PackedAssets)parents.get(i);
            BufferSlice b = parent.findFile(filename, null);
            if (b != null) {
              return b;
            }
          }
        }
      }
      return null;
    }
  }

  private int indexOfParent(String name)
  {
    if (parents != null) {
      for (int i = 0; i < parents.size(); i ++) {
        if (((PackedAssets)parents.get(i)).basePath.equals(name)) {
          return i;
        }
      }
    }
    return -1;
  }

  private void startHttp()
  {
    // Only a URL starting with "http" triggers fetching. For "httpx.ice", the request path is
    // "/data/x.ice", because the first four characters are removed.
    if (remoteUrl != null && remoteUrl.length() > 4 && remoteUrl.startsWith("http")) {
      if (patchSources != null) {
        for (FileCache cache : patchSources) {
          if (cache.contains(remoteUrl)) {
            downloaded = cache.readFile(remoteUrl);
            if (downloaded != null) {
              hasRemote = true;
              return;
            }
          }
        }
      }
      // When HTTP is turned off, the store is marked failed and started, so awaitDownload returns
      // false instead of waiting.
      if (httpEnabled) {
        String uri = "/data/"+remoteUrl.substring(4);
        DownloadCallback downloadCallback = new DownloadCallback(this);
        ErrorCallback errorCallback = new ErrorCallback(this);
        httpHandle = downloader.download(uri, 5, downloadCallback, errorCallback);
        httpStarted = true;
      } else {
        downloaded = null;
        httpStarted = true;
        loadFailed = true;
        if (errorListener != null) {
          errorListener.onError(1, "_http_support disabled by user due to preview mode");
        }
      }
    }
  }

  public final PackedAssets createChild(String childPath, DownloadListener childProgressListener, ErrorListener childErrorListener)
  {
    // A child has no parents, the same locale and patch sources, HTTP turned on and no checksum
    // test.
    return new PackedAssets(context, assets, downloader, childPath, usesIceFile, null /*parents*/, locale, childProgressListener, childErrorListener, patchSources, true, -1);
  }

  public final BufferSlice openFile(String filename, String parentName)
  {
    // A parentName equal to this store's own base path means this store is searched without trying
    // a parent first.
    return parentName != null && parentName.equals(basePath) ?
      findFile(filename, null) : findFile(filename, parentName);
  }

  public final void reset()
  {
    decompressedBuffer = null;
    downloaded = null;
    cache = null;
    fileNames = null;
    if (parents != null) {
      // Only parents added after construction through addParent are reset recursively; the list is
      // emptied either way.
      if (parentCount < parents.size()) {
        for (int i = parentCount; i < parents.size(); i ++) {
          PackedAssets parent = (PackedAssets)parents.get(i);
          parent.reset();
        }
      }
      parents.clear();
    }
  }

  public final void addParent(PackedAssets parent)
  {
    synchronized (loadLock) {
      parents.add(parent);
    }
  }

  public final boolean hasFile(String name) {
    synchronized (loadLock) {
      // This compares base paths, not file names: it is true for this store's own path or any
      // parent's path.
      return ((name != null && name.equals(basePath)) || indexOfParent(name) >= 0);
    }
  }

  public final Context getContext()
  {
    return context;
  }

  public final BufferSlice findFile(String filename)
  {
    return findFile(filename, null);
  }

  public final byte[] getCache()
  {
    return cache;
  }

  public final String getUrl()
  {
    return remoteUrl;
  }

  public final Cancelable getHttpHandle()
  {
    return httpHandle;
  }

  public final boolean isHttpStarted()
  {
    return httpStarted;
  }

  public final boolean isRemoteReady()
  {
    return httpStarted || hasRemote;
  }

  // Called under pendingLock when the download has ended, well or badly.
  final void notifyLoaded()
  {
    downloadEnded = true;
  }

  public final boolean awaitDownload()
  {
    if (httpStarted) {
      synchronized (pendingLock) {
        // The wait is skipped once the download has failed or ended; an interrupt also ends it
        // early.
        if (!loadFailed && !downloadEnded) {
          try {
            pendingLock.wait();
          } catch (InterruptedException e) {
            //ok to interrupt
          }
        }
        // True only when downloaded bytes are still held, which findFile clears after unpacking.
        return downloaded != null;
      }
    } else {
      return false;
    }
  }
}
