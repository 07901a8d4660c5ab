/*
 * Runs one of three jobs on an AsyncTask, chosen by the mode passed to the constructor, and
 * applies the result on the UI thread in onPostExecute. Mode 0 reads the newest message per peer
 * through the activity's SQLite helper and returns the list; onPostExecute then fills the activity
 * and adapter lists and posts a DeferredAction to restore selection and focus. Mode 1 parses a
 * JSON server link, fetches the system's CA certificate and stores the server in the repository,
 * returning a status string that onPostExecute shows as a toast. Other modes hold the service in a
 * receive state until playback has been idle for the reconnect window, then clear the shared
 * receive fields on the application.
 */
package app.ui;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.cert.CaCertificateInfo;
import org.json.JSONObject;
import app.data.MessageRecord;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.ServerManagementActivity;
import net.jalrimex.ptt.core.android.service.SocketService;
import app.server.selection.ServerRepository;
import app.model.TextMessageStore;
import app.server.config.ServerConfig;
import app.server.config.ServerGroup;
import app.dialog.MultiTypeHolder;
import app.tls.PlatformTrust;

/**
 * Background work selected by mode: 0 loads the message summaries for MessageListActivity,
 * 1 imports a server link for ServerManagementActivity, any other mode tracks an RX session
 * of SocketService until playback has gone idle.
 */
public final class BackgroundTask4 extends AsyncTask {
    /**
     * Cast to MessageListActivity, ServerManagementActivity or SocketService depending on mode; a
     * context of the wrong type for the mode throws ClassCastException at that cast.
     */
    public final ContextWrapper context;
    public final int mode;

