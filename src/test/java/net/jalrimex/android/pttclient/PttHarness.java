package net.jalrimex.android.pttclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import app.server.config.ServerConfig;
import net.jalrimex.ptt.core.android.service.SocketService;

/**
 * Plays Android's part for the tests: runs the server stand-in (stubs/server), points the app's server
 * setting at it the way the Servers screen does, launches MainActivity and starts and binds SocketService
 * when the app asks for it.
 */
public final class PttHarness implements AutoCloseable {
    public final PTTClientApplication app = (PTTClientApplication) RuntimeEnvironment.getApplication();
    public Process server;
    public String url;
    public ActivityController<MainActivity> activity;
    public ServiceController<SocketService> service;

    /** Starts the server stand-in on a free loopback port and selects it as the app's server. */
    public PttHarness withServer() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        startServer(port);
        return useServer("http://127.0.0.1:" + port);
    }

    /** Starts the server stand-in on the given loopback port (again, after a stop). */
    public void startServer(int port) throws Exception {
        server = new ProcessBuilder("node", "server.js", "--port", String.valueOf(port))
                .directory(new File("stubs/server")).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains("listening")) break;
        }
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    /** Adds the server to the active system and switches to it, as ServerManagementActivity does. */
    public PttHarness useServer(String serverUrl) throws Exception {
        url = serverUrl;
        String systemId = app.getSettings().getActiveSelection().system.id;
        app.getSettings().addServer(systemId, new ServerConfig(serverUrl, false, "Local"));
        app.setServer(systemId, false, serverUrl);
        return this;
    }

    /** Launches MainActivity as the launcher does; the service is created when the app starts it. */
    public MainActivity start() {
        // BIND_AUTO_CREATE: the system creates the service for MainActivity's bind.
        Intent bind = new Intent(app, SocketService.class);
        service = Robolectric.buildService(SocketService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketService.class), service.get().onBind(bind));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        deliverServiceStarts();
        return activity.get();
    }

    /** Hands the intents the app sent to SocketService over to it, creating and binding it first. */
    public void deliverServiceStarts() {
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            if (!SocketService.class.getName().equals(intent.getComponent().getClassName())) continue;
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    private int startId;

    /** Runs the main looper until the condition holds or the time is up. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServiceStarts();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Hands an event to the listeners the app registered on its server socket, as if the server sent it. */
    public void serverSends(String event, Object... args) {
        for (io.socket.emitter.Emitter.Listener listener : service.get().mRealtimeChannel.socket.listeners(event)) {
            listener.call(args);
        }
    }

    /** The MainActivity on screen: a night-mode change recreates the one the harness launched. */
    public MainActivity main() {
        if (!activity.get().isDestroyed()) return activity.get();
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof MainActivity) return (MainActivity) a;
        }
        return activity.get();
    }

    public String text(int id) {
        TextView view = main().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    /** Launches a screen (one the app started, or one nothing in the app starts) and stops it with the harness. */
    public <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @Override
    public void close() {
        // Stopped screens leave AppCompat's list of active screens, so a night-mode change in a
        // later test does not recreate them.
        for (ActivityController<?> screen : screens) screen.pause().stop();
        if (activity != null) activity.pause().stop();
        // The process ends with the test: its service and socket go too, or they reconnect into the next test.
        // The socket's listeners go first: a disconnect event would post screen updates into the next test.
        if (service != null) service.destroy();
        if (app.socket != null) {
            app.socket.off();
            app.socket.close();
        }
        if (server != null) server.destroy();
    }
}
