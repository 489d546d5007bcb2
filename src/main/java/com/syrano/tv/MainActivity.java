package com.syrano.tv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * The app's start: a WebView showing the web app, whose page calls the native download manager.
 */
public class MainActivity extends Activity implements NativeDownloadManager.DownloadListener {

    private NativeDownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        downloadManager = new NativeDownloadManager(this);
        downloadManager.setListener(this);
        downloadManager.bindWebView(webView);
        webView.addJavascriptInterface(downloadManager, "NativeDownloadManager");
        webView.loadUrl(getString(R.string.web_app_url));

        // The download notification needs this permission from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    @Override
    public void onProgress(String downloadId, int percent, long downloadedBytes, long totalBytes) {}

    @Override
    public void onComplete(String downloadId, File file) {}

    @Override
    public void onError(String downloadId, String error) {
        stopServiceWhenIdle();
    }

    @Override
    public void onPaused(String downloadId) {
        stopServiceWhenIdle();
    }

    @Override
    public void onDeleted(String downloadId) {
        stopServiceWhenIdle();
    }

    /**
     * Takes a stale progress notification out of the foreground once no download runs.
     */
    private void stopServiceWhenIdle() {
        if (!downloadManager.hasActiveDownloads()) {
            stopService(new Intent(this, DownloadForegroundService.class));
        }
    }
}
