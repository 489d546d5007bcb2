/*
 * Drives NativeDownloadManager against a local TestServer and records each listener callback as a
 * string in events, so tests can wait for callbacks and assert their order. waitFor polls by
 * idling the main looper and sleeping between checks. Files are checked by name in the manager's
 * downloads directory: id.mp4, id.mp4.part while a transfer is unfinished, id.bn.vtt and id.json.
 */
package com.syrano.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeDownloadManagerTest {

    /**
     * A thread-safe list lets callbacks add events while the test thread reads and searches it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private TestServer server;
    private NativeDownloadManager manager;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        manager = new NativeDownloadManager(RuntimeEnvironment.getApplication());
        // File assertions read from the manager's own directory, so they look where it writes.
        dir = manager.getDownloadsDir();
        manager.setListener(new NativeDownloadManager.DownloadListener() {
            @Override public void onProgress(String id, int percent, long downloaded, long total) {
                events.add("progress " + id + " " + percent);
            }
            @Override public void onComplete(String id, File file) { events.add("complete " + id); }
            @Override public void onError(String id, String error) { events.add("error " + id + " " + error); }
            @Override public void onPaused(String id) { events.add("paused " + id); }
            @Override public void onDeleted(String id) { events.add("deleted " + id); }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Every download gets the same metadata and the server's subtitle URL. The 2 comes back as the
     * episode in listDownloadsJson, and the subtitle is read back under bn.
     */
    private void start(String id, String path) {
        manager.startDownload(id, server.url(path), "Title", "poster.jpg", "720P", 1, 2, true,
                server.url("/sub.vtt"), "", null);
    }

    /** Idles the main looper until the condition holds, failing after 20 seconds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check delivers whatever callbacks were posted to the main looper
            // since the last poll.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out; events: " + events);
            Thread.sleep(5);
        }
    }

    private String awaitEvent(String prefix) throws InterruptedException {
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        // The first matching event is returned whole, so callers can compare its full text, such
        // as an error message.
        return events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
    }

    private void assertVideo(String id) throws Exception {
        // The file must match the server's seeded random body byte for byte, and the part file
        // must be gone once the download completes.
        assertArrayEquals(server.video, Files.readAllBytes(new File(dir, id + ".mp4").toPath()));
        assertFalse(new File(dir, id + ".mp4.part").exists());
    }

    @Test
    public void startDownloadsVideoAndSubtitle() throws Exception {
        start("v", "/video");
        awaitEvent("complete v");
        assertVideo("v");
        assertEquals(TestServer.SUBTITLE, manager.getSubtitleContent("v", "bn"));
        // The last two events must be a 100 percent progress, then completion.
        assertEquals(Arrays.asList("progress v 100", "complete v"), events.subList(events.size() - 2, events.size()));

        // A finished id completes at once, without a request.
        events.clear();
        // /missing would answer 404 and give an error event, so a complete event shows the
        // finished file was kept. requests still holds only the first fetch.
        start("v", "/missing");
        awaitEvent("complete v");
        assertEquals(Arrays.asList("/video null"), server.requests);
    }

    @Test
    public void pauseKeepsPartAndResumeAsksForTheRest() throws Exception {
        start("p", "/hold");
        assertTrue(server.halfSent.await(20, TimeUnit.SECONDS));
        // Before the .mp4 exists, getFileSize reports the part file, which holds exactly HALF
        // bytes once /hold has sent them.
        waitFor(() -> manager.getFileSize("p") == TestServer.HALF);
        assertTrue(manager.hasActiveDownloads());
        start("p", "/hold"); // a running id is ignored

        // The JDK's HttpURLConnection closes the stream only when the worker's blocked read ends:
        // the server ends it once pause() has set its flags and waits for that close.
        Thread pauser = new Thread(() -> manager.pauseDownload("p"));
        pauser.start();
        // WAITING shows pauseDownload is blocked on the worker's close, which cannot happen while
        // /hold still holds the response open.
        waitFor(() -> pauser.getState() == Thread.State.WAITING);
        // Resumed before the paused worker has exited: the new worker stays registered.
        manager.resumeDownload("p");
        // Releasing /hold ends the response short, so the paused worker's read ends, the stream
        // closes and the pauser returns.
        server.release.countDown();
        pauser.join();
        awaitEvent("paused p");
        assertEquals(TestServer.HALF, manager.getFileSize("p"));
        // The second request is the resumed worker's ranged request, which /hold holds until
        // releaseRest, so a download still counts as active.
        waitFor(() -> server.requests.size() == 2);
        assertTrue(manager.hasActiveDownloads());

        server.releaseRest.countDown();
        awaitEvent("complete p");
        // HALF is 153600, so the resume asks for bytes=153600- and gets a 206 with the rest of the
        // body.
        assertEquals(Arrays.asList("/hold null", "/hold bytes=" + TestServer.HALF + "-"), server.requests);
        assertVideo("p");
    }

    @Test
    public void queuedDownloadRunsOnceAndNotAfterPauseOrDelete() throws Exception {
        // While a's transfer is held, b, c, d and e are queued behind it. Only b and e should
        // reach the server: the duplicate b is ignored, c is paused and d is deleted.
        start("a", "/hold");
        assertTrue(server.halfSent.await(20, TimeUnit.SECONDS));
        start("b", "/b");
        start("b", "/b"); // queued behind a: ignored
        start("c", "/c");
        manager.pauseDownload("c");
        start("d", "/d");
        manager.deleteDownload("d");
        start("e", "/e");
        server.release.countDown();
        awaitEvent("complete e");
        assertEquals(Arrays.asList("/hold null", "/b null", "/e null"), server.requests);
        assertFalse(new File(dir, "d.mp4").exists());
    }

    @Test
    public void deleteRemovesFilesAndTellsThePage() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // With a bound WebView, the delete is also reported to the page through evaluated
        // JavaScript.
        manager.bindWebView(webView);
        start("d", "/video");
        awaitEvent("complete d");
        manager.deleteDownload("d");
        awaitEvent("deleted d");
        for (String name : new String[] {"d.mp4", "d.bn.vtt", "d.json"}) {
            assertFalse(name, new File(dir, name).exists());
        }
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.onNativeDownloadDeleted('d')"));
    }

    @Test
    public void listDownloadsGivesMetadataAndState() throws Exception {
        start("l", "/video");
        awaitEvent("complete l");
        JSONArray list = new JSONArray(manager.listDownloadsJson());
        assertEquals(1, list.length());
        JSONObject item = list.getJSONObject(0);
        assertEquals("l", item.getString("id"));
        assertEquals("Title", item.getString("title"));
        assertEquals(2, item.getInt("episode"));
        assertTrue(item.getBoolean("isReady"));
        // The size is the full body, 307200 bytes. hasBnSub is true because the subtitle URL was
        // saved as bn, and hasEnSub stays false.
        assertEquals(TestServer.SIZE, item.getLong("fileSizeBytes"));
        assertTrue(item.getBoolean("hasBnSub"));
        assertFalse(item.getBoolean("hasEnSub"));
    }

    @Test
    public void fileChecksUseFloorAndPart() throws Exception {
        // A 100 KiB file is below the readiness floor, yet getFileSize still reports its length.
        Files.write(new File(dir, "f.mp4").toPath(), new byte[100 * 1024]);
        assertFalse(manager.isFileReady("f"));
        assertEquals(100 * 1024, manager.getFileSize("f"));
        Files.write(new File(dir, "g.mp4.part").toPath(), new byte[5]);
        assertEquals(5, manager.getFileSize("g"));
        // Files on disk alone do not count as active downloads.
        assertFalse(manager.hasActiveDownloads());
    }

    @Test
    public void subtitlesAreSavedAndReadBack() throws Exception {
        // The test expects a language of "EN" to be read back as "en", CRLF line breaks turned
        // into LF, and a final newline added.
        assertTrue(manager.saveSubtitle("s", "EN", "WEBVTT\r\n\r\nHi"));
        assertEquals("WEBVTT\n\nHi\n", manager.getSubtitleContent("s", "en"));
        Files.write(new File(dir, "s.bn.srt").toPath(), "1\nSrt".getBytes());
        // With a null language, the bn subtitle is read, here from an .srt file.
        assertEquals("1\nSrt\n", manager.getSubtitleContent("s", null));
        // Text that is only whitespace is not saved.
        assertFalse(manager.saveSubtitle("s", "en", "  "));
    }

    @Test
    public void redirectsAndRefusedRangesRestartFromZero() throws Exception {
        // /redirect answers with the relative Location "video", which resolves to /video and gives
        // the first "/video null" request.
        start("r", "/redirect");
        awaitEvent("complete r");
        assertVideo("r");

        // A part longer than the body: /video answers 416, /norange ignores the Range with a 200.
        byte[] stale = new byte[TestServer.SIZE + 1000];
        // Each stale part is 307200 + 1000 = 308200 bytes, so the range asked for is
        // bytes=308200-.
        Files.write(new File(dir, "x.mp4.part").toPath(), stale);
        Files.write(new File(dir, "y.mp4.part").toPath(), stale);
        start("x", "/video");
        start("y", "/norange");
        awaitEvent("complete y");
        assertVideo("x");
        assertVideo("y");
        String range = " bytes=" + stale.length + "-";
        // x gets a 416 from /video and restarts with no Range. y's /norange answer is a full 200
        // body written from byte 0, so only one request is recorded for it.
        assertEquals(Arrays.asList("/video null", "/video" + range, "/video null", "/norange" + range), server.requests);
    }

    @Test
    public void failuresReportErrors() throws Exception {
        start("e1", "/missing");
        start("e2", "/small");
        start("e3", "/short");
        assertEquals("error e1 HTTP error status: 404", awaitEvent("error e1"));
        // /small sends 50 * 1024 = 51200 bytes, below the size floor.
        assertEquals("error e2 File too small (51200 bytes)", awaitEvent("error e2"));
        // /short declares 307200 bytes but closes after sending HALF, 153600.
        assertEquals("error e3 Incomplete download: received " + TestServer.HALF + " of " + TestServer.SIZE + " bytes",
                awaitEvent("error e3"));
    }
}
