/*
 * Listens for session-level frames on the client side. It ignores reset frames and exceptions.
 * When the server sends GO_AWAY, it stops the SPDY client factory given to the constructor, which
 * ends that factory's client activity.
 */
package spdy.api.client;

import org.eclipse.jetty.spdy.api.GoAwayResultInfo;
import org.eclipse.jetty.spdy.api.RstInfo;
import org.eclipse.jetty.spdy.api.SPDYException;
import org.eclipse.jetty.spdy.api.Session;
import org.eclipse.jetty.spdy.api.SessionFrameListener;
import org.eclipse.jetty.spdy.client.SPDYClient;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ClientSessionFrameListener extends SessionFrameListener.Adapter
{
    private Logger LOG = Log.getLogger(ClientSessionFrameListener.class);

    private SPDYClient.Factory factory;

    public ClientSessionFrameListener(SPDYClient.Factory factory)
    {
        this.factory = factory;
    }

    /**
     * Reset frames are deliberately ignored here; any per-stream handling must happen elsewhere.
     */
    @Override
    public void onRst(Session session, RstInfo rstInfo)
    {
    }

    /**
     * This callback is invoked when the session at the server side is closed.
     */
    @Override
    public void onGoAway(Session session, GoAwayResultInfo goAwayResultInfo)
    {
        // The factory is stopped in a separate thread.
        LOG.info("ClientSessionFrameListener.onGoAway(...)");
        // Because the stop runs on the new thread, a failure becomes an SPDYException on that
        // thread and never reaches the caller of onGoAway.
        new Thread(new Runnable()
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

        }).start();
    }

    @Override
    public void onException(Throwable x)
    {
    }

}
