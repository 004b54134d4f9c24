/*
 * Static wrappers around newer Android platform calls: back-callback registration,
 * ImageReader.Builder setup, typed parcelable lookups from intents and bundles, PackageManager
 * flag objects and listener-based geocoding. The methods keep no state and are independent, except
 * that the ImageReader configure methods need a builder from newImageReaderBuilder.
 */
package app.geocode;

import activity.PriorityBackCallback;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

public abstract class ApiCompat {

    /**
     * Plain cast; a value that is not an OnBackInvokedCallback raises ClassCastException.
     */
    public static OnBackInvokedCallback toBackCallback(Object value) {
        return (OnBackInvokedCallback) value;
    }

    /**
     * The two register methods differ only in priority, 0 here and 1000000 below; the dispatcher
     * calls higher-priority callbacks first.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher windowInsetsCompat, OnBackInvokedCallback windowInsetsAnimationControllerCompat$Inner) {
        windowInsetsCompat.registerOnBackInvokedCallback(0, windowInsetsAnimationControllerCompat$Inner);
    }

    public static void registerPriorityBackCallback(OnBackInvokedDispatcher view, PriorityBackCallback host) {
        view.registerOnBackInvokedCallback(1000000, host);
    }

    /**
     * Each configure method changes one fixed setting on the passed builder in place.
     */
    public static void configureImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(34);
    }

    public static void configureMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }

    public static void configureUsage(ImageReader.Builder builder) {
        builder.setUsage(256);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    /**
     * Typed lookups return null when the key is absent or the stored value is not of the requested
     * class.
     */
    public static Object getClientCallbackMessenger(Intent intent) {
        return intent.getParcelableExtra("ClientCallbackMessenger", Messenger.class);
    }

    public static ArrayList getSelectedItems(Bundle bundle) {
        return bundle.getParcelableArrayList("selectedItems", Parcelable.class);
    }

    public static void noOp() {
    }

    public static Object getNotification(Intent intent) {
        return intent.getParcelableExtra("notification", Notification.class);
    }

    /**
     * GET_META_DATA makes application queries include the meta-data bundle; the other flag objects
     * carry fixed raw values.
     */
    public static PackageManager.ApplicationInfoFlags applicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlagsExtra() {
        return PackageManager.PackageInfoFlags.of(4096L);
    }

    public static void getFromLocationName(Geocoder coords, String string, GeocodeListenerAdapter pubResGeocodeListener) {
        // The platform delivers at most five matches asynchronously to the listener instead of
        // returning them.
        coords.getFromLocationName(string, 5, pubResGeocodeListener);
    }

    public static void getFromLocation(Geocoder coords, double d, double d2, GeocodeListenerAdapter pubResGeocodeListener) {
        coords.getFromLocation(d, d2, 5, pubResGeocodeListener);
    }
}
