/*
 * Keeps one preroll video in the app's cache directory and plays it. The constructor reads the
 * current file name back from giadscache_preroll.txt. After setUrl, refresh and ensureCached
 * download through the GIAds download queue when the URL's last path segment differs from the
 * stored name, or when the file is missing or empty. A finished download deletes the previous file
 * and saves the new name. showPreroll starts GIInhouseActivity for a result, and the host must
 * forward results to onActivityResult, which reports to the listener that showPreroll stored.
 */
package com.elravo.giads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.mediators.gi.GIInhouseActivity;
import com.elravo.giads.utils.DownloadCallback;
import com.elravo.giads.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;

public class PrerollCache
{
    private Context context;
    private String url;
    private String cacheFileName;
    private GIAds ads;
    private PrerollListener listener;

    public PrerollCache(GIAds ads, Context context)
    {
        this.ads = ads;
        this.context = context;
        // Restoring the stored name lets a video cached in an earlier session be reused without
        // downloading it again.
        this.loadCache();
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void refresh()
    {
       this.ensureCached();
    }

    public void showPreroll(Activity activity, PrerollListener listener)
    {
        this.listener = listener;
        Intent gadsIntent = new Intent(context, GIInhouseActivity.class);
        // Empty string when nothing playable is cached.
        gadsIntent.putExtra("gi_video_url", this.getVideoPath());
        gadsIntent.putExtra("gi_ad_mode", 1);
        activity.startActivityForResult(gadsIntent, AdsConfig.prerollRequestCode);
        // Fires right after the activity is requested, before it is known whether playback works;
        // the outcome arrives later through onActivityResult.
        this.listener.PrerollStarted();
    }

    public void loadCache()
    {
        try
        {
            File cacheFile = new File(context.getCacheDir().getAbsolutePath(), "giadscache_preroll.txt");
            BufferedReader reader = new BufferedReader(new FileReader(cacheFile));
            String content = "";
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines are joined without separators. saveCache writes a single line, and
                // readLine strips its terminator.
                content = content + line;
            }
            Logger.debug("Readed preroll cache data: " + content);
            reader.close();
            // Set only after a full read. A missing file leaves cacheFileName null, and
            // ensureCached then downloads.
            this.cacheFileName = content;
        }
        catch(Exception ex)
        {
            Logger.debug("Failed to read cache list: " + ex.getMessage());
        }
    }

    public void saveCache()
    {
        try
        {
            File cacheFile = new File(context.getCacheDir().getAbsolutePath(), "giadscache_preroll.txt");
            // Passing false truncates the file, so it holds only the latest name.
            PrintWriter writer = new PrintWriter(new FileOutputStream(cacheFile, false));
            writer.println(cacheFileName);
            Logger.debug("Written preroll cache file: " + cacheFileName);
            writer.close();
        }
        catch(Exception ex)
        {
            Logger.debug("Failed to write cache list: " + ex.getMessage());
        }
    }

    public void ensureCached()
    {
        if (url == null || url.equals("")) return;
        String currentCache = this.fileNameFromUrl(url);
        // Skips the download only when the name matches the URL and the file is still present and
        // non-empty. Example: stored clip.mp4 with URL a/b/clip.mp4 skips only if clip.mp4 exists
        // and has data.
        if (cacheFileName != null && cacheFileName.equals(currentCache))
        {
            if (this.isCached()) return;
        }

        this.download();
    }

    public boolean isCached()
    {
        // Also reports false while prerolls are disabled in AdsConfig, which makes getVideoPath
        // return empty and makes ensureCached download.
        if (AdsConfig.prerollEnabled == false) return false;
        if (cacheFileName == null || cacheFileName.equals("")) return false;

        File cacheFile = new File(context.getCacheDir().getAbsolutePath(), cacheFileName);
        if (cacheFile.exists())
        {
            if (cacheFile.length() > 0)
            {
                return true;
            }
        }

        return false;
    }

    public void download()
    {
        Logger.debug("Downloading new preroll from: " + url);
        // will download to cache dir, then save cache file
        File cacheFile = new File(context.getCacheDir().getAbsolutePath(), this.fileNameFromUrl(url));
        this.ads.GetDownloadQueue().enqueue(url, cacheFile.getAbsolutePath(), new DownloadCallback()
        {
            @Override
            public void onComplete()
            {
                Logger.debug("Preroll downloaded");
                // The previous file is removed only after the new one finishes, so a failed
                // download keeps the old preroll playable.
                if (cacheFileName != null && !cacheFileName.equals(fileNameFromUrl(url)))
                {
                    File toRemove = new File(context.getCacheDir().getAbsolutePath(), cacheFileName);
                    if (toRemove.delete())
                    {
                        Logger.debug("Deleted old preroll: " + toRemove.getAbsolutePath());
                    }
                    else
                    {
                        Logger.debug("Failed to remove old preroll: " + toRemove.getAbsolutePath());
                    }
                }
                cacheFileName = fileNameFromUrl(url);
                saveCache();
            }

            @Override
            public void onFailure(String error)
            {
                Logger.debug("Preroll failed to download: " + error);
            }
        });
    }

    public String fileNameFromUrl(String url)
    {
        // Takes the last path segment: a/b/clip.mp4 gives clip.mp4. String.split drops trailing
        // empty strings, so a/b/ gives b. Two URLs that end in the same segment share one cache
        // file.
        String[] split = url.split("\\/");
        return split[split.length - 1];
    }

    public String getVideoPath()
    {
        if (this.isCached())
        {
            File cacheFile = new File(context.getCacheDir().getAbsolutePath(), cacheFileName);
            return cacheFile.getAbsolutePath();
        }

        return "";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with any other request code are ignored here.
        if (requestCode != AdsConfig.prerollRequestCode) return;
        if (ads != null)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Logger.debug("Result code is OK, getting data");
                // Reports the played file name before notifying the listener. The listener must
                // already have been set by showPreroll.
                this.ads.ShownPreroll(this.cacheFileName);
                this.listener.PrerollEnded();
            }
            else
            {
                Logger.debug("Result code is non-ok: " + resultCode + " so video failed");
                this.listener.PrerollFailed();
            }
        }
    }
}
