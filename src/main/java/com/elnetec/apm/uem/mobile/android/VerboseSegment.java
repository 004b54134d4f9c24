/*
 * Builds a verbose record for the current session. The constructor binds it to
 * Session.currentSession() through update, which caches that session's running time.
 * buildDtMessage later writes session and device values as a braced, pipe-separated record.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;

public class VerboseSegment extends Segment
{
    private static AndroidMetrics metrics = AndroidMetrics.getInstance();
    private long notUsedButCantDelete;
    protected Session session = null;

    public VerboseSegment()
    {
        super();
        update(Session.currentSession());
    }

    public void update(Session newSession)
    {
        // Compares by reference, so passing the same session again keeps the running time taken at
        // the first binding instead of refreshing it.
        if (session != newSession)
        {
            session = newSession;
            notUsedButCantDelete = session.getRunningTime();
        }
    }

    @Override
    protected StringBuilder buildDtMessage()
    {
        // The record opens with "{o:v", each field is appended as |key:value, and "}" closes it.
        StringBuilder dtMessage = new StringBuilder("{o:v");
        dtMessage.append("|vv:2");
        dtMessage.append("|b:" + session.getStartTime());
        dtMessage.append("|k:" + metrics.deviceMemorySize);
        dtMessage.append("|x:" + filter(metrics.manufacturer));
        // running time is only reported for non-premium installations
        if (!Core.isPremium())
            dtMessage.append("|f:" + notUsedButCantDelete);
        dtMessage.append("}");
        return dtMessage;
    }

    @Override
    protected StringBuilder buildRuxitMessage()
    {
        // Produces no content for this format, so the returned builder is empty.
        StringBuilder ruxitMessage = new StringBuilder();
        ruxitMessage.append("");
        return ruxitMessage;
    }

}
