/*
 * Records one web request as a segment holding its server, URL and response, with type 6 passed to
 * the superclass and lifecycle event type 30. An optional substitution rewrites the URL's host and
 * port to those of the server. buildDtMessage writes the fields as a braced, pipe-separated
 * record, with the response code or phrase under one key.
 */
package com.elnetec.apm.uem.mobile.android;

import java.net.URL;

public class WebReqSegment extends CustomSegment
{
    private int respCode;
    private String respPhrase;
    private String url;
    private String server;

    public WebReqSegment( long parentTagId
                        , int seqNumber
                        , long startTime
                        , long endTime
                        , String server
                        , int respCode
                        , String respPhrase
                        , String url)
    {
        // Delegates with substitute false, so the URL is kept exactly as given.
        this(parentTagId, seqNumber, startTime, endTime, server, respCode, respPhrase, url, false);
    }

    public WebReqSegment( long parentTagId
            , int seqNumber
            , long startTime
            , long endTime
            , String server
            , int respCode
            , String respPhrase
            , String url
            , boolean substitute)
    {
        super(server,
              6,
              parentTagId,
              seqNumber,
              startTime,
              endTime);

        this.respCode = respCode;
        this.respPhrase = respPhrase;
        this.url = url;
        this.server = server;

        setLcEventType(30);
        // Runs after the fields are assigned, since substituteHost reads both url and server.
        if(substitute)
            substituteHost();
    }

    private void substituteHost()
    {
        try
        {
            String Protocol = "://";
            URL mUrl = new URL(this.url);
            URL one = new URL("http" + Protocol + this.server);
            // Rewrites only when host or port differs; getPort is -1 when no port is written, so a
            // request with an explicit port and a server without one also counts as different.
            if ( !mUrl.getHost().equals(one.getHost()) || mUrl.getPort() != one.getPort() )
            {
                String Port = (one.getPort() == -1 ? "" : ":" + one.getPort());
                // reconstruct url from computed units
                this.url = mUrl.getProtocol() + Protocol + one.getHost() + Port + mUrl.getPath();
            }
        }
        catch (Exception e)
        {
            // keep the original url if either address can't be parsed
        }
    }

    @Override
    protected StringBuilder buildDtMessage()
    {
        StringBuilder msg = new StringBuilder("{o:a");
        msg.append("|vv:2");
        msg.append("|b:" + getStartTime());
        msg.append("|c:" + getEndTime());
        msg.append("|e:" + getType());
        msg.append("|r:" + getLcEventType());
        msg.append("|s1:" + eventSeqNum);
        msg.append("|q6:" + filter(url));
        // A positive response code wins; the phrase goes under the same q7 key only when the code
        // is zero or negative, and neither is written if the phrase is then null.
        if (respCode > 0)
            msg.append("|q7:" + respCode);
        else if (respPhrase != null)
            msg.append("|q7:" + filter(respPhrase));
        msg.append("|z:" + getParentTagId());
        msg.append("}");
        return msg;
    }

    @Override
    protected StringBuilder buildRuxitMessage()
    {
        // Produces no content for this format, so the returned builder is empty.
        StringBuilder msg = new StringBuilder();
        msg.append("");
        return msg;
    }
}
