/*
 * Prepares each screen test. It clears the static instance field of RadioRepository and
 * PlayerManager by reflection, so the next getInstance builds a new object, then starts a
 * ContentServer on port 8765 and registers streams with Host. After each test the service and the
 * server are stopped. The helpers launch an activity, look up or tap text in the last launched
 * one, switch the network, and poll conditions, settling Host after each action.
 */
package com.fensator.musicadelos708090gratis;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        // Both classes must keep a static field named instance; otherwise getDeclaredField throws
        // and the test fails before it runs.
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
        // setup drives the activity to resumed. Window focus is then given and Host settles 1500
        // before the activity is returned.
        ActivityController<A> launched = Robolectric.buildActivity(type, new Intent(context, type)).setup();
        launched.windowFocusChanged(true);
        // Stored so shows and tap act on the most recently launched activity.
        controller = launched;
        Host.settle(1500);
        return launched.get();
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        // At most 100 checks, with a 100 settle between them. On the last failure the message
        // names what was awaited.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Host.settle(100);
        }
        fail("timed out waiting for " + what);
    }

    protected static View findText(View view, String text) {
        return Host.find(view, text);
    }

    protected boolean shows(String text) {
        return findText(controller.get().getWindow().getDecorView(), text) != null;
    }

    protected void tap(String text) {
        Host.tap(controller.get(), text);
        Host.settle(300);
    }

    protected void setNetwork(boolean online) {
        Host.setNetwork(context, online);
        Host.settle(300);
    }
}
