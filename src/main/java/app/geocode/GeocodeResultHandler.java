/*
 * Reports geocoding outcomes back over a Flutter method channel result, turning failures and empty
 * results into error replies.
 */
package app.geocode;

import com.google.android.gms.internal.mlkit_vision_barcode.S_2;

import format.HashFormatter;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public final class GeocodeResultHandler implements GeocodeCallback {
    public final MethodChannel.Result result;
    public final String query;

    public GeocodeResultHandler(MethodChannel.Result result, String str) {
        this.result = result;
        this.query = str;
    }

    @Override
    public final void onError(String str) {
        // Errors are reported under the code IO_ERROR with no details object.
        this.result.error("IO_ERROR", str, null);
    }

    @Override
    public final void onGeocode(List list) {
        MethodChannel.Result result = this.result;
        // A null or empty list becomes a NOT_FOUND error whose message is built from the query;
        // only a non-empty list is converted and passed to success.
        if (list == null || list.size() <= 0) {
            StringBuilder sb = new StringBuilder("No coordinates found for '");
            result.error("NOT_FOUND", HashFormatter.appendToString(sb, this.query, "'"), null);
            return;
        }
        result.success(S_2.a(list));
    }
}
