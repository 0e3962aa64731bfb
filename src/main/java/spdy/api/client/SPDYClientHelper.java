package spdy.api.client;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Future;

import org.eclipse.jetty.spdy.api.RequestHeadersBlock;
import org.eclipse.jetty.spdy.api.SPDYException;
import org.eclipse.jetty.spdy.api.Session;
import org.eclipse.jetty.spdy.api.Stream;
import org.eclipse.jetty.spdy.api.StreamFrameListener;
import org.eclipse.jetty.spdy.api.SynInfo;
import org.eclipse.jetty.spdy.client.SPDYClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import spdy.api.common.SessionUtils;
import spdy.api.common.StreamUtils;

/**
 * Holds one factory, one client and one session. Calls go in this order: createSPDYClient, then
 * connect, then createStream and the send methods, then disconnect.
 */
public class SPDYClientHelper
{
    private final short spdyVersion;
    private final QueuedThreadPool threadpool;
    private SPDYClient.Factory factory;
    private SPDYClient spdyClient;
    // This is the only one session established in this helper.
    private Session session;
    /**
     * This stays "https" unless the no-argument createSPDYClient is used.
     */
    private String scheme = "https";
    private String host;
    private int port;
    private long idleTimeout;

    public SPDYClientHelper(short spdyVersion)
    {
        this(spdyVersion, null);
    }

    public SPDYClientHelper(short spdyVersion, QueuedThreadPool threadpool)
    {
        this.spdyVersion = spdyVersion;
        this.threadpool = threadpool;
        // This stays -1 until connect succeeds.
        idleTimeout = -1;
    }

    /**
     * Creates the spdyClient over HTTP.
     */
    public void createSPDYClient()
    {
        createSPDYClient(null);
        // The scheme is changed only after the factory has started without error.
        scheme = "http";
    }

    public void createSPDYClient(SslContextFactory scf)
    {
        // The thread pool is null when the one-argument constructor was used.
        factory = new SPDYClient.Factory(threadpool, null, scf);
        try
        {
            factory.start();
        }
        catch (Exception e)
        {
            throw new SPDYException("Start factory failed - ", e);
        }
        spdyClient = factory.newSPDYClient(spdyVersion);
    }

    /**
     * The method connect() must be called before sending requests to the server.
     * 
     * @param host
     *            The host of the server.
     * @param port
     *            The port of the server.
     * @param idleTimeout
     *            The number of milliseconds that the session can be idle before being closed.
     */
    public void connect(String host, int port, long idleTimeout)
    {
        // The timeout is set before connecting so that the new session uses it.
        spdyClient.setIdleTimeout(idleTimeout);
        Future<Session> futureSession = null;
        try
        {
            futureSession = spdyClient.connect(new InetSocketAddress(host, port), new ClientSessionFrameListener(
                    factory));
        }
        catch (IOException ioe)
        {
            throw new SPDYException("Connect to " + host + ":" + port + " failed - ", ioe);
        }

        try
        {
            // Blocks until the session is established. Any failure, including interruption, is
            // thrown as an unchecked SPDYException.
            session = futureSession.get();
        }
        catch (Exception e)
        {
            throw new SPDYException("Establish session failed - ", e);
        }

        // These are stored only after a session exists. createStream uses host and port in every
        // request's headers.
        this.host = host;
        this.port = port;
        this.idleTimeout = idleTimeout;
    }

    /**
     * The method disconnect() should be called if no other requests will be sent to the server.
     */
    public void disconnect()
    {
        // An exception thrown inside this thread ends only that thread and never reaches the
        // caller of disconnect.
        Thread stopFactoryThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    factory.stop();
                }
                catch (Exception e)
                {
                    throw new SPDYException("Stop factory failed - ", e);
                }
            }
        });
        stopFactoryThread.start();
        try
        {
            // If interrupted, disconnect returns while the factory may still be stopping.
            stopFactoryThread.join();
        }
        catch (InterruptedException e1)
        {
        }
    }

    /**
     * A stream will be created with the SYN_STREAM frame sent to the server.
     * 
     * @param method
     *            The method for the HTTP request sent to the server. It can be GET, POST, HEAD and etc.
     * @param path
     *            The path should begin with /. If you are retrieving file /a/b.html, the path should be /a/b.html. If
     *            you want the index page of /a, the path should be /a/.
     * @param sfl
     *            The StreamFrameListener to make responses to the server push.
     * @return This method will return a stream created for sending this request.
     */
    public Stream createStream(String method, String path, StreamFrameListener sfl)
    {
        RequestHeadersBlock headers = new RequestHeadersBlock(spdyVersion, scheme, host, port);
        headers.setMethod(method);
        headers.setPath(path);
        // Only a GET closes its side of the stream with the SYN frame. For any other method the
        // caller must finish with data sent with isClose true.
        boolean isGet = method.equals("GET");
        SynInfo synInfo = new SynInfo(headers, isGet);

        Stream stream = null;
        try
        {
            // connect must have succeeded first, or session is still null.
            stream = session.syn(synInfo, sfl);
        }
        catch (Exception e)
        {
            // A failed stream creation ends the whole session, so connect is needed again before
            // further requests.
            SessionUtils.bye(session);
            throw new SPDYException("Create stream failed - ", e);
        }
        return stream;
    }

    public void sendData(Stream stream, String data, boolean isClose)
    {
        StreamUtils.sendData(stream, data, isClose);
    }

    public void sendData(Stream stream, byte[] data, int length, boolean isClose)
    {
        StreamUtils.sendData(stream, data, length, isClose);
    }

    public void sendFile(Stream stream, File file)
    {
        StreamUtils.sendFile(stream, file);
    }

    public final short getSPDYVersion()
    {
        return spdyVersion;
    }

    public final long getIdleTimeout()
    {
        return idleTimeout;
    }

    public final void setIdleTimeout(long idleTimeout)
    {
        // Only the stored value changes. The timeout already given to spdyClient in connect is
        // unaffected.
        this.idleTimeout = idleTimeout;
    }
}
