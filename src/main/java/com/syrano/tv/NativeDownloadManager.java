/*
 * Downloads videos in the background into an app-private folder and exposes query and control
 * methods that a bound WebView's JavaScript can call. startDownload writes a per-id JSON metadata
 * file and queues a DownloadWorker on a one-thread executor. The worker streams the HTTP body into
 * id.mp4.part, resuming from that file's current length with a Range request, then renames it to
 * id.mp4 and fetches subtitle files. activeWorkers, keyed by sanitized id, is shared between
 * calling threads and the worker thread, and decides whether a start is ignored and whether a
 * pause has anything to stop. Events go to the listener and to window.onNativeDownload* JavaScript
 * callbacks, always posted to the main looper.
 */
package com.syrano.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download Manager for FOBS TV Android.
 * Handles HTTP background downloads, progress tracking, pause/resume,
 * delete, availability verification, and subtitle storage/retrieval.
 */
public class NativeDownloadManager {

    private static final String TAG = "NativeDownloadMgr";

    /**
     * Every callback is delivered on the main thread through mainHandler, and downloadId is always
     * the sanitized id, not the raw id the caller passed.
     */
    public interface DownloadListener {
        void onProgress(String downloadId, int percent, long downloadedBytes, long totalBytes);
        void onComplete(String downloadId, File file);
        void onError(String downloadId, String error);
        void onPaused(String downloadId);
        void onDeleted(String downloadId);
    }

    private final Context context;
    /**
     * With one thread, a second download waits in the executor queue until the current worker's
     * run returns, whether by completion, error or pause.
     */
    private final ExecutorService executor;
    private final Handler mainHandler;
    /**
     * Maps a sanitized id to its most recent worker. startDownload adds entries; pauseDownload and
     * the worker's own finally block remove them.
     */
    private final Map<String, DownloadWorker> activeWorkers = new ConcurrentHashMap<>();

    /**
     * Both may be null at any time; each notify method checks them separately, so events reach
     * whichever sinks are set.
     */
    private DownloadListener listener;
    private WebView boundWebView;

