package com.belnenex.clientv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
    /**
     * Every request goes to this port, the one startServer asserts, so only one server can answer
     * here at a time.
     */
    static final String BASE = "http://127.0.0.1:8888/";
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    private File storage;

    /** Starts the server as ProFileActivity does: WebServer bound, its binder read as HttpServer. */
    static void startServer(AppDriver driver) throws Exception {
        // create() runs only the service's onCreate; binding is done by calling onBind directly on
        // the next lines.
        ServiceController<WebServer> service = Robolectric.buildService(WebServer.class).create();
        // The controller is kept in the driver's services map keyed by class, so this server still
        // holds 8888 while a test builds a second one.
        driver.services.put(WebServer.class, service);
        // The binder is read back the way a bound client would read it, through the stub's
        // asInterface.
        HttpServer server = HttpServer.HttpServerStub.asInterface(service.get().onBind(null));
        assertTrue(server.isRunning());
        // The server's own port and the app-wide listen port must both be 8888.
        assertEquals(8888, server.getPort());
        assertEquals(8888, driver.app.getListenPort());
    }

    @Before
    public void setUp() throws Exception {
        // GlobalState is static, so the flag set here is reset in tearDown; uploadLandsInTheFolder
        // shows that turning it off makes uploads answer 403.
        GlobalState.fileAccessible = true;
        startServer(driver);
        storage = Environment.getExternalStorageDirectory();
        // The external storage directory is created here because tests write into it before any
        // request.
        storage.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
        GlobalState.fileAccessible = false;
    }

    /** Status code, then the Content-Range header, then the body. */
    static String[] get(String path, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // NanoHTTPD keeps the last query string on a kept-alive connection, so each request has its own
        connection.setRequestProperty("Connection", "close");
        // A null range sends no Range header and asks for the whole file.
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return answer(connection);
    }

    static String[] answer(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // For codes of 400 and above, HttpURLConnection.getInputStream throws, so the body is read
        // from getErrorStream.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        // A missing header comes back as null; list.json errors and upload replies carry none.
        return new String[]{String.valueOf(code), connection.getHeaderField("Content-Range"), body.toString("UTF-8")};
    }

    static String[] upload(String folder, String name, String content) throws IOException {
        // The boundary must not occur in any field value or file content; the tests upload short
        // plain text.
        String boundary = "XyZbound";
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "upload").openConnection();
        connection.setRequestProperty("Connection", "close");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder body = new StringBuilder();
        // The size field is the character count, which matches the byte count only for ASCII
        // content such as "hello".
        String[][] fields = {{"filename", name}, {"size", String.valueOf(content.length())}, {"path", folder}};
        for (String[] field : fields) {
            // Each form field becomes one part: a "--" delimiter line, its Content-Disposition
            // header, a blank line and the value.
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        // The file part comes last and is followed by the closing "--XyZbound--" delimiter.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(name).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--")
                .append(boundary).append("--\r\n");
        // Closing the stream finishes the request body before answer reads the response code.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return answer(connection);
    }

    @Test
    public void readsAFileInFullAndByRange() throws Exception {
        File file = new File(storage, "movie.txt");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // The leading '/' is dropped because BASE already ends with one, so the URL path is the
        // file's absolute path.
        String path = file.getAbsolutePath().substring(1);

        // Even a full read with status 200 carries Content-Range, here "bytes 0-9/10".
        assertArrayEquals(new String[]{"200", "bytes 0-9/10", "0123456789"}, get(path, null));
        // Both range ends are inclusive: bytes 2 to 5 of "0123456789" give the four characters
        // "2345".
        assertArrayEquals(new String[]{"206", "bytes 2-5/10", "2345"}, get(path, "bytes=2-5"));
        // An open end runs to the last byte, so 7 to 9 gives "789".
        assertArrayEquals(new String[]{"206", "bytes 7-9/10", "789"}, get(path, "bytes=7-"));
    }

    @Test
    public void rangeRulesFromTheStartPastTheEndAndMalformed() throws Exception {
        File file = new File(storage, "song.txt");
        Files.write(file.toPath(), "abcdef".getBytes(StandardCharsets.UTF_8));
        String path = file.getAbsolutePath().substring(1);

        // a range from byte 0 is still a partial answer, and an end past the file is cut to it
        assertArrayEquals(new String[]{"206", "bytes 0-2/6", "abc"}, get(path, "bytes=0-2"));
        // The end 99 is cut to 5, the last index of the six-byte file, giving "def".
        assertArrayEquals(new String[]{"206", "bytes 3-5/6", "def"}, get(path, "bytes=3-99"));
        // A range with three numbers is malformed and gets 400 rather than the whole file.
        assertEquals("400", get(path, "bytes=1-2-3")[0]);
        assertEquals("404", get(path + ".missing", null)[0]);
    }

    @Test
    public void listsAFolderSortedByFirstLetterWithPinyinAndOthersLast() throws Exception {
        File folder = new File(storage, "mix");
        // One folder among four one-byte files shows that folders are sorted in with files rather
        // than grouped first.
        new File(folder, "cherry").mkdirs();
        for (String name : new String[]{"banana", "_notes", "中文", "Apple"}) {
            Files.write(new File(folder, name).toPath(), new byte[1]);
        }
        // The path goes into the query string as-is, without URL encoding.
        String[] answer = get("list.json?path=" + folder.getAbsolutePath(), null);

        assertEquals("200", answer[0]);
        String json = answer[2];
        assertTrue(json, json.startsWith("{\"success\":true,\"path\":\"" + folder.getAbsolutePath() + "\",\"uploadable\":true,"));
        // ".." always comes first; then, ignoring case, Apple, banana and cherry; the Chinese name
        // follows the Latin letters; the name starting with '_' comes last.
        assertTrue(json, json.endsWith("\"list\":[{\"name\":\"..\",\"type\":\"dir\"},{\"name\":\"Apple\",\"type\":\"file\"},"
                + "{\"name\":\"banana\",\"type\":\"file\"},{\"name\":\"cherry\",\"type\":\"dir\"},"
                + "{\"name\":\"中文\",\"type\":\"file\"},{\"name\":\"_notes\",\"type\":\"file\"}]}"));
        // A folder that does not exist is reported with success false in the body; the status is
        // not checked.
        assertEquals("{\"success\":false,\"uploadable\":false}",
                get("list.json?path=" + folder.getAbsolutePath() + "/none", null)[2]);
        // Without a path query the reply is 400 with a plain-text message and no Content-Range.
        assertArrayEquals(new String[]{"400", null, "query path is unset"}, get("list.json", null));
    }

    @Test
    public void uploadLandsInTheFolderAndIsRefusedOutsideTheStorage() throws Exception {
        File folder = new File(storage, "Download");
        folder.mkdirs();

        // A successful upload answers 200 with the plain body "OK", and the file lands under the
        // given folder name.
        assertArrayEquals(new String[]{"200", null, "OK"}, upload(folder.getAbsolutePath(), "note.txt", "hello"));
        assertEquals("hello", new String(Files.readAllBytes(new File(folder, "note.txt").toPath()), StandardCharsets.UTF_8));

        // The storage path with "/.." names the storage's parent folder.
        String outside = storage.getAbsolutePath() + "/..";
        assertArrayEquals(new String[]{"403", null, "Invalid path to store"}, upload(outside, "escape.txt", "x"));
        // The refused upload must leave nothing in the parent folder.
        assertFalse(new File(storage.getParentFile(), "escape.txt").exists());

        // nor while the local server's switch is off
        GlobalState.fileAccessible = false;
        // The folder is valid, yet with the flag off the upload still gets 403 and writes nothing.
        assertEquals("403", upload(folder.getAbsolutePath(), "off.txt", "x")[0]);
        assertFalse(new File(folder, "off.txt").exists());
    }

    @Test
    public void nothingAboveTheStorageIsServedOrListed() throws Exception {
        // The file sits in storage's parent folder, outside the served area.
        File outside = new File(storage.getParentFile(), "private.txt");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        try {
            String up = storage.getAbsolutePath() + "/..";
            // Reading through ".." is refused with 403 rather than returning the file.
            assertEquals("403", get(up.substring(1) + "/private.txt", null)[0]);
            // the storage itself is listed instead
            assertTrue(get("list.json?path=" + up, null)[2].startsWith("{\"success\":true,\"path\":\"" + storage.getAbsolutePath() + "\","));
        } finally {
            // Deleted in finally so the file does not remain in the shared parent folder when an
            // assertion fails.
            outside.delete();
        }
    }

    @Test
    public void aServerThatFoundItsPortTakenIsNotRunning() throws Exception {
        // the server of setUp holds port 8888
        WebServer second = Robolectric.buildService(WebServer.class).create().get();
        assertFalse(HttpServer.HttpServerStub.asInterface(second.onBind(null)).isRunning());
    }

    @Test
    public void webPageLoads() throws Exception {
        // An empty path returns the web page, which must refer to list.json and to upload.
        String[] page = get("", null);
        assertEquals("200", page[0]);
        assertTrue(page[2].contains("list.json?path=") && page[2].contains("\"upload\""));
    }
}
