/*
 * Bundles many unrelated callback and factory implementations into one class so one object can
 * serve several interfaces. Only apply() reads the kind chosen at construction, and no other state
 * is shared or call order needed. The working methods wrap registrar factories, compare versions,
 * build key pair generators, open helpers and fixed crash settings, and rethrow corruption errors,
 * while the rest do nothing or return constants.
 */
package app.core;

import activity.ActivityCallback;
import app.function.ObjectFunction;
import app.function.ObjectPredicate;
import clock.TimeSource;
import container.ValueContainer;
import container.ValueFactory;
import crypto.EngineFactory;
import database.OpenHelperCallback;
import factories.ComponentFactoryWrapper;
import menu.MenuCallback;
import menu.MenuModel;
import registry.RegisteredComponent;
import registry.RegistrarProcessor;
import sqlite.OpenHelper;
import sqlite.OpenHelperFactory;
import versioning.SessionLimits;
import versioning.VersionPolicy;
import versioning.VersionSelection;
import versioning.VersionSource;

import android.content.Context;
import android.graphics.Path;

import androidx.datastore.core.CorruptionException;
import androidx.profileinstaller.c_2;
import androidx.sqlite.db.framework.e_2;

import com.google.firebase.components.ComponentRegistrar;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Adapter principal multi-propósito que implementa múltiples interfaces.
 */
