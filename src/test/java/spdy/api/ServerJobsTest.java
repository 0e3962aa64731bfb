/*
 * End-to-end tests of the library's server listeners over a real SPDY/3 connection on loopback,
 * built on SpdyTestBase. Each test writes files under the web root, starts a server with a plain,
 * push or overridden listener, and sends requests through the client helper. It then waits, by
 * polling or through the base's body lookup, for the file, body, reply or reset it expects. The
 * recorder and finder fields give the server a fixed view of posted data and of resources to push,
 * and the status helper reduces a request to its reply status.
 */
package spdy.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.spdy.api.PushInfo;
import org.eclipse.jetty.spdy.api.ReplyInfo;
import org.eclipse.jetty.spdy.api.RequestHeadersBlock;
import org.eclipse.jetty.spdy.api.SPDY;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;
import org.eclipse.jetty.spdy.api.SynInfo;
import org.eclipse.jetty.util.Fields;
import org.junit.Test;

import spdy.api.client.GetStreamFrameListener;
import spdy.api.client.PostStreamFrameListener;
import spdy.api.client.SPDYClientHelper;
import spdy.api.common.Constants;
import spdy.api.common.HttpHeaderConstants;
import spdy.api.common.StreamUtils;
import spdy.api.server.MTPushServerSessionFrameListener;
import spdy.api.server.MTServerSessionFrameListener;
import spdy.api.server.PushResourceFinder;
import spdy.api.server.ServerDataProcessor;

public class ServerJobsTest extends SpdyTestBase
{
    // Files and bodies larger than the 64 KB flow-control window of a SPDY/3 stream.
    private static final byte[] PAGE = Arrays.copyOf("<html><link href=\"/style.css\"></html>".getBytes(StandardCharsets.UTF_8), 100000);
    /**
     * PAGE keeps the link that the push tests rely on and is padded with zero bytes to 100000;
     * BODY is name= followed by 100000 copies of s, 100005 bytes in all.
     */
    private static final String BODY = "name=" + new String(new char[100000]).replace('\0', 's');
    private static final byte[] STYLE = "body { color: red }".getBytes(StandardCharsets.UTF_8);

    /**
     * Written by the server's processing thread and read by the test thread, so volatile makes the
     * write visible to the assertion.
     */
    private volatile byte[] posted;

    private final ServerDataProcessor recorder = new ServerDataProcessor()
    {
        @Override
        protected File process(File resource, byte[] data, int dataSize)
        {
            // Keeps only the first dataSize bytes of the buffer.
            posted = Arrays.copyOf(data, dataSize);
            return resource;
        }
    };

    private final PushResourceFinder finder = new PushResourceFinder()
    {
        @Override
        public Vector<String> find(File resource)
        {
            Vector<String> paths = new Vector<String>();
            // Returns the same single path for any file, so the push tests do not depend on
            // parsing PAGE.
            paths.add("/style.css");
            return paths;
        }
    };