    public NativeDownloadManager(Context context) {
        // The application context is kept instead of the caller's, so the manager does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
        // Single-thread executor: one download runs at a time.
        this.executor = Executors.newFixedThreadPool(1);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The folder and its .nomedia marker are created at construction so the query methods find
        // them in place.
        ensureDownloadsDirectory();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void bindWebView(WebView webView) {
        this.boundWebView = webView;
    }

    /**
     * Ensures and retrieves the downloads directory.
     * Primary path: context.getExternalFilesDir("downloads"), falling back to internal files storage.
     * A .nomedia file is placed inside to hide the files from gallery/media scanners.
     */
    public File getDownloadsDir() {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // folder is used then.
        File dir = context.getExternalFilesDir("downloads");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "downloads");
        }
        if (!dir.exists()) {
            // The mkdirs result and any createNewFile failure are ignored; a missing folder only
            // shows up later, when a file open fails.
            dir.mkdirs();
        }
        File nomedia = new File(dir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (Exception ignored) {}
        }
        // Nearly every method calls this, so each call checks the folder and the .nomedia marker
        // again.
        return dir;
    }

    private void ensureDownloadsDirectory() {
        getDownloadsDir();
    }

    // ========== Query APIs ==========

    /**
     * Checks if a download is completely downloaded and verified by existence and size constraints.
     */
    @JavascriptInterface
    public boolean isFileReady(String id) {
        // Whitespace-only ids count as absent, so they are never ready.
        if (id == null || id.trim().isEmpty()) return false;
        // Sanitizing is idempotent, so raw ids from JavaScript and already-clean ids from internal
        // callers map to the same file name.
        String cleanId = sanitizeId(id);
        File file = new File(getDownloadsDir(), cleanId + ".mp4");
        // Verify the file exists and is larger than a safety threshold (100 KB) 
        // to prevent the UI from mistakenly playing empty/failed/header-only files.
        return file.exists() && file.isFile() && file.length() > 100L * 1024L;
    }

    /**
     * Retrieves the actual filesize of a local download (or 0).
     */
    @JavascriptInterface
    public long getFileSize(String id) {
        // Prefers the finished file and falls back to the partial one, so a paused or running
        // download reports the bytes written so far; 0 means neither file exists.
        if (id == null) return 0L;
        String cleanId = sanitizeId(id);
        File file = new File(getDownloadsDir(), cleanId + ".mp4");
        if (file.exists()) return file.length();
        File partFile = new File(getDownloadsDir(), cleanId + ".mp4.part");
        if (partFile.exists()) return partFile.length();
        return 0L;
    }

    /**
     * Retrieves the file contents of a local VTT/SRT subtitle track.
     */
    @JavascriptInterface
    public String getSubtitleContent(String id, String lang) {
        if (id == null) return "";
        String cleanId = sanitizeId(id);
        // Example: id "abc" with lang "EN" looks for abc.en.vtt; a null lang uses "bn".
        String subName = cleanId + "." + (lang != null ? sanitizeId(lang.toLowerCase()) : "bn") + ".vtt";
        File subFile = new File(getDownloadsDir(), subName);
        if (!subFile.exists()) {
            // When no .vtt exists, the same name with .srt is tried next.
            subName = cleanId + "." + (lang != null ? sanitizeId(lang.toLowerCase()) : "bn") + ".srt";
            subFile = new File(getDownloadsDir(), subName);
        }
        if (subFile.exists() && subFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(subFile);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators and a "\n" is appended to each line, so CRLF
                // files come back with LF endings and the text always ends in a newline.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            } catch (Exception e) {
                Log.w(TAG, "Error reading subtitle: " + e.getMessage());
                // A read failure returns the same empty string as a missing file, so callers
                // cannot tell the two apart.
                return "";
            }
        }
        return "";
    }

    /**
     * Saves a subtitle as a local text file.
     */
    @JavascriptInterface
    public boolean saveSubtitle(String id, String lang, String vttText) {
        // Blank text returns false without creating or truncating any file.
        if (id == null || vttText == null || vttText.trim().isEmpty()) return false;
        String cleanId = sanitizeId(id);
        String subName = cleanId + "." + (lang != null ? sanitizeId(lang.toLowerCase()) : "bn") + ".vtt";
        File subFile = new File(getDownloadsDir(), subName);
        // An existing file of the same name is overwritten, and the name always ends in .vtt
        // whatever format the text is in.
        try (FileOutputStream fos = new FileOutputStream(subFile)) {
            fos.write(vttText.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Error saving subtitle: " + e.getMessage());
            return false;
        }
    }

    // ========== Action Controls ==========

    /**
     * Schedules and starts a download.
     */
    @JavascriptInterface
    public void startDownload(String id, String url, String title, String poster, String quality, 
                               int season, int episode, boolean isSeries, 
                               String bnSubUrl, String enSubUrl, String metaJson) {
        // A null id or a blank url returns silently, without any event.
        if (id == null || url == null || url.trim().isEmpty()) return;
        String cleanId = sanitizeId(id);
        
        // If already exists as complete, return completed event
        if (isFileReady(cleanId)) {
            // A finished file produces an immediate complete event without touching the metadata
            // or the network.
            notifyComplete(cleanId, new File(getDownloadsDir(), cleanId + ".mp4"));
            return;
        }

        // If already downloading, ignore
        DownloadWorker worker = activeWorkers.get(cleanId);
        // isRunning starts as true, so a worker still waiting in the queue also blocks a second
        // start. A finished or paused worker reports false and is replaced.
        if (worker != null && worker.isRunning()) {
            Log.i(TAG, "Download worker already active for: " + cleanId);
            return;
        }

        // Save native metadata JSON for list/resume lookups
        saveMetadata(cleanId, title, poster, quality, season, episode, isSeries, url, bnSubUrl, enSubUrl, metaJson);

        worker = new DownloadWorker(cleanId, url, title, poster, quality, season, episode, isSeries, bnSubUrl, enSubUrl);
        // put replaces any stale entry. The old worker's finally block removes its entry only if
        // it still maps to that worker, so the new entry survives.
        activeWorkers.put(cleanId, worker);
        // On the single thread this runs only after any earlier worker has returned.
        executor.execute(worker);
    }

    /**
     * Pauses an active download and keeps the partial file on disk.
     */
    @JavascriptInterface
    public void pauseDownload(String id) {
        if (id == null) return;
        String cleanId = sanitizeId(id);
        // Removing the entry first means hasActiveDownloads and a following startDownload stop
        // seeing this worker at once. pause then closes its connection and streams from this
        // calling thread, so the worker's blocking read throws and its catch stays silent because
        // isPaused is already set.
        DownloadWorker worker = activeWorkers.remove(cleanId);
        if (worker != null) {
            worker.pause();
        }
        // The paused event is sent even when no worker was registered for the id.
        notifyPaused(cleanId);
    }

    /**
     * Resumes a paused download.
     */
    @JavascriptInterface
    public void resumeDownload(String id) {
        if (id == null) return;
        String cleanId = sanitizeId(id);
        // A download that finished in the meantime reports complete instead of being restarted.
        if (isFileReady(cleanId)) {
            notifyComplete(cleanId, new File(getDownloadsDir(), cleanId + ".mp4"));
            return;
        }
        // Metadata is written by startDownload. A missing or unparsable file makes resume do
        // nothing and send no event.
        JSONObject meta = loadMetadata(cleanId);
        if (meta != null) {
            String url = meta.optString("url");
            String title = meta.optString("title");
            String poster = meta.optString("poster");
            // These defaults apply only when a key is absent from the stored JSON.
            String quality = meta.optString("quality", "480P");
            int season = meta.optInt("season", 0);
            int episode = meta.optInt("episode", 0);
            boolean isSeries = meta.optBoolean("isSeries", false);
            String bnSub = meta.optString("bnSubUrl", "");
            String enSub = meta.optString("enSubUrl", "");
            // The whole stored JSON is passed as metaJson, so extra keys survive the rewrite. The
            // worker resumes from the current .part length.
            startDownload(cleanId, url, title, poster, quality, season, episode, isSeries, bnSub, enSub, meta.toString());
        }
    }

    /**
     * Deletes all files and metadata associated with the download, stopping any active transfer.
     */
    @JavascriptInterface
    public void deleteDownload(String id) {
        if (id == null) return;
        String cleanId = sanitizeId(id);
        // pauseDownload also sends a paused event, so listeners get paused and then deleted.
        pauseDownload(cleanId); // Stops any running download thread

        File dir = getDownloadsDir();
        // The subtitle names here match those written by fetchAndSaveSubtitles.
        File mp4 = new File(dir, cleanId + ".mp4");
        File part = new File(dir, cleanId + ".mp4.part");
        File bn = new File(dir, cleanId + ".bn.vtt");
        File en = new File(dir, cleanId + ".en.vtt");
        File json = new File(dir, cleanId + ".json");

        // delete results are ignored, so missing files do not stop the deleted event.
        mp4.delete();
        part.delete();
        bn.delete();
        en.delete();
        json.delete();

        notifyDeleted(cleanId);
    }

    /**
     * Lists all downloads (active and completed) with their metadata as a JSON array string.
     */
    @JavascriptInterface
    public String listDownloadsJson() {
        JSONArray array = new JSONArray();
        File dir = getDownloadsDir();
        // listFiles returns null when the folder cannot be read, and the result is then an empty
        // array.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".json")) {
                    // Sanitized ids contain no dots, so for files this class writes, the only
                    // ".json" in the name is the suffix.
                    String id = f.getName().replace(".json", "");
                    JSONObject meta = loadMetadata(id);
                    if (meta != null) {
                        try {
                            // These fields come from the current files on disk, not from the
                            // stored JSON, so they reflect completion, pauses and deletions made
                            // since it was saved.
                            meta.put("isReady", isFileReady(id));
                            meta.put("fileSizeBytes", getFileSize(id));
                            meta.put("hasBnSub", new File(dir, id + ".bn.vtt").exists());
                            meta.put("hasEnSub", new File(dir, id + ".en.vtt").exists());
                        } catch (Exception ignored) {}
                        // The entry is added even if enriching it failed partway.
                        array.put(meta);
                    }
                }
            }
        }
        return array.toString();
    }

    /**
     * Checks if there are any active downloads running in background.
     */
    @JavascriptInterface
    public boolean hasActiveDownloads() {
        // Each worker stays in the map from startDownload until its run exits or it is paused, so
        // a queued worker counts as active.
        for (DownloadWorker worker : activeWorkers.values()) {
            if (worker != null && worker.isRunning()) {
                return true;
            }
        }
        return false;
    }

    // ========== Helper Methods ==========

    private String sanitizeId(String raw) {
        // Anything but ASCII letters, digits, underscore and hyphen becomes an underscore, e.g.
        // "tt 12/3" becomes "tt_12_3". Ids therefore never contain quotes or dots.
        return raw.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    private void saveMetadata(String id, String title, String poster, String quality, int season, int episode, 
                              boolean isSeries, String url, String bnSubUrl, String enSubUrl, String metaJson) {
        try {
            JSONObject json;
            // Caller-supplied JSON is the base and the fixed keys below overwrite it. Invalid JSON
            // is dropped silently in favour of an empty object.
            if (metaJson != null && !metaJson.trim().isEmpty()) {
                try {
                    json = new JSONObject(metaJson);
                } catch (Exception e) {
                    json = new JSONObject();
                }
            } else {
                json = new JSONObject();
            }
            json.put("id", id);
            // org.json's put removes the key when the value is null, so a null title or poster
            // later reads back through optString as "".
            json.put("title", title);
            json.put("poster", poster);
            json.put("quality", quality);
            json.put("season", season);
            json.put("episode", episode);
            json.put("isSeries", isSeries);
            json.put("url", url);
            json.put("bnSubUrl", bnSubUrl != null ? bnSubUrl : "");
            json.put("enSubUrl", enSubUrl != null ? enSubUrl : "");
            // Overwritten on every start, including resumes.
            json.put("savedAt", System.currentTimeMillis());

            File metaFile = new File(getDownloadsDir(), id + ".json");
            try (FileOutputStream fos = new FileOutputStream(metaFile)) {
                fos.write(json.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
        } catch (Exception e) {
            // Failures are only logged. The download still starts, but resume and
            // listDownloadsJson will not find this id.
            Log.w(TAG, "Error saving meta: " + e.getMessage());
        }
    }

    private JSONObject loadMetadata(String id) {
        File metaFile = new File(getDownloadsDir(), id + ".json");
        if (!metaFile.exists() || !metaFile.isFile()) return null;
        try (FileInputStream fis = new FileInputStream(metaFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators; JSONObject.toString writes no raw newlines,
                // so files this class writes parse unchanged.
                sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            // Any read or parse failure is treated like a missing file.
            return null;
        }
    }

    private void notifyProgress(String id, int percent, long downloadedBytes, long totalBytes) {
        // Update the foreground notification progress bar
        DownloadForegroundService.updateNotificationProgress(context, "FOBS TV Download", percent);

        // WebView calls must run on the UI thread, and this method is called from the worker
        // thread.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onProgress(id, percent, downloadedBytes, totalBytes);
            }
            if (boundWebView != null) {
                // Pushes progress directly to JS
                String js = "if (typeof window.onNativeDownloadProgress === 'function') { " +
                            "window.onNativeDownloadProgress('" + id + "', " + percent + ", " + downloadedBytes + ", " + totalBytes + "); " +
                            "}";
                // The id is put inside single quotes as is; sanitized ids hold only letters,
                // digits, underscores and hyphens, so the literal cannot be ended early.
                boundWebView.evaluateJavascript(js, null);
            }
        });
    }

    private void notifyComplete(String id, File file) {
        // The notification is set to 100 before the callbacks run.
        DownloadForegroundService.updateNotificationProgress(context, "FOBS TV Download", 100);
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onComplete(id, file);
            }
            if (boundWebView != null) {
                String js = "if (typeof window.onNativeDownloadComplete === 'function') { " +
                            "window.onNativeDownloadComplete('" + id + "'); " +
                            "}";
                boundWebView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Unlike progress and complete, errors leave the foreground notification as it is.
     */
    private void notifyError(String id, String error) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onError(id, error);
            }
            if (boundWebView != null) {
                // Error text is quoted as a JS string literal so it cannot break out of the call
                String js = "if (typeof window.onNativeDownloadError === 'function') { " +
                            "window.onNativeDownloadError('" + id + "', " + JSONObject.quote(error) + "); " +
                            "}";
                boundWebView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Sent by pauseDownload whether or not a worker was stopped.
     */
    private void notifyPaused(String id) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onPaused(id);
            }
            if (boundWebView != null) {
                String js = "if (typeof window.onNativeDownloadPaused === 'function') { " +
                            "window.onNativeDownloadPaused('" + id + "'); " +
                            "}";
                boundWebView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Sent after the file deletes have been attempted, whatever their results.
     */
    private void notifyDeleted(String id) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onDeleted(id);
            }
            if (boundWebView != null) {
                String js = "if (typeof window.onNativeDownloadDeleted === 'function') { " +
                            "window.onNativeDownloadDeleted('" + id + "'); " +
                            "}";
                boundWebView.evaluateJavascript(js, null);
            }
        });
    }

    // ========== Download Worker Class ==========

    private class DownloadWorker implements Runnable {
        private final String id;
        private final String downloadUrl;
        private final String title;
        private final String poster;
        private final String quality;
        private final int season;
        private final int episode;
        private final boolean isSeries;
        private final String bnSubUrl;
        private final String enSubUrl;

        /**
         * Set only by pause. It tells run to stop quietly and keep the .part file.
         */
        private volatile boolean isPaused = false;
        // A queued worker already counts as running, so a second start of its id is ignored.
        private volatile boolean isRunning = true;
        /**
         * These three are volatile so that pause, called on another thread, closes whatever the
         * worker currently has open.
         */
        private volatile HttpURLConnection conn = null;
        private volatile InputStream in = null;
        private volatile RandomAccessFile raf = null;

        public DownloadWorker(String id, String downloadUrl, String title, String poster, String quality, 
                              int season, int episode, boolean isSeries, String bnSubUrl, String enSubUrl) {
            this.id = id;
            this.downloadUrl = downloadUrl;
            this.title = title;
            this.poster = poster;
            this.quality = quality;
            this.season = season;
            this.episode = episode;
            this.isSeries = isSeries;
            this.bnSubUrl = bnSubUrl;
            this.enSubUrl = enSubUrl;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public void pause() {
            // Flags are set before closing, so the exception that closing causes in the worker's
            // read is seen as a pause, not reported as an error.
            isPaused = true;
            isRunning = false;
            // Close resources immediately to unblock IO and exit worker loop
            try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (raf != null) raf.close(); } catch (Exception ignored) {}
        }

        @Override
        public void run() {
            // A worker paused or deleted while still queued never starts.
            if (isPaused) return;

            // Called again here in case the folder was removed between queueing and running.
            File dir = getDownloadsDir();
            File targetFile = new File(dir, id + ".mp4");
            File partFile = new File(dir, id + ".mp4.part");
            
            raf = null;
            in = null;
            conn = null;

            try {
                // Resume point: with 5,000,000 bytes already in the .part file, the request asks
                // for bytes=5000000- and writing continues at that offset.
                long startOffset = 0L;
                if (partFile.exists()) {
                    startOffset = partFile.length();
                }

                URL targetUrl = new URL(downloadUrl);
                conn = openConnectionWithRedirects(targetUrl, startOffset);

                // By now the redirects have been followed, so this is the final server's status.
                int code = conn.getResponseCode();
                // 416 Requested Range Not Satisfiable: the partial file is larger than or inconsistent with the actual server file.
                // Delete the partial file and start fresh from byte 0.
                if (code == 416) {
                    // Only one retry without Range is made. If it also fails, the status check
                    // below throws.
                    partFile.delete();
                    startOffset = 0L;
                    conn.disconnect();
                    conn = openConnectionWithRedirects(targetUrl, 0L);
                    code = conn.getResponseCode();
                }

                // Only 200 OK and 206 Partial Content are accepted
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new Exception("HTTP error status: " + code);
                }

                // A 200 reply carries the whole body from byte 0, so the old bytes are dropped and
                // writing starts over.
                if (code == HttpURLConnection.HTTP_OK && startOffset > 0) {
                    // Server ignored the Range request: restart from byte 0
                    partFile.delete();
                    startOffset = 0;
                }

                long totalExpectedBytes = 0L;
                // Total size from 'Content-Range: bytes start-end/TOTAL' when present
                String contentRange = conn.getHeaderField("Content-Range");
                // Example: "bytes 5000000-9999999/10000000" gives 10,000,000. A "*" total fails to
                // parse and leaves 0.
                if (contentRange != null && contentRange.contains("/")) {
                    try {
                        String totalBytesStr = contentRange.substring(contentRange.lastIndexOf('/') + 1).trim();
                        totalExpectedBytes = Long.parseLong(totalBytesStr);
                    } catch (Exception ignored) {}
                }
                
                // If Content-Range failed, fallback to getContentLengthLong(); 0 means unknown size
                if (totalExpectedBytes <= 0) {
                    // The length is -1 when unknown. With a 5,000,000 offset and 5,000,000
                    // remaining, the total becomes 10,000,000.
                    long length = conn.getContentLengthLong();
                    totalExpectedBytes = length > 0 ? startOffset + length : 0L;
                }

                // "rw" creates the file if it was deleted above. Seeking to the offset appends
                // after the bytes already kept.
                raf = new RandomAccessFile(partFile, "rw");
                raf.seek(startOffset);

                in = conn.getInputStream();
                // 128 KB per read.
                byte[] buffer = new byte[128 * 1024]; // 128 KB buffer
                long downloadedBytes = startOffset;
                int bytesRead;
                long lastNotifyTime = 0;
                int lastNotifyPercent = -1;

                // The flags are checked before every read. A pause during a blocking read usually
                // ends the loop through an exception from the closed stream instead.
                while (isRunning && !isPaused && (bytesRead = in.read(buffer)) != -1) {
                    raf.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;

                    long now = System.currentTimeMillis();
                    // Events are throttled to one per 400 ms, and only when the percent changes.
                    // Example: 7,500,000 of 10,000,000 gives 75. The value is capped at 99 until
                    // the rename, and an unknown total always reports 1.
                    if (now - lastNotifyTime > 400) {
                        lastNotifyTime = now;
                        int percent = (totalExpectedBytes > 0) 
                                      ? (int) Math.min(99, (100 * downloadedBytes / totalExpectedBytes)) 
                                      : 1;
                        if (percent != lastNotifyPercent) {
                            lastNotifyPercent = percent;
                            notifyProgress(id, percent, downloadedBytes, totalExpectedBytes);
                        }
                    }
                }

                // This is only reached when the loop exits normally with the flag set. The
                // caller's pauseDownload has already sent the paused event.
                if (isPaused) {
                    // Stopped by user. Preserve .part file.
                    return;
                }

                // Integrity verification
                // If we know the expected length, verify we have it all (allowing 2% tolerance)
                if (totalExpectedBytes > 0 && downloadedBytes < totalExpectedBytes * 0.98) {
                    // Example: with a 10,000,000 total, at least 9,800,000 bytes must have
                    // arrived.
                    throw new Exception("Incomplete download: received " + downloadedBytes + " of " + totalExpectedBytes + " bytes");
                }
                // The same 100 KB floor that isFileReady uses keeps tiny error bodies from
                // becoming a finished .mp4.
                if (downloadedBytes < 100L * 1024L) {
                    throw new Exception("File too small (" + downloadedBytes + " bytes)");
                }

                // Completion - Close output file and rename .part -> .mp4
                raf.close();
                // Cleared so the finally block does not close it a second time.
                raf = null;

                if (targetFile.exists()) {
                    // An existing target is removed first so the rename can take its name.
                    targetFile.delete();
                }
                if (!partFile.renameTo(targetFile)) {
                    throw new Exception("Failed to rename .part file to .mp4");
                }

                // Download subtitle tracks inside the same worker
                fetchAndSaveSubtitles(id, bnSubUrl, enSubUrl);

                // A final event at 100, with the downloaded count given as both done and total,
                // even when the total was unknown.
                notifyProgress(id, 100, downloadedBytes, downloadedBytes);
                notifyComplete(id, targetFile);

            } catch (Exception e) {
                // When paused, the exception from the closed stream is expected, so no error event
                // is sent.
                if (!isPaused) {
                    Log.e(TAG, "Download error for " + id + ": " + e.getMessage());
                    notifyError(id, e.getMessage() != null ? e.getMessage() : "Network error");
                }
            } finally {
                // Every exit path, including pause, error and success, removes this worker's
                // entry from activeWorkers, but not a newer worker started for the same id.
                isRunning = false;
                // The two-argument remove deletes the entry only while it still maps to this
                // worker.
                activeWorkers.remove(id, this);
                try { if (raf != null) raf.close(); } catch (Exception ignored) {}
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
            }
        }

        private HttpURLConnection openConnectionWithRedirects(URL url, long startOffset) throws Exception {
            URL currentUrl = url;
            // Six requests at most: the original plus up to five redirects. If every reply is a
            // redirect, the loop ends and throws.
            for (int i = 0; i < 6; i++) {
                HttpURLConnection c = (HttpURLConnection) currentUrl.openConnection();
                c.setConnectTimeout(45000);
                c.setReadTimeout(120000); // 2 minutes
                // Redirects are handled here so that each hop gets the same headers, including
                // Range, and so that http-to-https hops are followed too, which HttpURLConnection
                // will not do by itself.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
                c.setRequestProperty("Accept", "video/mp4, video/*;q=0.9, */*;q=0.8");
                c.setRequestProperty("Connection", "Keep-Alive");
                c.setRequestProperty("Accept-Encoding", "identity"); // Request uncompressed bytes
                if (startOffset > 0) {
                    // An open-ended range asks for everything from the offset to the end.
                    c.setRequestProperty("Range", "bytes=" + startOffset + "-");
                }
                c.connect();

                int status = c.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_TEMP || 
                    status == HttpURLConnection.HTTP_MOVED_PERM || 
                    status == 307 || status == 308) {
                    String location = c.getHeaderField("Location");
                    // A redirect without a Location is returned as is, and run then rejects its
                    // status.
                    if (location != null && !location.isEmpty()) {
                        c.disconnect();
                        // The two-argument URL constructor resolves a relative Location against
                        // the current URL.
                        currentUrl = new URL(currentUrl, location);
                        continue;
                    }
                }
                return c;
            }
            throw new Exception("Too many redirects");
        }

        private void fetchAndSaveSubtitles(String ident, String bn, String en) {
            // Blank or null subtitle URLs are skipped, and no file is written for them.
            if (bn != null && !bn.trim().isEmpty()) {
                downloadTextFile(bn, new File(getDownloadsDir(), ident + ".bn.vtt"));
            }
            if (en != null && !en.trim().isEmpty()) {
                downloadTextFile(en, new File(getDownloadsDir(), ident + ".en.vtt"));
            }
        }

        /**
         * Only a 200 reply writes the file, replacing any older copy. Other statuses and
         * exceptions leave it as it was.
         */
        private void downloadTextFile(String urlStr, File destFile) {
            try {
                URL u = new URL(urlStr);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestProperty("User-Agent", "FOBS-TV-SubDownloader");
                c.connect();
                // A plain connection is used here, with its default redirect handling and no Range
                // header.
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(destFile)) {
                        byte[] buf = new byte[4096];
                        int r;
                        while ((r = is.read(buf)) != -1) {
                            fos.write(buf, 0, r);
                        }
                        fos.flush();
                    }
                }
                c.disconnect();
            } catch (Exception e) {
                // Subtitle failures are ignored and do not affect the video download
            }
        }
    }
}
