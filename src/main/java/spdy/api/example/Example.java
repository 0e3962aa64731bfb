/*
 * Runs a SPDY server or client from the command line, chosen by the first argument. The server
 * mode counts posted bytes, can push the absolute src and href paths found in a served file, and
 * adds TLS when a keystore and its password follow. The client mode picks a stream listener by
 * method, connects, opens one stream and may upload a file. It then waits on a latch until the
 * requested path's body or reply arrives, or the idle timeout passes, and disconnects.
 */
package spdy.api.example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.spdy.api.ReplyInfo;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;
import org.eclipse.jetty.spdy.api.server.ServerSessionFrameListener;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import spdy.api.client.ClientDataProcessor;
import spdy.api.client.GetStreamFrameListener;
import spdy.api.client.PostStreamFrameListener;
import spdy.api.client.SPDYClientHelper;
import spdy.api.server.MTPushServerSessionFrameListener;
import spdy.api.server.MTServerSessionFrameListener;
import spdy.api.server.PushResourceFinder;
import spdy.api.server.SPDYServerHelper;
import spdy.api.server.ServerDataProcessor;

/**
 * An example server and client to start from the command line:
 * 
 * <pre>
 * server PORT VERSION [push] [KEYSTORE PASSWORD]
 * client HOST PORT VERSION METHOD PATH [FILE] [tls]
 * </pre>
 */
public class Example
{
    /**
     * Milliseconds; passed as the server's idle timeout, to the client's connect, and as the
     * longest the client waits for its answer.
     */
    private static final long IDLE_TIMEOUT = 30000;

    public static void main(String[] args) throws Exception
    {
        // The minimum counts match the required words of each usage line: "server PORT VERSION" is
        // 3, and "client HOST PORT VERSION METHOD PATH" is 6.
        if (args.length >= 3 && args[0].equals("server"))
        {
            server(args);
        }
        else if (args.length >= 6 && args[0].equals("client"))
        {
            client(args);
        }
        else
        {
            System.err.println("usage: server PORT VERSION [push] [KEYSTORE PASSWORD]");
            System.err.println("       client HOST PORT VERSION METHOD PATH [FILE] [tls]");
            System.exit(2);
        }
    }

    private static void server(String[] args)
    {
        short spdyVersion = Short.parseShort(args[2]);
        boolean push = args.length > 3 && args[3].equals("push");
        // The keystore and password sit one place later when "push" is present: "server 8443 3
        // push ks.p12 pw" reads them from args[4] and args[5], and "server 8443 3 ks.p12 pw" reads
        // them from args[3] and args[4].
        int keystore = push ? 4 : 3;

        ServerDataProcessor processor = new ServerDataProcessor()
        {
            @Override
            protected File process(File resource, byte[] data, int dataSize)
            {
                System.out.println(dataSize + " bytes posted to " + resource);
                // The posted bytes are only counted, not stored, and the resource comes back
                // unchanged.
                return resource;
            }
        };

        // The embedded resources of a file: its src="/..." and href="/..." paths.
        PushResourceFinder finder = new PushResourceFinder()
        {
            @Override
            public Vector<String> find(File resource)
            {
                Vector<String> paths = new Vector<String>();
                try
                {
                    String text = new String(Files.readAllBytes(resource.toPath()), StandardCharsets.UTF_8);
                    // Only double-quoted values that start with a slash match: href="/style.css"
                    // yields /style.css, while href="style.css" yields nothing.
                    Matcher matcher = Pattern.compile("(?:src|href)=\"(/[^\"]*)\"").matcher(text);
                    while (matcher.find())
                    {
                        paths.add(matcher.group(1));
                    }
                }
                catch (IOException e)
                {
                }
                // If the file cannot be read, no paths are added and the vector comes back empty.
                return paths;
            }
        };

        ServerSessionFrameListener listener = push ? new MTPushServerSessionFrameListener(spdyVersion, processor, finder)
                : new MTServerSessionFrameListener(spdyVersion, processor);

        SslContextFactory scf = null;
        // TLS needs both keystore and password: with only a keystore path, for example 4 arguments
        // without push, 4 > 4 fails and the server runs without TLS.
        if (args.length > keystore + 1)
        {
            scf = new SslContextFactory(args[keystore]);
            scf.setKeyStorePassword(args[keystore + 1]);
        }

        SPDYServerHelper server = new SPDYServerHelper(spdyVersion, null, Integer.parseInt(args[1]));
        server.createServer(new QueuedThreadPool(), scf, listener, IDLE_TIMEOUT);
        server.start();
    }

    private static void client(String[] args) throws Exception
    {
        short spdyVersion = Short.parseShort(args[3]);
        final String method = args[4];
        final String path = args[5];
        boolean tls = args[args.length - 1].equals("tls");
        // "tls" counts only as the last argument, and FILE sits at args[6], so "client h 8443 3
        // POST /f data.txt tls" uploads data.txt over TLS, while a lone "tls" at args[6] is not
        // taken as a file.
        File file = (args.length > 6 && !args[6].equals("tls")) ? new File(args[6]) : null;

        final CountDownLatch done = new CountDownLatch(1);

        // Prints each body, pushed ones too; the body of the request's path is the last.
        ClientDataProcessor processor = new ClientDataProcessor()
        {
            @Override
            public void process(String bodyPath, byte[] data, int dataSize)
            {
                System.out.println(bodyPath + " (" + dataSize + " bytes)");
                System.out.println(new String(data, 0, dataSize, StandardCharsets.UTF_8));
                // Only the requested path releases the waiting thread; pushed paths are printed
                // without counting down.
                if (bodyPath.equals(path))
                {
                    done.countDown();
                }
            }
        };

        StreamFrameListener listener;
        if (method.equals("GET"))
        {
            listener = new GetStreamFrameListener(spdyVersion, path, processor);
        }
        else if (method.equals("POST"))
        {
            listener = new PostStreamFrameListener(spdyVersion, path, processor);
        }
        else
        {
            // Other methods, such as PUT or DELETE, print the reply headers and release the latch
            // on the reply alone, without waiting for a body.
            listener = new StreamFrameListener.Adapter()
            {
                @Override
                public void onReply(Stream stream, ReplyInfo replyInfo)
                {
                    System.out.println(method + " " + path + ": " + replyInfo.getHeaders());
                    done.countDown();
                }
            };
        }

        SPDYClientHelper client = new SPDYClientHelper(spdyVersion);
        if (tls)
        {
            client.createSPDYClient(new SslContextFactory());
        }
        else
        {
            client.createSPDYClient();
        }
        client.connect(args[1], Integer.parseInt(args[2]), IDLE_TIMEOUT);

        Stream stream = client.createStream(method, path, listener);
        if (file != null)
        {
            // The file is sent whatever the method, so a GET given a FILE argument uploads it too.
            client.sendFile(stream, file);
        }

        // The await result is not checked: after the timeout the client disconnects whether or not
        // an answer came.
        done.await(IDLE_TIMEOUT, TimeUnit.MILLISECONDS);
        client.disconnect();
    }
}
