/*
 * Forwards Geocoder listener results and errors to a stored GeocodeCallback, doing no processing
 * of its own.
 */
package app.geocode;

import android.location.Geocoder;

import java.util.List;

public final class GeocodeListenerAdapter implements Geocoder.GeocodeListener {
    public final GeocodeCallback delegate;
    public final int kind;

    public GeocodeListenerAdapter(GeocodeCallback delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public final void onError(String str) {
        // Kind 0 calls the delegate directly; any other kind casts it to GeocodeHandler first, so
        // a delegate of another type fails with ClassCastException.
        switch (this.kind) {
            case 0:
                this.delegate.onError(str);
                return;
            default:
                ((GeocodeHandler) this.delegate).onError(str);
                return;
        }
    }

    public final void onGeocode(List list) {
        switch (this.kind) {
            case 0:
                this.delegate.onGeocode(list);
                return;
            default:
                ((GeocodeHandler) this.delegate).onGeocode(list);
                return;
        }
    }
}
