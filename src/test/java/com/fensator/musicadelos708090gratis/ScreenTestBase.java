package com.fensator.musicadelos708090gratis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import host.Host;
import stub.server.ContentServer;
import unnamed.PlayerManager;
import unnamed.RadioRepository;

/**
 * Starts the stand-in server and the host for each test, with the app's singletons new.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ContentServer server;
    protected ActivityController<? extends Activity> controller;

    @Before
    public void startHost() throws Exception {
        for (Class<?> type : new Class<?>[]{RadioRepository.class, PlayerManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        server = ContentServer.start(8765);
        Host.registerStreams();
    }

    @After
    public void stopHost() {
        Host.stopService();
        server.stop();
    }

    protected <A extends Activity> A launch(Class<A> type) {
        ActivityController<A> launched = Robolectric.buildActivity(type, new Intent(context, type)).setup();
        launched.windowFocusChanged(true);
        controller = launched;
        Host.settle(1500);
        return launched.get();
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Host.settle(100);
        }
        fail("timed out waiting for " + what);
    }

    protected static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected boolean shows(String text) {
        return findText(controller.get().getWindow().getDecorView(), text) != null;
    }

    /**
     * Taps the shown text as a person would: the nearest clickable view holding it.
     */
    protected void tap(String text) {
        View view = findText(controller.get().getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        if (view == null) {
            fail("no shown text " + text);
        }
        view.performClick();
        Host.settle(300);
    }

    protected void setNetwork(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(300);
    }
}
