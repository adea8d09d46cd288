/*
 * Runs MainActivity's GET, POST and download requests against a local HTTP server and checks the
 * engine callbacks each one reports. A success reports request id, body and length; a failure
 * reports the request id alone. The server records each request body by path, gzips the /gz reply
 * and holds /block until the gate opens. Cancelling running tasks and the crash-dump upload are
 * also covered.
 */
package com.DalbeVel.KnightsOfClan;

import static com.DalbeVel.KnightsOfClan.engine.ShadowMainActivity.callsOf;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.os.AsyncTask;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;
import org.junit.*;

public class HttpTest extends AppTestBase {
    static final String BODY = "a=1&b=2", OK = "nativeOnReceivedHttpRequest", FAIL = "nativeOnFailedToReceiveHttpRequest";
    final Map<String, String> got = new ConcurrentHashMap<>();
    final CountDownLatch gate = new CountDownLatch(1);
    HttpServer srv, srv80;
    String url;

    HttpServer serve(int port) throws IOException {
        // Port 0 picks any free port; the same handler and body map serve every server this test
        // creates.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            got.put(p, new String(x.getRequestBody().readAllBytes(), UTF_8));
            // /block waits on the gate, so stop opens it before shutting the server down.
            try { if (p.equals("/block")) gate.await(); } catch (InterruptedException e) { }
            byte[] out = BODY.getBytes(UTF_8);
            if (p.equals("/gz")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(out); }
                out = b.toByteArray();
                x.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        s.start();
        return s;
    }

    @Before public void serve() throws IOException { srv = serve(0); url = "http://localhost:" + srv.getAddress().getPort(); }

    @After public void stop() { gate.countDown(); srv.stop(0); if (srv80 != null) srv80.stop(0); }

    static String calls(String name) { return Arrays.deepToString(callsOf(name).toArray()); }

    static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

    @Test public void getPassesPlainAndGzipBodies() throws Exception {
        MainActivity.RequestGET(url + "/plain", 1);
        MainActivity.RequestGET(url + "/gz", 2);
        awaitCalls(OK, 2);
        // The gzip reply is decoded as well: both requests report the 7 bytes of a=1&b=2.
        assertEquals("[[1, " + BODY + ", 7], [2, " + BODY + ", 7]]", calls(OK));
    }

    @Test public void postSendsOnlyFullPairs() throws Exception {
        // Pairs with an empty key or value are dropped, a space becomes a plus, and each equals
        // sign inside a value becomes %3D.
        MainActivity.RequestPOST(3, url + "/p", "k=v&=x&y=&k2=v 2&sig=YWJj==");
        awaitCalls(OK, 1);
        assertEquals("[[3, " + BODY + ", 7]]", calls(OK));
        assertEquals("k=v&k2=v+2&sig=YWJj%3D%3D", got.get("/p"));
    }

    @Test public void downloadLandsInCacheAndEscapeIsRefused() throws Exception {
        File cache = activity.getExternalCacheDir(), up = cache.getParentFile();
        MainActivity.RequestDownload(4, url + "/d", "d.txt");
        MainActivity.RequestDownload(5, url + "/d", "../x");
        awaitCalls(OK, 2);
        // Downloads report an empty body and 0 length; the one named ../x also reports failure and
        // writes nothing outside the cache directory.
        assertEquals("[[4, , 0], [5, , 0]]", calls(OK));
        assertEquals("[[5]]", calls(FAIL));
        assertEquals(BODY, read(new File(cache, "d.txt")));
        assertFalse(new File(up, "x").exists() || new File(up, "xtmp").exists());
    }

    @Test public void binaryDownloadKeptOnlyWhenCrcMatches() throws Exception {
        CRC32 crc = new CRC32();
        crc.update(BODY.getBytes(UTF_8));
        // The expected CRC is given as a decimal string and is checked against the decoded body;
        // on a mismatch no file is left and the request fails.
        MainActivity.RequestDownloadBinary(6, url + "/gz", "ok.bin", 1, "" + crc.getValue());
        MainActivity.RequestDownloadBinary(7, url + "/gz", "bad.bin", 1, "1");
        awaitCalls(OK, 2);
        File dir = activity.getExternalFilesDir(null);
        assertEquals(BODY, read(new File(dir, "ok.bin")));
        assertFalse(new File(dir, "bad.bin").exists());
        assertEquals("[[7]]", calls(FAIL));
    }

    @Test public void refusedConnectionFails() throws Exception {
        int port;
        // Closing the socket leaves a port where nothing listens, so both requests fail.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        MainActivity.RequestGET("http://localhost:" + port + "/", 8);
        MainActivity.RequestDownload(9, "http://localhost:" + port + "/", "f");
        awaitCalls(FAIL, 2);
        assertEquals("[[8], [9]]", calls(FAIL));
    }

    @Test public void stopAllTaskCancelsRunningRequest() throws Exception {
        MainActivity.RequestGET(url + "/block", 10);
        // Waits until the request has reached the server, so the task is running when it is
        // cancelled.
        until(() -> got.containsKey("/block"));
        AsyncTask<?, ?, ?> task = MainActivity.m_asyncTaskList.get(0);
        activity.stopAllTask();
        assertTrue(task.isCancelled());
        gate.countDown();
        // The cancelled task leaves the task list and reports nothing, even after the server
        // answers.
        until(MainActivity.m_asyncTaskList::isEmpty);
        assertEquals("[]", calls(OK));
    }

    @Test public void crashDumpIsPostedThenDeleted() throws Exception {
        // The dump upload is expected at /post on port 80, so a second server listens there.
        srv80 = serve(80);
        File dir = activity.getExternalFilesDir(null), dmp = new File(dir, "c.dmp");
        Files.write(dmp.toPath(), "DUMP".getBytes(UTF_8));
        NativeCrashManager.handleDumpFiles(activity, "KOC");
        // The dump file is deleted after its upload.
        until(() -> !dmp.exists());
        String b = got.get("/post");
        // The upload is a multipart form with the dump as attachment0 and the product name as both
        // prod and ver.
        assertTrue(b, b.matches("(?s).*name=\"attachment0\"; filename=\"c.dmp\".*DUMP.*name=\"prod\".*KOC.*name=\"ver\".*KOC.*"));
        // A log file is written holding a date line, a blank line and MinidumpContainer.
        String log = read(new File(dir, NativeCrashManager.createLogFile()));
        assertTrue(log, log.matches("Date: .+\n\nMinidumpContainer"));
    }
}
