/*
 * Maps the logical request and response header roles to their wire names for a SPDY version. SPDY
 * 2 uses plain names such as "url", while SPDY 3 uses colon-prefixed names such as ":path". The
 * constructor fills an array indexed by the role constants, and each getter reads one slot.
 */
package spdy.api.common;

import org.eclipse.jetty.spdy.api.SPDY;

public class SpdyHttpHeader
{
    // For all versions of SPDY
    private static final short SCHEME = 0;
    private static final short HOST = 1;
    
    // Headers of requests
    private static final short METHOD = 2;
    // Because SPDY 3 does not allow the "url" header, "path" is used for SPDY 3.
    private static final short PATH = 3;
    private static final short VERSION = 4;
    
    // Headers of responses
    private static final short STATUS = 5;

    /**
     * This is the array size, one slot for each role index from 0 to 5. A new role needs a new
     * index below it, and this count must be raised.
     */
    private static final short HEADER_NUM = 6;

    private final String[] headerNames = new String[HEADER_NUM];

    public SpdyHttpHeader(short spdyVersion)
    {
        // For any version other than V2 or V3, no slot is filled, so every getter returns null.
        if (spdyVersion == SPDY.V2)
        {
            headerNames[SCHEME] = "scheme";
            headerNames[HOST] = "host";
            headerNames[METHOD] = "method";
            headerNames[PATH] = "url";
            headerNames[VERSION] = "version";
            headerNames[STATUS] = "status";
        }
        else if (spdyVersion == SPDY.V3)
        {
            headerNames[SCHEME] = ":scheme";
            headerNames[HOST] = ":host";
            headerNames[METHOD] = ":method";
            headerNames[PATH] = ":path";
            headerNames[VERSION] = ":version";
            headerNames[STATUS] = ":status";
        }
    }

    public final String getScheme()
    {
        return headerNames[SCHEME];
    }

    public final String getHost()
    {
        return headerNames[HOST];
    }

    public final String getMethod()
    {
        return headerNames[METHOD];
    }

    /**
     * This returns "url" under SPDY 2 and ":path" under SPDY 3.
     */
    public final String getPath()
    {
        return headerNames[PATH];
    }

    public final String getVersion()
    {
        return headerNames[VERSION];
    }

    public final String getStatus()
    {
        return headerNames[STATUS];
    }
}
