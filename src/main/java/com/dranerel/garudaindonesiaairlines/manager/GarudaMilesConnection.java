/*
 * Sets up a ConnectionManager for the gateway services as a POST with a raw body and the common
 * JSON headers, so callers need only set the payload, the URL and a listener.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;

import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.requestenums.ActionMethod;
import id.co.asyst.mobile.android.requestenums.PayloadType;

public class GarudaMilesConnection extends ConnectionManager {

    public GarudaMilesConnection(Context context) {
        super(context);
        setActionMethod(ActionMethod.POST);
        setPayloadType(PayloadType.RAW);
        setHeadersData(CommonCons.getBadgerJSONHeader());
    }
}