    @Test
    public void getServesTheFileBytes() throws Exception
    {
        byte[] content = new byte[200000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte)(i * 31);
        webFile("/get/data.bin", content);
        startServer(new MTServerSessionFrameListener(SPDY.V3), null);

        SPDYClientHelper client = connect(SPDY.V3, null);
        client.createStream("GET", "/get/data.bin", new GetStreamFrameListener(SPDY.V3, "/get/data.bin", processor));

        assertArrayEquals(content, body("/get/data.bin"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        File file = webFile("/delete/gone.txt", STYLE);
        startServer(new MTServerSessionFrameListener(SPDY.V3), null);

        // No listener is passed because nothing from the reply is checked; the test watches the
        // file on disk instead.
        connect(SPDY.V3, null).createStream("DELETE", "/delete/gone.txt", null);

        long deadline = System.currentTimeMillis() + WAIT_MS;
        // The deletion happens on the server's side, so the test polls every 20 ms until the file
        // is gone or WAIT_MS passes.
        while (file.exists() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertFalse(file.exists());
    }

    @Test
    public void putStoresALargeFileByteForByte() throws Exception
    {
        File upload = File.createTempFile("upload", ".bin");
        upload.deleteOnExit();
        byte[] content = new byte[200000];
        new Random(7).nextBytes(content);
        Files.write(upload.toPath(), content);
        File stored = new File(Constants.WEB_ROOT_DIR + "/put/up.bin");
        stored.getParentFile().mkdirs();
        // Removing an earlier run's copy keeps the length check below from passing on stale
        // content.
        stored.delete();
        startServer(new MTServerSessionFrameListener(SPDY.V3), null);

        SPDYClientHelper client = connect(SPDY.V3, null);
        client.sendFile(client.createStream("PUT", "/put/up.bin", null), upload);

        long deadline = System.currentTimeMillis() + WAIT_MS;
        // The stored file may still be growing, so the wait ends only when it reaches the full
        // 200000 bytes, and only then are its bytes compared.
        while (stored.length() < content.length && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void postReachesTheServerProcessorAndReturnsTheResource() throws Exception
    {
        webFile("/post/form.html", PAGE);
        startServer(new MTServerSessionFrameListener(SPDY.V3, recorder), null);

        SPDYClientHelper client = connect(SPDY.V3, null);
        Stream stream = client.createStream("POST", "/post/form.html", new PostStreamFrameListener(SPDY.V3, "/post/form.html", processor));
        client.sendData(stream, BODY, true);

        // The reply body must be PAGE, the file the post went to, and posted must hold exactly the
        // 100005 body bytes.
        assertArrayEquals(PAGE, body("/post/form.html"));
        assertArrayEquals(BODY.getBytes(StandardCharsets.UTF_8), posted);
    }

    @Test
    public void repliesAndPushesWithACookieAndNoContentLengthReachTheProcessor() throws Exception
    {
        // The overridden handlers answer GET and POST with replyWithACookie in place of any file
        // handling, so no web files are needed.
        startServer(new MTServerSessionFrameListener(SPDY.V3)
        {
            @Override
            protected StreamFrameListener handleGetRequest(Stream stream, SynInfo synInfo)
            {
                return replyWithACookie(stream, synInfo);
            }

            @Override
            protected StreamFrameListener handlePostRequest(Stream stream, SynInfo synInfo)
            {
                return replyWithACookie(stream, synInfo);
            }
        }, null);
        final BlockingQueue<Fields> replies = new LinkedBlockingQueue<Fields>();

        SPDYClientHelper client = connect(SPDY.V3, null);
        // Only the GET listener records its reply headers; the POST listener is left plain.
        client.createStream("GET", "/get", new GetStreamFrameListener(SPDY.V3, "/get", processor)
        {
            @Override
            public void onReply(Stream stream, ReplyInfo replyInfo)
            {
                replies.add(replyInfo.getHeaders());
                super.onReply(stream, replyInfo);
            }
        });
        client.createStream("POST", "/post", new PostStreamFrameListener(SPDY.V3, "/post", processor));

        Fields headers = replies.poll(WAIT_MS, TimeUnit.MILLISECONDS);
        assertEquals("sid=abc", headers.get(HttpHeaderConstants.SET_COOKIE).value());
        for (String path : new String[] { "/get", "/post" })
        {
            // For /get, the pushed /get.css must carry STYLE and the body must be the four bytes
            // of "/get" itself; the same holds for /post.
            assertArrayEquals(STYLE, body(path + ".css"));
            assertArrayEquals(path.getBytes(StandardCharsets.UTF_8), body(path));
        }
    }

    /** Replies with a Set-Cookie header, pushes STYLE as path + ".css" and sends path, with no content-length. */
    private StreamFrameListener replyWithACookie(Stream stream, SynInfo synInfo)
    {
        // The path is read under the SPDY/3 name :path, so this helper suits only V3 requests.
        String path = synInfo.getHeaders().get(":path").value();
        // The reply's closing flag is false, so the stream stays open for the push and for the
        // body sent after it.
        StreamUtils.sendReply(SPDY.V3, stream, "200 OK", Collections.singletonMap(HttpHeaderConstants.SET_COOKIE, "sid=abc"), false);
        RequestHeadersBlock pushHeaders = new RequestHeadersBlock(SPDY.V3, "http", "127.0.0.1", port);
        pushHeaders.setPath(path + ".css");
        try
        {
            Stream pushStream = stream.push(new PushInfo(pushHeaders, false));
            StreamUtils.sendData(pushStream, STYLE, STYLE.length, true);
        }
        catch (Exception e)
        {
            // Checked failures of push are rethrown unchecked because the overridden handlers
            // declare no checked exceptions.
            throw new IllegalStateException(e);
        }
        // The body goes last and closes the stream; null is returned where a listener for the
        // request's further frames would go.
        StreamUtils.sendData(stream, path, true);
        return null;
    }

    @Test
    public void pathsOutsideTheWebrootAndMissingFilesAreNotFound() throws Exception
    {
        new File(Constants.WEB_ROOT_DIR).mkdirs();
        // The path climbs one level above the web root, so the file lies outside it.
        File outside = new File(Constants.WEB_ROOT_DIR + "/../outside.txt");
        Files.write(outside.toPath(), STYLE);
        startServer(new MTServerSessionFrameListener(SPDY.V3, recorder), null);

        SPDYClientHelper client = connect(SPDY.V3, null);
        for (String method : new String[] { "GET", "POST", "PUT", "DELETE" })
            assertEquals(method, "404 Not Found", status(client, method, "/../outside.txt"));
        assertEquals("404 Not Found", status(client, "GET", "/missing.html"));
        // Reading the file afterwards shows that none of the four requests changed or removed it.
        assertArrayEquals(STYLE, Files.readAllBytes(outside.toPath()));
    }

    @Test
    public void pushServerFindsNoPathOutsideTheWebroot() throws Exception
    {
        new File(Constants.WEB_ROOT_DIR).mkdirs();
        Files.write(new File(Constants.WEB_ROOT_DIR + "/../outside.txt").toPath(), STYLE);
        startServer(new MTPushServerSessionFrameListener(SPDY.V3, recorder, finder), null);

        SPDYClientHelper client = connect(SPDY.V3, null);
        assertEquals("404 Not Found", status(client, "GET", "/../outside.txt"));
        assertEquals("404 Not Found", status(client, "POST", "/../outside.txt"));
    }

    /** Sends a request, with a body unless it is a GET, and returns the status of its reply. */
    private String status(SPDYClientHelper client, String method, String path) throws InterruptedException
    {
        final BlockingQueue<Fields> replies = new LinkedBlockingQueue<Fields>();
        Stream stream = client.createStream(method, path, new StreamFrameListener.Adapter()
        {
            @Override
            public void onReply(Stream stream, ReplyInfo replyInfo)
            {
                replies.add(replyInfo.getHeaders());
            }
        });
        // GET requests carry no body; the others send the single byte x and close their side.
        if (!method.equals("GET"))
            client.sendData(stream, "x", true);
        // The status is read under the SPDY/3 name :status.
        return replies.poll(WAIT_MS, TimeUnit.MILLISECONDS).get(":status").value();
    }

    @Test
    public void putIntoAMissingDirectoryResetsTheStream() throws Exception
    {
        startServer(new MTServerSessionFrameListener(SPDY.V3), null);

        SPDYClientHelper client = connect(SPDY.V3, null);
        Stream stream = client.createStream("PUT", "/no/such/dir/up.txt", null);
        // The closing flag stays false, so a reset seen below comes from the server's side rather
        // than from the stream ending normally.
        client.sendData(stream, "x", false);

        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!stream.isReset() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertTrue(stream.isReset());
    }

    @Test
    public void pushWorksForAHostHeaderWithoutAPort() throws Exception
    {
        webFile("/index.html", PAGE);
        webFile("/style.css", STYLE);
        // A null processor is passed because this test posts nothing.
        startServer(new MTPushServerSessionFrameListener(SPDY.V3, null, finder)
        {
            @Override
            public StreamFrameListener onSyn(Stream stream, SynInfo synInfo)
            {
                // as a client on the scheme's default port sends it
                synInfo.getHeaders().put(":host", "127.0.0.1");
                return super.onSyn(stream, synInfo);
            }
        }, null);

        connect(SPDY.V3, null).createStream("GET", "/index.html", new GetStreamFrameListener(SPDY.V3, "/index.html", processor));

        assertArrayEquals(STYLE, body("/style.css"));
        assertArrayEquals(PAGE, body("/index.html"));
    }

    @Test
    public void getPushesTheEmbeddedResource() throws Exception
    {
        webFile("/index.html", PAGE);
        webFile("/style.css", STYLE);
        // Unlike the previous test, the host header is left as the client sent it.
        startServer(new MTPushServerSessionFrameListener(SPDY.V3, null, finder), null);

        connect(SPDY.V3, null).createStream("GET", "/index.html", new GetStreamFrameListener(SPDY.V3, "/index.html", processor));

        assertArrayEquals(STYLE, body("/style.css"));
        assertArrayEquals(PAGE, body("/index.html"));
    }

    @Test
    public void postPushesTheEmbeddedResource() throws Exception
    {
        webFile("/index.html", PAGE);
        webFile("/style.css", STYLE);
        startServer(new MTPushServerSessionFrameListener(SPDY.V3, recorder, finder), null);

        SPDYClientHelper client = connect(SPDY.V3, null);
        Stream stream = client.createStream("POST", "/index.html", new PostStreamFrameListener(SPDY.V3, "/index.html", processor));
        client.sendData(stream, BODY, true);

        assertArrayEquals(STYLE, body("/style.css"));
        assertArrayEquals(PAGE, body("/index.html"));
        // A POST to the push listener must push the embedded resource, return the page and hand
        // the whole body to the recorder.
        assertArrayEquals(BODY.getBytes(StandardCharsets.UTF_8), posted);
    }
}
