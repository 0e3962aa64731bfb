package spdy.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.spdy.api.ReplyInfo;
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
    private static final byte[] PAGE = "<html><link href=\"/style.css\"></html>".getBytes(StandardCharsets.UTF_8);
    private static final byte[] STYLE = "body { color: red }".getBytes(StandardCharsets.UTF_8);

    private volatile byte[] posted;

    private final ServerDataProcessor recorder = new ServerDataProcessor()
    {
        @Override
        protected File process(File resource, byte[] data, int pos)
        {
            posted = Arrays.copyOf(data, pos);
            return resource;
        }
    };

    private final PushResourceFinder finder = new PushResourceFinder()
    {
        @Override
        public Vector<String> find(File resource)
        {
            Vector<String> paths = new Vector<String>();
            paths.add("/style.css");
            return paths;
        }
    };

    @Test
    public void getServesTheFileBytes() throws Exception
    {
        byte[] content = new byte[20000];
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

        connect(SPDY.V3, null).createStream("DELETE", "/delete/gone.txt", null);

        long deadline = System.currentTimeMillis() + WAIT_MS;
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
        stored.delete();
        startServer(new MTServerSessionFrameListener(SPDY.V3), null);

        SPDYClientHelper client = connect(SPDY.V3, null);
        client.sendFile(client.createStream("PUT", "/put/up.bin", null), upload);

        long deadline = System.currentTimeMillis() + WAIT_MS;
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
        client.sendData(stream, "name=spdy", true);

        assertArrayEquals(PAGE, body("/post/form.html"));
        assertArrayEquals("name=spdy".getBytes(StandardCharsets.UTF_8), posted);
    }

    @Test
    public void replyCarriesASetCookieHeader() throws Exception
    {
        final Map<String, String> cookie = Collections.singletonMap(HttpHeaderConstants.SET_COOKIE, "sid=abc");
        startServer(new MTServerSessionFrameListener(SPDY.V3)
        {
            @Override
            protected StreamFrameListener handleGetRequest(Stream stream, SynInfo synInfo)
            {
                StreamUtils.sendReply(SPDY.V3, stream, "200 OK", cookie, true);
                return null;
            }
        }, null);
        final BlockingQueue<Fields> replies = new LinkedBlockingQueue<Fields>();

        connect(SPDY.V3, null).createStream("GET", "/cookie", new StreamFrameListener.Adapter()
        {
            @Override
            public void onReply(Stream stream, ReplyInfo replyInfo)
            {
                replies.add(replyInfo.getHeaders());
            }
        });

        Fields headers = replies.poll(WAIT_MS, TimeUnit.MILLISECONDS);
        assertEquals("sid=abc", headers.get(HttpHeaderConstants.SET_COOKIE).value());
    }

    @Test
    public void getPushesTheEmbeddedResource() throws Exception
    {
        webFile("/index.html", PAGE);
        webFile("/style.css", STYLE);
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
        client.sendData(stream, "q=1", true);

        assertArrayEquals(STYLE, body("/style.css"));
        assertArrayEquals(PAGE, body("/index.html"));
        assertArrayEquals("q=1".getBytes(StandardCharsets.UTF_8), posted);
    }
}
