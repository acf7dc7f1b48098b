/*
 * Keeps the host link alive and talks to the host from one worker thread. onCreate registers on
 * EventBus and starts a MessageThread on the socket held by ContextApp. The worker sends a
 * heartbeat every second, parses each reply in handleResponse, and turns host messages into
 * EventBus posts and GlobalState changes. Code-9 events arrive on EventBus async threads and are
 * queued in pendingEvents; the worker sends them between heartbeats. A lost link resets both links
 * through resetConnection, while code 8 ends the service.
 */
package com.belnenex.host;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.GlobalState;
import com.belnenex.util.FeatureFlags;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import base.bus.event.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HostService extends Service {

    private Socket socket;
    /**
     * Times of the last accepted disconnect and invite; a repeat that arrives within 350 ms of
     * them is dropped.
     */
    private  long lastDisconnectTime;
    private  long lastInviteTime;
    private MessageThread messageThread;
    /**
     * Filled from async EventBus threads and drained by the worker, hence synchronized.
     * processingEvents is a snapshot, so events can be removed from pendingEvents while the
     * snapshot is iterated.
     */
    private List<EventMessage> pendingEvents = Collections.synchronizedList(new ArrayList<EventMessage>());
    private List<EventMessage> processingEvents = new ArrayList<>();
    /**
     * Sends the disconnect message on ContextApp's current host socket without waiting for a
     * reply. It returns false when there is no socket or the write fails. On code 1 it runs before
     * the worker is stopped, so it goes out while the worker still holds the link open.
     */
    public  boolean sayGoodbye() {
        Map<String, Object> map = new HashMap<>();
        map.put("disconnect", "disconnect");
        String json = new Gson().toJson(map);
        boolean result = this.sendToHost(json);
        Log.d("miao", "say byebye to host..." + result);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("miao", "HostService onCreate!!!");
        // Cleared on each start so that onDestroy resets the links unless a code 8 has asked for
        // the stop.
        GlobalState.hostStopRequested = false;
        // Registered before the worker starts, so events posted once it runs are already received.
        EventBus.getDefault().register(this);
        this.startMessageThread();
    }

    @SuppressLint({"NewApi"})
    private void handleResponse(String response) throws UnsupportedEncodingException {
        JsonObject rootObj = null;
        String[] jsons = null;
        if (TextUtils.isEmpty(response)) {
            // Too many empty replies in a row means the host is gone
            GlobalState.missedReplies = GlobalState.missedReplies + 1;
            // Each empty reply adds one, and any non-empty reply sets the count back to 0, so the
            // seventh empty heartbeat reply in a row resets the links. Every further empty reply
            // resets again.
            if (GlobalState.missedReplies > 6) {
                this.resetConnection();
            }
            return;
        }
        else {
            GlobalState.missedReplies = 0;
        }
         
        String str = new String(response.getBytes("UTF-8"), "UTF-8");
        // One read may carry several JSON objects, one per line. A line that is not a JSON object
        // throws, and that ends the worker loop in run(), which resets the links.
        jsons=str.split(System.lineSeparator());
        for (String json : jsons) {
            json=json.trim();
            // Each line must be a JSON object. The checks run in order and only the first matching
            // key acts, so a line holding both replyHeartbeat and disconnectClient only updates
            // the modes.
            rootObj = JsonParser.parseString(json).getAsJsonObject();
            if (rootObj.has("replyHeartbeat")) {
                this.updateModes(rootObj);
            }
            else if (rootObj.has("disconnectClient") || json.contains("disconnectClient")) {
                long now = System.currentTimeMillis();
                long diff = now - this.lastDisconnectTime;
                if (diff < 350) {
                    // This is a return, not a skip, so any later lines of the same read are
                    // dropped too.
                    return;
                }
                Log.d("miao", "recv disconnect msg=" + json);
                this.lastDisconnectTime = now;
                this.resetConnection();
            }

            else if (rootObj.has("replyCastRequest")) {
                int result = rootObj.get("replyCastRequest").getAsInt();
                Log.e("miao", "got cast request msg,allow=" + result);
                // Maps the host's answer to ReplyEvent codes: -1 to 13, 0 to 14 and 1 to 15. Any
                // other value posts nothing.
                if (result == -1) {

                    EventBus.getDefault().post(new EventMessage.ReplyEvent(13));

                } else if (result == 0) {
                    Log.e("miao", "post deny event....~");
                    EventBus.getDefault().post(new EventMessage.ReplyEvent(14));

                } else if (result == 1) {

                    EventBus.getDefault().post(new EventMessage.ReplyEvent(15));
                }
            }
            else if (rootObj.has("inviteCast")) {
                long now = System.currentTimeMillis();
                long diff = now - this.lastInviteTime;
                // Ignore invites repeated within a short interval
                if (diff < 350) {
                    return;
                }
                EventBus.getDefault().post(new EventMessage(11));
                this.lastInviteTime = System.currentTimeMillis();
                EventBus.getDefault().post(new EventMessage(16));
            }
            else if (rootObj.has("reportInfo")) {
                if (rootObj.has("deviceName")) {
                    String name = rootObj.get("deviceName").getAsString();
                    // The name is stored before code 19 is posted, so receivers of 19 can already
                    // read it from preferences.
                    SharedPreferences pref = this.getApplicationContext().getSharedPreferences("belnenex_preference_title", MODE_PRIVATE);
                    pref.edit().putString("device_name", name).apply();
                    EventBus.getDefault().post(new EventMessage(19));
                }

                 // replyInfo is sent for every reportInfo, with or without a deviceName.
                 this.sendToHost(HostJsonMessages.buildReplyInfo());
            }

        }


    }

    /**
     * Posts code 1, which this service also receives in onEventRecv on an async thread, so a reset
     * also says goodbye and stops the worker. It then passes null to reconnectControl and clears
     * ContextApp's host socket.
     */
    private void resetConnection() {
        EventBus.getDefault().post(new EventMessage(1));
        ContextApp.getInstance().reconnectControl(null);
        ContextApp.getInstance().setHostSocket(null);
    }


    /**
     * A mode missing from the reply stays -1, posts nothing and leaves GlobalState unchanged.
     * Codes are posted only on a change. For example, with GlobalState.castMode at 1, a reply with
     * castMode 0 posts 10 and stores 0, and the next reply with castMode 0 posts nothing.
     * mirrorMode changing to 0 posts 11, and changing to 2 posts 12.
     */
    private void updateModes(JsonObject rootObj){
        int castMode=-1,mirrorMode=-1;
        if (rootObj.has("castMode")) {
             castMode = rootObj.get("castMode").getAsInt();
        }
        if (rootObj.has("mirrorMode")) {
                mirrorMode =rootObj.get("mirrorMode").getAsInt();
        }

        if(GlobalState.castMode!=castMode&&castMode==0){
            EventBus.getDefault().post(new EventMessage(10));
        }
        if(castMode!=-1){
            GlobalState.castMode = castMode;
        }


        if(GlobalState.mirrorMode!=mirrorMode&&mirrorMode==0){
            EventBus.getDefault().post(new EventMessage(11));

        }
        if(GlobalState.mirrorMode!=mirrorMode&&mirrorMode==2){
            EventBus.getDefault().post(new EventMessage(12));
        }
        if(mirrorMode!=-1){
            GlobalState.mirrorMode=mirrorMode;
        }
    }


    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public void onEventRecv(EventMessage message) {
        switch (message.getCode()) {
            case 1:
                this.sayGoodbye();
                this.stopMessageThread();
                return;
            case 8:
                this.stopMessageThread();
                GlobalState.hostStopRequested = true;
                this.stopSelf();
                return;

            case 9:
                this.queueEvent(message);
                break;

            default:
        }
    }

    private void queueEvent(EventMessage message) {
        // Events without an action or a payload are dropped, so dispatchEvent sees both as
        // non-empty.
        if (!TextUtils.isEmpty(message.getAction()) && !TextUtils.isEmpty(message.getPayload())) {
            this.pendingEvents.add(message);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroy not asked for through code 8 also resets the links, but only while the feature
        // flag is on.
        if (FeatureFlags.isEnabled() && !GlobalState.hostStopRequested) {
            this.resetConnection();
        }

        this.stopMessageThread();
        EventBus.getDefault().unregister(this);
        Log.e("miao", "HostService onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("miao", "HostService onStartCommand...");
        // A new host link, after code 1 stopped the worker or to another TV, gets a new worker.
        if (this.messageThread == null || this.messageThread.socket != ContextApp.getInstance().getHostSocket()) {
            this.startMessageThread();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean sendToHost(String json) {
        // Uses ContextApp's current host socket, which may differ from the one the worker holds.
        return SocketHelper.send(ContextApp.getInstance().getHostSocket(), json);
    }

    private String sendAndReceive(String json, int timeoutMs) {
        String result = SocketHelper.sendAndReceive(ContextApp.getInstance().getHostSocket(), json, timeoutMs);
        // A non-empty reply to a queued event counts as a live host, just as a heartbeat reply
        // does.
        if (!TextUtils.isEmpty(result)) {
            GlobalState.missedReplies = 0;
        }

        return result;
    }

    private void startMessageThread() {
        // Keeps a single worker running: the old one is told to stop first, and heartbeat
        // numbering restarts at 0 for the new link.
        this.stopMessageThread();
        HostJsonMessages.setHeartbeatCounter(0);
        this.messageThread = new MessageThread(((ContextApp) this.getApplication()).getHostSocket());
        this.messageThread.start();
    }

    private void stopMessageThread() {
        if (this.messageThread != null) {
            // The flag ends the loop. The interrupt wakes a worker sleeping in Thread.sleep, and
            // its InterruptedException then skips the reset because the flag is already set. The
            // worker still closes its own socket on the way out.
            this.messageThread.requestStop();
            this.messageThread.interrupt();
            this.messageThread = null;
        }
    }


    public class MessageThread extends Thread {
        private volatile boolean stopRequested;
        /** The link this worker keeps; a later worker's link is not this one's to close. */
        private final Socket socket;

        public MessageThread(Socket socket) {
            if (HostService.this.socket != null) {
                HostService.this.socket = null;
            }

            // The service field points at the newest worker's link; a worker's finally clears it
            // only if no newer worker has replaced it.
            HostService.this.socket = socket;
            this.socket = socket;
            this.stopRequested = false;
            // A new link starts with no missed replies.
            GlobalState.missedReplies = 0;
            this.setName("MsgThread-" + System.currentTimeMillis());
            Log.e("miao", "msgThread name=" + this.getName());
        }

        private void dispatchEvent(EventMessage message) {
            String action = message.getAction();
            byte actionIndex = -1;

            // Only exitFullscreen sets actionIndex 0. That case has no break, so it falls into
            // default, where the inner switch sends the event. Any other action, including one
            // whose hash collides with it, keeps -1 and is sent once without waiting for a reply.
            switch (action.hashCode()) {
                case 113951609:
                    if (action.equals("exitFullscreen")) {
                        actionIndex = 0;
                    }
                default:

                    switch (actionIndex) {
                        case 0:
                            // Resend until the host answers
                            String ret = HostService.this.sendAndReceive(message.getPayload(), 500);
                            if (TextUtils.isEmpty(ret)) {
                                // Queued again while replies stay empty, so it is resent on a
                                // later pass, between heartbeats and until the worker stops; each
                                // attempt waits up to 500 ms. The worker's remove takes the first
                                // copy.
                                HostService.this.pendingEvents.add(message);
                            }
                            break;
                        default:
                            HostService.this.sendToHost(message.getPayload());
                    }
            }
        }

        public void requestStop() {
            this.stopRequested = true;
        }

        @Override
        public void run() {
            long lastSentTime = System.currentTimeMillis();

            try {
                while (!this.stopRequested) {
                    // A heartbeat takes priority whenever a second has passed, and it waits up to
                    // 3000 ms for its reply on this worker's own socket. The queue is drained only
                    // between heartbeats; with nothing to do, the loop sleeps 200 ms.
                    if (System.currentTimeMillis() - lastSentTime >= 1000) {
                        lastSentTime = System.currentTimeMillis();
                        String json = HostJsonMessages.buildHeartbeat();
                        String response = SocketHelper.sendAndReceive(this.socket, json, 3000);
                        HostService.this.handleResponse(response);
                    } else if (!HostService.this.pendingEvents.isEmpty() && HostService.this.pendingEvents.size() >= 1) {
                        // A pass sends every event in the snapshot in order; events added during
                        // the pass wait for the next one.
                        HostService.this.processingEvents.clear();
                        HostService.this.processingEvents.addAll(HostService.this.pendingEvents);
                        Iterator<EventMessage> it = HostService.this.processingEvents.iterator();

                        while (it.hasNext()) {
                            EventMessage ev = it.next();
                            this.dispatchEvent(ev);
                            HostService.this.pendingEvents.remove(ev);
                        }
                    } else {
                        Thread.sleep(200);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("miao", "sendMessage , error=" + e.getMessage());
                // A worker that ends unasked leaves no link kept: both are reset, as after seven
                // missed replies.
                if (!this.stopRequested) {
                    HostService.this.resetConnection();
                }
            } finally {
                try {
                    // The socket is closed whether the loop ended by request or by an error.
                    if (this.socket != null) {
                        this.socket.close();
                        if (HostService.this.socket == this.socket) {
                            HostService.this.socket = null;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("miao", "sendMessage , release socket error=" + e.getMessage());
                }

            }

        }
    }
}