public final class MultiAdapter implements RegistrarProcessor, VersionPolicy, EngineFactory,
        androidx.datastore.core.a_2, c_2, OpenHelperFactory, ValueFactory, com.google.common.base.p_2,
        com.google.firebase.crashlytics.internal.settings.d_2, ActivityCallback, ObjectFunction, ObjectPredicate,
        MenuCallback {
    // Selecciona el comportamiento de apply().
    public final int kind;

    /**
     * The kind is only read by apply(): 11 selects the constructor check, and every other value,
     * including the 10 of DEFAULT_INSTANCE, selects the array branch.
     */
    public MultiAdapter(int kind) {
        this.kind = kind;
    }

    public static final MultiAdapter DEFAULT_INSTANCE = new MultiAdapter(10);

    /**
     * Each call returns a new Path holding one straight segment from the start point to the end
     * point.
     */
    public static Path createLinePath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    /**
     * The time source is not read; the expiry comes from the system clock, so each call yields a
     * later expiry.
     */
    public static com.google.firebase.crashlytics.internal.settings.b_2 createSettings(TimeSource timeSource) {
        SessionLimits sessionLimits = new SessionLimits(8);
        com.google.firebase.crashlytics.internal.settings.a_2 configVersion =
                new com.google.firebase.crashlytics.internal.settings.a_2(true, false, false);
        long now = System.currentTimeMillis();
        // 3,600,000 ms is one hour, so a call made at clock value 1,000 expires at 3,601,000.
        long intervalMs = 3_600_000L;
        long expiresAt = now + intervalMs;
        return new com.google.firebase.crashlytics.internal.settings.b_2(expiresAt, sessionLimits, configVersion,
                10.0, 1.2, 60);
    }

    /**
     * The unchecked cast to the type variable lets a checked exception escape without a throws
     * clause; it never returns, and the return type only lets callers write throw before the call.
     */
    private static <E extends Throwable> RuntimeException sneakyRethrow(Throwable e) throws E {
        throw (E) e;
    }

    @Override
    public List processRegistrar(ComponentRegistrar winner) {
        // The result keeps the input order and size; components without a name are added
        // unchanged.
        ArrayList<RegisteredComponent> result = new ArrayList<>();

        for (RegisteredComponent component : (List<RegisteredComponent>) winner.getComponents()) {
            String name = component.name;
            if (name != null) {
                // A named component is rebuilt with the same name, interfaces, dependencies,
                // instantiation, type and events, but with its factory wrapped around the original
                // component.
                ComponentFactoryWrapper factory = new ComponentFactoryWrapper(0, name, component);
                int type = component.type;
                Set publishedEvents = component.publishedEvents;
                Set providedInterfaces = component.providedInterfaces;
                Set dependencies = component.dependencies;
                int instantiation = component.instantiation;
                component = new RegisteredComponent(name, providedInterfaces, dependencies, instantiation, type,
                        factory, publishedEvents);
            }
            result.add(component);
        }

        return result;
    }

    @Override
    public Object apply(Object value) {
        switch (this.kind) {
            case 11:
                // A constructor taking (Context, String) yields true and a no-argument one false;
                // a value that is not a Constructor fails the cast.
                boolean hasStringParameter = Arrays.asList(((Constructor<?>) value).getParameterTypes()).contains(String.class);
                return hasStringParameter;
            default:
                Object[] args = (Object[]) value;
                int size = args.length;
                if (size == 6) {
                    Object arg1 = args[0];
                    Object arg2 = args[1];
                    Object arg3 = args[2];
                    Object arg4 = args[3];
                    Object arg5 = args[4];
                    Object arg6 = args[5];
                    // Siempre lanza NullPointerException.
                    throw null;
                }
                // Every length other than six ends here, so a three-element array gives "Array of
                // size 6 expected but got 3".
                throw new IllegalArgumentException("Array of size 6 expected but got " + size);
        }
    }

    @Override
    public Object getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        KeyPairGenerator generator;
        // Without a provider the generator comes from the first installed provider supporting the
        // algorithm; otherwise only the given provider is asked, and NoSuchAlgorithmException
        // propagates in both cases.
        if (provider == null) {
            generator = KeyPairGenerator.getInstance(algorithm);
        } else {
            generator = KeyPairGenerator.getInstance(algorithm, provider);
        }
        return generator;
    }

    @Override
    public void onCloseMenu(MenuModel menu, boolean closing) {
    }

    @Override
    public void d(int result, Serializable serializable) {
    }

    @Override
    public com.google.firebase.crashlytics.internal.settings.b_2 e(TimeSource timeSource, JSONObject json) {
        // Neither the time source nor the JSON is read, so every call returns the same fixed
        // values as createSettings.
        return createSettings(timeSource);
    }

    @Override
    public Object create(ValueContainer container) {
        return null;
    }

    @Override
    public VersionSelection selectVersion(Context context, String legacyName, VersionSource versions) {
        VersionSelection selection = new VersionSelection();
        selection.localVersion = versions.getLocalVersion(context, legacyName);
        selection.remoteVersion = versions.getRemoteVersion(context, legacyName, true);
        int modernVersion = selection.localVersion;
        int legacyVersion = selection.remoteVersion;
        // Choice is 0 only when both versions are zero; otherwise -1 when local is at least remote
        // and 1 when lower, e.g. 5 and 5 give -1, 0 and 2 give 1.
        if (modernVersion == 0 && legacyVersion == 0) {
            selection.choice = 0;
            return selection;
        }

        int choice;
        if (modernVersion >= legacyVersion) {
            choice = -1;
        } else {
            choice = 1;
        }
        selection.choice = choice;
        return selection;
    }

    @Override
    public OpenHelper create(com.github.barteksc.pdfviewer.c_2 configuration) {
        // Fields c, d and e are cast to Context, String and OpenHelperCallback, while a and b pass
        // through unchanged.
        OpenHelper result = new e_2((Context) configuration.c, (String) configuration.d,
                (OpenHelperCallback) configuration.e,
                configuration.a, configuration.b);
        return result;
    }

    @Override
    public Object j(CorruptionException exception) {
        // The same CorruptionException is rethrown; no value is ever returned.
        throw sneakyRethrow(exception);
    }

    @Override
    public boolean onOpenSubMenu(MenuModel menu) {
        return false;
    }

    @Override
    public boolean test(Object value) {
        return false;
    }
}
