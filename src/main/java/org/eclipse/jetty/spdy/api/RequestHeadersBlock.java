package org.eclipse.jetty.spdy.api;

import org.eclipse.jetty.util.Fields;

import spdy.api.common.SpdyHttpHeader;
import spdy.api.common.SpdyHttpHeaderFactory;

/**
 * The headers of a request: the scheme, the host as host:port and the HTTP version, with the header names of the
 * given SPDY version. The method and the path are set by the caller.
 */
public class RequestHeadersBlock extends Fields
{
    private final SpdyHttpHeader spdyHttpHeader;

    public RequestHeadersBlock(short spdyVersion, String scheme, String host, int port)
    {
        spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);
        put(spdyHttpHeader.getScheme(), scheme);
        put(spdyHttpHeader.getHost(), host + ":" + port);
        put(spdyHttpHeader.getVersion(), "HTTP/1.1");
    }

    public void setMethod(String method)
    {
        put(spdyHttpHeader.getMethod(), method);
    }

    public void setPath(String path)
    {
        put(spdyHttpHeader.getPath(), path);
    }
}
