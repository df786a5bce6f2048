/*
 * Fetches one ad's assets into the app cache directory. The metadata (a video URL, an end-card URL
 * and their ids) comes either from a stored copy still within its age limit or from an HTTP
 * request. downloadPack then saves the end-card zip and the mp4 and unzips the end card. Each file
 * and directory it creates goes into cachedFiles, which is persisted to giadscache.txt so
 * clearCache can delete them even after a restart, while the metadata JSON and its timestamp are
 * persisted separately. Methods that touch files read context, which only requestVideo sets, so
 * requestVideo must run before them.
 */
package com.elravo.giads.mediators.gi;

import android.content.Context;

import com.elravo.giads.ResultListener;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.HttpRequest;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.ResponseCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class VideoCache {

    /**
     * request is the bid request id. The URLs and ids come from the metadata JSON, and cacheJson
     * holds that JSON as it was fetched or loaded.
     */
    private String request, videoUrl, finalUrl, videoId, finalId, cacheJson;
    /**
     * Milliseconds since the epoch at which cacheJson was fetched; null until it is loaded or set.
     */
    private Long cacheTime;
    private Context context;
    private GIInhouseIntegration owner;
    /**
     * Paths are appended as they are created, each directory before what it contains, and
     * clearCache relies on that order.
     */
    private List<File> cachedFiles;

    public VideoCache(GIInhouseIntegration owner) {
        this.owner = owner;
        this.cachedFiles = new LinkedList<File>();
        this.cacheJson = null;
        this.cacheTime = null;
    }

    public boolean isCacheValid() {
       if(this.cacheJson != null && this.cacheTime != null) {
           Calendar cal = Calendar.getInstance();
           long currentTime = cal.getTimeInMillis();
           // The age is measured in whole seconds. A timestamp 90,500 ms old gives 90, which is
           // valid while maxGiCacheTime is at least 90.
           if((currentTime - this.cacheTime) / 1000 <= AdsConfig.maxGiCacheTime) {
               try{
                   JSONObject obj = new JSONObject(this.cacheJson);
                   String fid = obj.getString("final_id");
                   String vid = obj.getString("video_id");

                   String finalPath = context.getCacheDir().getAbsolutePath() + "/" + fid + ".zip";
                   String videoPath = context.getCacheDir().getAbsolutePath() + "/" + vid + ".mp4";
                   File finalZip = new File(finalPath);
                   File videoMp4 = new File(videoPath);
                   // Both the end-card zip and the mp4 must exist under the stored ids for this
                   // early return.
                   if(finalZip.exists() && videoMp4.exists()) {
                       Logger.debug("Using GI cache");
                       return true;
                   }
               } catch(Exception e) {
                   Logger.debug("Cache broken, cant parse json: " + e.getMessage());
                   return false;
               }
               // Within the age limit the entry counts as valid even when those files are gone.
               // downloadPack then fetches them again from the stored URLs.
               return true;
           }
       }
       return false;
    }

    public void requestVideo(Context context, String reqId, final ResultListener listener) {
        Logger.debug("Requesting video with request: " + reqId);
        this.request = reqId;
        this.context = context;
        // Paths saved by an earlier run join the list so a later clearCache can delete them. The
        // stored metadata is loaded before its validity is checked.
        loadCacheList();
        loadCacheData();
        if(isCacheValid()) {
            // The stored metadata is reused here, and downloadPack, which may block on downloads,
            // runs on a background task.
            new BackgroundTask(new Runnable() {
                public void run() {
                    try{
                        JSONObject obj = new JSONObject(cacheJson);
                        videoUrl = obj.getString("video");
                        finalUrl = obj.getString("final");
                        videoId = obj.getString("video_id");
                        finalId = obj.getString("final_id");
                        Logger.debug("GI inhouse Ids: " + videoId + " / " + finalId + " video url: " + videoUrl + " with final: " + finalUrl);
                        downloadPack(listener);
                    } catch(Exception e) {
                        // A parse failure deletes the tracked files and overwrites the stored
                        // metadata before the error is reported.
                        clearCache();
                        resetCache();
                        listener.onError(e.getMessage());
                    }
                }
            });
        } else {
            // The query carries the integration's ad id, the bid request id and the screen size in
            // pixels.
            String video_url = AdsConfig.giVideoUrl + "app=" + this.owner.getAdId() + "&req_id=" + reqId + "&w=" + this.context.getResources().getDisplayMetrics().widthPixels + "&h=" + this.context.getResources().getDisplayMetrics().heightPixels + "&p=gp";
            Logger.debug("URL for video: " + video_url);
            new HttpRequest(video_url).send(true, new ResponseCallback() {
                public void onSuccess(String content) {
                    try{
                        JSONObject obj = new JSONObject(content);
                        videoUrl = obj.getString("video");
                        finalUrl = obj.getString("final");
                        videoId = obj.getString("video_id");
                        finalId = obj.getString("final_id");
                        Logger.debug("GI inhouse Ids: " + videoId + " / " + finalId + " video url: " + videoUrl + " with final: " + finalUrl);
                        // downloadPack runs to completion inside this callback. The response and
                        // the current time are stored only after it returns.
                        downloadPack(listener);
                        cacheJson = content;
                        Calendar cal = Calendar.getInstance();
                        cacheTime = cal.getTimeInMillis();
                        // Persisting lets a later requestVideo, even after a restart, reuse this
                        // metadata until it ages past maxGiCacheTime.
                        saveCacheData();
                    } catch(Exception e) {
                        clearCache();
                        resetCache();
                        listener.onError(e.getMessage());
                    }
                }

                public void onError(String err) {
                    // A failed request also deletes the tracked files and overwrites the stored
                    // metadata.
                    clearCache();
                    resetCache();
                    listener.onError(err);
                }
            });
        }
    }

    /**
     * Makes sure the end card is unzipped and the video saved under the current ids, then answers
     * through the listener. Download failures are reported there rather than thrown.
     */
    public void downloadPack(ResultListener listener) {
        Logger.debug("Downloading endcard: " + finalUrl);
        // Downloads go to .tmp names and are renamed once complete. The final names, which
        // isCacheValid and the check below test with exists(), therefore only appear for whole
        // files.
        String tmp_pack = context.getCacheDir().getAbsolutePath() + "/" + finalId + ".zip.tmp";
        String cache_pack = context.getCacheDir().getAbsolutePath() + "/" + finalId + ".zip";
        String tmp_video = context.getCacheDir().getAbsolutePath() + "/" + videoId + ".mp4.tmp";
        String cache_video = context.getCacheDir().getAbsolutePath() + "/" + videoId + ".mp4";

        File zipFile = new File(cache_pack);
        File videoMp4 = new File(cache_video);
        // With cacheZips set and both files present, only the unzip is redone. If the unzip fails,
        // the code falls through to a full download.
        if(zipFile.exists() && AdsConfig.cacheZips && videoMp4.exists()) {
            try{
                Logger.debug("!!! Using cached zip");
                unzip(cache_pack, context.getCacheDir().getAbsolutePath() + "/" + finalId + "/");
                listener.onSuccess();
                return;
            } catch(Exception e) {
                Logger.warning("Failed to use cached zip: " + e.getMessage());
            }
        }
        // Deletes every tracked file, including any older ad's assets, before downloading.
        clearCache();
        try{
            Logger.debug("!!! Downloading final pack");
            if(!downloadFile(finalUrl, tmp_pack)) {
                Logger.debug("Failed to download final");
                listener.onError("Failed to download final");
                return;
            }
            File packFile = new File(tmp_pack);
            packFile.renameTo(new File(cache_pack));
            // Extracting into <cache dir>/<finalId>/ gives the folder that ShowVideo loads
            // index.html from.
            unzip(cache_pack, context.getCacheDir().getAbsolutePath() + "/" + finalId + "/");
            // Without cacheZips the zip is removed after extraction, so the shortcut above can't
            // apply on a later call.
            if(!AdsConfig.cacheZips) {
                File file = new File(cache_pack);
                if(file.exists()) {
                    Logger.debug("Deleted cache file: " + file.delete());
                }
            } else {
                cachedFiles.add(new File(cache_pack));
            }

            // If the video fails here, the end card is already extracted and tracked in memory, so
            // a later clearCache can still remove it.
            if(!downloadFile(videoUrl, tmp_video)) {
                Logger.debug("Failed to download video");
                listener.onError("Failed to download video");
                return;
            }

            File videoFile = new File(tmp_video);
            videoFile.renameTo(new File(cache_video));
            cachedFiles.add(new File(cache_video));
            Logger.debug("Download finished");
            // The list is written to disk only after both downloads succeed.
            saveCacheList();
            listener.onSuccess();
            return;
        } catch(Exception e) {
            listener.onError(e.getMessage());
            return;
        }
    }

    /**
     * Streams the URL's body to outputPath in 8 KB chunks and returns true once it is fully
     * written. Any exception returns false, including the IOException that getInputStream raises
     * for an HTTP error status.
     */
    public boolean downloadFile(String url, String outputPath) {
        Logger.debug("Downloading: " + url);
        boolean result = false;
        try {
            URL u = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
            OutputStream outputStream = null;
            try {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                outputStream = new FileOutputStream(new File(outputPath));

                byte data[] = new byte[8192];
                int total = 0;
                int count = -1;

                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                    total += count;
                }
                // Gives the size in MB to two decimals. For 5,500,000 bytes: 5,500,000 / 1024 =
                // 5371 by integer division, / 1024.0 ≈ 5.2451, × 100 ≈ 524.51, which rounds to
                // 525, and / 100 = 5.25.
                double mb_size = (double) Math.round((total / 1024 / 1024.0) * 100) / 100;
                Logger.debug("Downloaded url: " + mb_size + " MB");
                result = true;
            } finally {
                // The connection and the output file are closed even when the copy throws.
                urlConnection.disconnect();
                if(outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            Logger.debug("Failed to download " + url + ":");
            return false;
        }
        return result;
    }

    /**
     * Extracts each entry of the zip under path. It tracks the target directory first, then each
     * created directory and file, so parents come before their children in cachedFiles. Any
     * failure, checked or not, leaves the method as an unchecked throw.
     */
    public void unzip(String filename, String path) {
        cachedFiles.add(new File(path));
        InputStream is;
        ZipInputStream zis;
        ZipEntry ze;
        int size;
        int allSize = 0;
        int fileSize = 0;
        byte[] buffer = new byte[8192];
        try {
            String basePath = new File(path).getCanonicalPath();
            is = new BufferedInputStream(new FileInputStream(filename));
            zis = new ZipInputStream(is);
            try {
                while ((ze = zis.getNextEntry()) != null) {
                    fileSize = 0;
                    File entryFile = new File(path, ze.getName());
                    String entryPath = entryFile.getCanonicalPath();
                    // An entry whose canonical path leaves the target directory, such as a name
                    // starting with ../, stops the extraction with an IOException.
                    if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
                        throw new IOException("Zip entry outside of target dir: " + ze.getName());
                    // For a file entry the parent folder is created, which also covers zips that
                    // list no directory entries.
                    File dir = ze.isDirectory() ? entryFile : entryFile.getParentFile();

                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Can't create needed dir " + dir.getAbsolutePath());
                    if(ze.isDirectory()){
                        cachedFiles.add(dir);
                        continue;
                    } else {
                        cachedFiles.add(entryFile);
                    }
                    FileOutputStream fout = new FileOutputStream(entryFile);
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies only that entry.
                        while ((size = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, size);
                            allSize += size;
                            fileSize += size;
                        }
                    }
                    finally {
                        fout.close();

                    }
                    Logger.debug("Extracted: " + ze.getName() + " / " + fileSize);
                }
            } finally {
                zis.close();
            }
            double mb_size = (double) Math.round((allSize / 1024 / 1024.0) * 100) / 100;
            Logger.debug("Unzipped size: " + mb_size + " MB");
        } catch(Throwable ex) {
            // The original exception comes out unchanged, so callers that catch Exception receive
            // the real IOException even though unzip doesn't declare it.
            throw VideoCache.<RuntimeException>sneakyThrow(ex);
        }
    }

    void clearCache() {
        int files = 0;
        int dirs = 0;
        // Each directory is listed before what it holds, so the list is deleted from its end.
        Collections.reverse(cachedFiles);
        // File.delete removes a directory only when it is empty, so children must go first. A
        // failed delete is logged and skipped.
        for(File cachedFile : cachedFiles) {
            // The type is checked before deletion, because a deleted path no longer reports being
            // a directory.
            if(cachedFile.isDirectory()) {
                ++dirs;
            } else {
                ++files;
            }
            if(!cachedFile.delete()) {
                Logger.debug("Failed to remove: " + cachedFile.getAbsolutePath());
            }
        }
        // A fresh list replaces the reversed one. Saving it empties giadscache.txt, so a restart
        // finds nothing left to delete.
        cachedFiles = new LinkedList<>();
        Logger.debug("Cleared cache, removed " + files + " files and " + dirs + " dirs");
        saveCacheList();
    }

    void resetCache() {
        // A zero timestamp and an empty JSON string replace the previous ad's metadata, both in
        // memory and on disk.
        this.cacheTime = new Long(0);
        this.cacheJson = "";
        saveCacheData();
    }

    /**
     * Overwrites giadscache_data1.txt with cacheJson and giadscache_data2.txt with cacheTime as
     * decimal text. Errors are only logged.
     */
    public void saveCacheData() {
        try{
            File file = new File(this.context.getCacheDir().getAbsolutePath(), "giadscache_data1.txt");
            PrintWriter writer = new PrintWriter(new FileOutputStream(file, false));
            writer.print(this.cacheJson);
            Logger.debug("Written cache data: " + this.cacheJson.length());
            writer.close();
            file = new File(this.context.getCacheDir().getAbsolutePath(), "giadscache_data2.txt");
            writer = new PrintWriter(new FileOutputStream(file, false));
            writer.print(this.cacheTime);
            Logger.debug("Written cache ts: " + this.cacheTime);
            writer.close();
        } catch(Exception ex) {
            Logger.debug("Failed to write cache data: " + ex.getMessage());
        }
    }

    /**
     * Reads both files back and joins lines without separators. A missing file is logged and
     * leaves the unread fields as they were: on a first run cacheJson stays null, so isCacheValid
     * returns false.
     */
    public void loadCacheData() {
        try{
            File file = new File(this.context.getCacheDir().getAbsolutePath(), "giadscache_data1.txt");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            String data = "";
            while ((line = reader.readLine()) != null) {
                data += line;
            }
            Logger.debug("Readed cache data: " + data);
            reader.close();
            this.cacheJson = data;
            file = new File(this.context.getCacheDir().getAbsolutePath(), "giadscache_data2.txt");
            reader = new BufferedReader(new FileReader(file));
            String ts = "";
            while ((line = reader.readLine()) != null) {
                ts += line;
            }
            reader.close();
            this.cacheTime = Long.parseLong(ts);
            Logger.debug("Readed cache ts: " + this.cacheTime);
        } catch(Exception ex) {
            Logger.debug("Failed to read cache list: " + ex.getMessage());
        }
    }

    /**
     * Writes one absolute path per line in list order, overwriting giadscache.txt.
     */
    public void saveCacheList() {
        try{
            File file = new File(this.context.getCacheDir().getAbsolutePath(), "giadscache.txt");
            PrintWriter writer = new PrintWriter(new FileOutputStream(file, false));
            for(File f : cachedFiles) {
                writer.println(f.getAbsolutePath());
            }
            Logger.debug("Written cache file: " + cachedFiles.size());
            writer.close();
        } catch(Exception ex) {
            Logger.debug("Failed to write cache list: " + ex.getMessage());
        }
    }

    /**
     * Appends each stored path to cachedFiles without clearing the list first. A missing file
     * leaves the list unchanged.
     */
    public void loadCacheList() {
        try{
            File file = new File(this.context.getCacheDir().getAbsolutePath(), "giadscache.txt");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                cachedFiles.add(new File(line));
            }
            Logger.debug("Readed cache file: " + cachedFiles.size());
            reader.close();
        } catch(Exception ex) {
            Logger.debug("Failed to read cache list: " + ex.getMessage());
        }
    }

    /**
     * These are the ids from the last metadata parsed, and they stay null until a request parses
     * one.
     */
    public String getVideoId() {
        return videoId;
    }

    public String getFinalId() {
        return finalId;
    }

    public String getRequest() {
        return request;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