    public BackgroundTask4(ContextWrapper contextWrapper, int i) {
        this.mode = i;
        this.context = contextWrapper;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        ArrayList<MessageRecord> resultList;
        switch (mode) {
            case 0: {
                MessageListActivity activity = (MessageListActivity) this.context;
                try {
                    String systemId = ((PTTClientApplication) activity.getApplication()).serverUrl;
                    // Both query placeholders are bound to this value, so null is replaced by an
                    // empty string; with no server URL the query then matches only rows whose
                    // system_id is empty.
                    if (systemId == null) {
                        systemId = "";
                    }
                    SQLiteOpenHelper dbHelper = activity.dbHelper;
                    resultList = new ArrayList<>();
                    // Latest message per peer address for the current system, newest first
                    Cursor cursor = dbHelper.getReadableDatabase()
                            .rawQuery("SELECT t.id, t.peer, t.direction, t.message, t.iv, t.timestamp, t.readindicator, t.msgtype, t.msgpriority, t.peer_address, t.system_id, t.msgid, t.key_envelope, t.delivery_status, t.email_msg_id FROM textmessages t INNER JOIN (   SELECT peer_address, MAX(timestamp) AS max_ts   FROM textmessages   WHERE system_id = ?   GROUP BY peer_address ) latest ON t.peer_address = latest.peer_address AND t.timestamp = latest.max_ts WHERE t.system_id = ? ORDER BY t.timestamp DESC",
                                    new String[]{systemId, systemId});
                    // Closing in finally keeps the cursor from leaking when reading a row throws;
                    // that exception then reaches the outer catch.
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                resultList.add(TextMessageStore.readMessage(cursor));
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                } catch (Exception e) {
                    // Any failure (opening the database, running the query or reading a row) is
                    // logged and becomes an empty list, so onPostExecute shows the empty view.
                    Log.e("MessageListActivity", "loadSummaries failed", e);
                    resultList = new ArrayList<>();
                }
                return resultList;
            }
            case 1: {
                // The execute arguments must be a String array whose first element is the link
                // JSON; a missing element or a missing "url" key ends in the catch below as an
                // "Import failed" message.
                String[] args = (String[]) objects;
                try {
                    String link = args[0];
                    JSONObject message = new JSONObject(link);
                    String url = message.getString("url");
                    // concat adds no separator, so the certificate path is appended directly to
                    // the url as given.
                    String caCertUrl = url.concat("/system-root-ca.crt");
                    String label = message.optString("label", "");

                    PTTClientApplication app = (PTTClientApplication) ((ServerManagementActivity) this.context).getApplication();
                    String baseUrl = app.baseUrl;
                    okhttp3.OkHttpClient client = app.getHttpClient();

                    // The returned certificate info supplies the system id used to find an
                    // existing group, and the label and PEM used for a new one.
                    CaCertificateInfo caInfo = PlatformTrust.fetchCaCertificate((ServerManagementActivity) this.context, client, caCertUrl);

                    ServerRepository repository = app.getSettings();
                    String serverLabel;
                    // Label choice: the trimmed label when it has text, else the url's host, else
                    // the whole url when the host is null or URI.create rejects the string.
                    if (label != null && !label.trim().isEmpty()) {
                        serverLabel = label.trim();
                    } else {
                        try {
                            URI uri = URI.create(url);
                            serverLabel = uri.getHost() != null ? uri.getHost() : url;
                        } catch (Exception e) {
                            serverLabel = url;
                        }
                    }

                    ServerConfig newServer = new ServerConfig(url, false, serverLabel);

                    // Groups are matched by id only; the first group whose id equals the
                    // certificate's system id receives the server.
                    ServerGroup existingGroup = null;
                    for (Object item : repository.getAllSystems()) {
                        ServerGroup group = (ServerGroup) item;
                        if (group.id.equals((String) caInfo.systemId)) {
                            existingGroup = group;
                            break;
                        }
                    }

                    if (existingGroup != null) {
                        boolean added = repository.addServer(existingGroup.id, newServer);
                        // A false result from addServer is reported as the server already being
                        // present in that group.
                        return added ? "Server added" : "Server already added";
                    } else {
                        ArrayList<ServerConfig> initialServers = new ArrayList<>();
                        initialServers.add(newServer);

                        ServerGroup newSystem = new ServerGroup(
                                (String) caInfo.systemId,
                                (String) caInfo.systemLabel,
                                (String) caInfo.caCertPem,
                                false,
                                initialServers
                        );

                        // Holding the repository lock makes load, size check and save one step
                        // against other threads that synchronize on the same repository, so they
                        // cannot both pass the limit on the same stale list.
                        synchronized (repository) {
                            ArrayList<ServerGroup> all = repository.loadSystems();
                            // At most 15 systems are kept: with 14 saved the new one is saved as
                            // the 15th; with 15 the exception is caught below and returned as
                            // "Import failed: System limit reached".
                            if (all.size() < 15) {
                                all.add(newSystem);
                                repository.saveSystems(all);
                            } else {
                                throw new IllegalStateException("System limit reached");
                            }
                        }
                        return "System imported";
                    }

                } catch (Exception e) {
                    // An exception without a message falls back to its simple class name, so the
                    // status text always names a cause.
                    return "Import failed: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
            }
            default: {
                SocketService socketService = (SocketService) this.context;
                try {
                    // Start of an RX session: the request flag is raised, the notification and
                    // activity views are updated and a wake-screen broadcast is sent before audio
                    // resources are held.
                    Log.d("SocketService", "RX START");
                    ((PTTClientApplication) socketService.getApplication()).setRequestFlag(Boolean.TRUE);
                    PTTClientApplication application = (PTTClientApplication) socketService.getApplication();
                    socketService.alertNotifier.postVoiceRxNotification(socketService, application.lastPeer);
                    SocketService.broadcastActivityLogUpdated(socketService);
                    socketService.broadcastUpdateActivity();
                    Intent intent = new Intent();
                    intent.setAction("net.jalrimex.android.pttclient.intent.action.WAKE_SCREEN");
                    socketService.getApplicationContext().sendBroadcast(intent);

                    // This acquire and the audio focus hold are paired with the releases in the
                    // finally block below.
                    MultiTypeHolder sessionTimer = socketService.mMediaController;
                    if (sessionTimer != null) {
                        sessionTimer.acquire();
                    }
                    socketService.requestAudioFocusHold();
                } catch (Exception e) {
                    // If any start step throws, the task returns at once without waiting,
                    // resetting state or releasing anything.
                    Log.d("Exception: ", e.toString());
                    return null;
                }
                try {
                    try {
                        // Wait until no playback has happened for the reconnect window
                        while (true) {
                            long currentTimeMillis = System.currentTimeMillis();
                            long lastPlayback = socketService.lastPlaybackMillis;
                            long holdMillis = socketService.RECONNECT_PLAYBACK_WINDOW_MS;
                            // The window is measured from lastPlaybackMillis on every pass, so
                            // playback that updates it during the wait extends the wait; with a
                            // 1000 ms window and playback 700 ms ago, remaining is 300 and the
                            // thread sleeps 50 ms per pass for about six passes.
                            if (currentTimeMillis - lastPlayback < holdMillis) {
                                try {
                                    long currentTimeMillis2 = System.currentTimeMillis();
                                    long remaining = holdMillis - (currentTimeMillis2 - socketService.lastPlaybackMillis);
                                    // If remaining has reached zero between the two reads, the
                                    // loop falls through to break.
                                    if (remaining > 0) {
                                        // Capping each sleep at 50 ms lets a new playback
                                        // timestamp be seen quickly instead of sleeping the whole
                                        // remainder.
                                        Thread.sleep(Math.min(remaining, 50));
                                        continue;
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupt restores the interrupted flag and falls through
                                    // to break, ending the wait early and going on to the stop
                                    // steps.
                                    Thread.currentThread().interrupt();
                                }
                            }
                            break;
                        }
                        // The tone check reads rxMode before the reset below clears it, so it must
                        // stay ahead of the reset; the end tone plays unless the mode is "B".
                        PTTClientApplication rxApplication = (PTTClientApplication) socketService.getApplication();
                        Boolean bl = Boolean.TRUE;
                        if (Objects.equals(rxApplication.rxMode, "B")) {
                            bl = Boolean.valueOf(false);
                        }
                        if (bl.booleanValue()) {
                            socketService.playToneEvent(44, 25, "TONE_PTT_RX_END");
                        }
                        ((PTTClientApplication) ((PTTClientApplication) socketService.getApplication())).selectedChannel = -1;
                        ((PTTClientApplication) ((PTTClientApplication) socketService.getApplication())).rxMode = "";
                        ((PTTClientApplication) socketService.getApplication()).lastPeer = "";
                        ((PTTClientApplication) ((PTTClientApplication) socketService.getApplication())).rxTalkgroupName = "";
                        ((PTTClientApplication) socketService.getApplication()).setRequestFlag(Boolean.FALSE);
                        ((PTTClientApplication) socketService.getApplication()).socketStarted = false;
                        // Cancels notification 102 and sets activePriority to 999, then refreshes
                        // the activity so it sees the cleared receive state.
                        socketService.alertNotifier.notificationManager.cancel(102);
                        socketService.activePriority = 999;
                        socketService.broadcastUpdateActivity();
                        Log.d("SocketService", "RX STOP");
                    } catch (Exception e) {
                        Log.e("SocketService", e.toString());
                    } finally {
                        // Runs even when a reset step throws, so the holder and audio focus hold
                        // taken before the wait are always released once the wait has started.
                        MultiTypeHolder sessionTimer2 = socketService.mMediaController;
                        if (sessionTimer2 != null) {
                            sessionTimer2.release();
                        }
                        socketService.releaseAudioFocusHold();
                    }
                } catch (Exception e) {
                    Log.d("Exception: ", e.toString());
                }
                return null;
            }
        }
    }

    @Override
    public void onPostExecute(Object o) {
        int i;
        ContextWrapper contextWrapper = this.context;
        switch (mode) {
            case 0: {
                // The result is copied into the activity's messages list and then into the
                // adapter's items; a null result leaves both empty.
                List list = (List) o;
                MessageListActivity activity = (MessageListActivity) contextWrapper;
                activity.messages.clear();
                ArrayList<MessageRecord> messages = activity.messages;
                if (list != null) {
                    for (i = 0; i < list.size(); i++) {
                        messages.add((MessageRecord) list.get(i));
                    }
                }
                MessageStore store = activity.adapter;
                ArrayList<MessageRecord> items = store.items;
                items.clear();
                if (messages != null) {
                    for (i = 0; i < messages.size(); i++) {
                        items.add((MessageRecord) messages.get(i));
                    }
                }
                store.notifyDataSetChanged();
                // Visibility 0 is View.VISIBLE and 8 is View.GONE: the empty view shows only when
                // no messages were loaded, and the list shows otherwise.
                if (messages.isEmpty()) {
                    activity.emptyView.setVisibility(0);
                    activity.recyclerView.setVisibility(8);
                } else {
                    activity.emptyView.setVisibility(8);
                    activity.recyclerView.setVisibility(0);
                }
                // A pending scroll request moves the selection to the top row once and clears the
                // flag.
                if (activity.scrollPending) {
                    activity.scrollPending = false;
                    activity.selectedIndex = 0;
                }
                int selected = activity.selectedIndex;
                // Posting to the RecyclerView runs the scroll and focus later on the UI thread,
                // after the adapter change; DeferredAction kind 0 clamps an index past the end of
                // the new list to 0.
                DeferredAction action = new DeferredAction(selected, 0, this);
                activity.recyclerView.post(action);
                break;
            }
            case 1: {
                String message = (String) o;
                ServerManagementActivity activity = (ServerManagementActivity) contextWrapper;
                // The toast and refresh are skipped when the activity is finishing or destroyed,
                // as the task can complete after the screen has closed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(activity, message, 1).show();
                    int defaultMode = ServerManagementActivity.DEFAULT_MODE;
                    activity.refreshList();
                }
                break;
            }
            default: {
                super.onPostExecute(o);
                break;
            }
        }
    }
}
