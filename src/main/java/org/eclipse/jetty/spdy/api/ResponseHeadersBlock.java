package org.eclipse.jetty.spdy.api;

import org.eclipse.jetty.util.Fields;

import spdy.api.common.SpdyHttpHeader;
import spdy.api.common.SpdyHttpHeaderFactory;

/**
 * The headers of a response: the status and the HTTP version, with the header names of the given SPDY version.
 */
public class ResponseHeadersBlock extends Fields
{
    public ResponseHeadersBlock(short spdyVersion, String status)
    {
        SpdyHttpHeader spdyHttpHeader = SpdyHttpHeaderFactory.getInstance(spdyVersion);
        put(spdyHttpHeader.getStatus(), status);
        put(spdyHttpHeader.getVersion(), "HTTP/1.1");
    }
}
