/*
 * Remote-controls a video playing on another device. Buttons, hardware volume keys and the seek
 * bar become text commands, and a background thread polls the device over the application's
 * control socket to keep the seek bar and time labels current. Commands leave through sendCommand,
 * which hands them to MsgPassService or posts them on EventBus. The polling thread reads replies
 * from the socket itself and passes results to uiHandler by message code. That thread runs from
 * initViews until finish or onDestroy sets stopped, and it shares currentPosition, duration and
 * the volume fields with the handler.
 */
package com.belnenex.clientv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.control.ControlRequestManager;
import base.bus.event.EventMessage;

import com.belnenex.util.DeviceUtil;
import com.belnenex.util.MsgPassService;
import com.belnenex.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoPlayerActivity extends Activity implements View.OnClickListener {

    private SeekBar seekBar;
    private ContextApp app;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton volumeUpButton;
    private ImageButton volumeDownButton;
    private ImageButton backButton;
    private StringBuilder timeBuilder;
    /**
     * Shared by every formatTime call; the Formatter appends into timeBuilder, which formatTime
     * clears first.
     */
    private Formatter timeFormatter;
    private Thread playbackThread;
    /**
     * While true, the polling thread refreshes the position. The seek bar listener clears it
     * during a drag so polled values do not move the thumb under the finger.
     */
    private boolean seekTracking = true;
    /**
     * Track length in the same unit as seek bar progress, which formatTime reads as milliseconds;
     * written by the polling thread and read by uiHandler.
     */
    private int duration;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView durationView;
    /**
     * Read by the polling thread on each loop pass; volatile so a value set on the UI thread by
     * finish or onDestroy is seen there.
     */
    private volatile boolean stopped;
    private int maxVolume;
    private int currentVolume;
    private int previousDuration;

    private WifiManager.WifiLock wifiLock;
    private Vibrator vibrator;

    /**
     * Last polled position; only positive values are drawn, and -1 or -3 close the screen.
     */
    private int currentPosition;
    /**
     * Set once by the polling thread from the server's version reply. True selects the tagged
     * CurrentPosition and MediaDuration replies; false selects the legacy bare-number replies.
     */
    private volatile boolean useNewProtocol = true;
    private boolean playInBackground = false;
    private List<File> playlist = null;
    private LinearLayout backLayout;

    /**
     * Set after a track change. The polling thread asks for the volume on its next pass and clears
     * the flag only when the reply parses into two numbers, so a bad reply is retried.
     */
    protected volatile boolean volumeQueryPending;
    /**
     * Index of the current item in playlist. It is -1 when the opened file is not in the list,
     * which playNext and playPrevious still wrap into range.
     */
    private int playlistIndex;
    private boolean onlineVideo = false;
    private TextView backgroundButton;
    /**
     * Taken from the "needCloseSocket" intent extra; when true, the background button is hidden
     * and finish closes the control socket.
     */
    private boolean closeSocketOnExit;
    /**
     * Set by the ControlRequestManager callback so finish skips posting message type 2 and its 200
     * ms wait.
     */
    private boolean finishedByService = false;

    /**
     * Built without a Looper during activity construction, so messages are handled on the thread
     * that created the activity, where the views may be touched. Message 0 applies
     * currentPosition, 1 is a volume notice, and 2 applies duration.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Zero, which the query methods return when the socket is missing or the reply
                    // fails, is not drawn.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        currentTimeView.setText(formatTime(currentPosition));
                        return;
                    } else if (currentPosition == -4) {
                        // -4 leaves the display unchanged
                    } else if (currentPosition == -1) {
                        // A reported position of -1 closes the screen, as -3 does below; other
                        // non-positive values reach break without effect.
                        VideoPlayerActivity.this.finish();
                    } else if (currentPosition == -3) {
                        VideoPlayerActivity.this.finish();
                    }
                    break;
                case 1:
                    // volume changes are not shown
                    break;
                case 2:
                    // Updates the bar's range and the total label only for a positive duration
                    // that differs from previousDuration. Otherwise control falls through to
                    // default and nothing changes.
                    if (previousDuration != duration && duration > 0) {
                        seekBar.setMax(duration);
                        durationView.setText(formatTime(duration));
                        return;
                    }
                default:
                    break;
            }
        }
    };

    /**
     * Volume changes on the remote device by sending the matching Android key code; local audio is
     * not touched.
     */
    private void adjustVolume(boolean raiseUp){
       if(raiseUp){
           sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
       } else {
           sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
       }
    }

    /**
     * Legacy position query: the reply must be a bare decimal of at most 10 bytes, so "15320"
     * gives 15320. A reply with other characters, a closed stream (read returns -1 and the String
     * constructor throws) or any I/O error is logged and gives 0.
     */
    private int getPositionLegacy() {
        int position = 0;
        byte[] buf = new byte[10];
        if (app.getControlSocket() != null) {
            try {
                String cmd = "MediaControl\r\n" + "getCurrentPos \r\n\r\n";
                app.getControlSocket().getOutputStream().write(cmd.getBytes());
                app.getControlSocket().getOutputStream().flush();
                int r = app.getControlSocket().getInputStream().read(buf);
                String res = new String(buf, 0, r);
                position = Integer.valueOf(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return position;
    }

    /**
     * Sends getCurrentPosition and scans one read of up to 512 bytes for tagged fields. The
     * position is returned to the caller, while a MediaDuration tag is written straight into the
     * duration field and posted as message 2. For example, "CurrentPosition:-4" returns -4; with
     * no position tag, or on any error, the result is 0.
     */
    private int queryPosition() {
        int position = 0;
        if (app.getControlSocket() != null) {
            try {
                String cmd = "MediaControl\r\n" + "getCurrentPosition \r\n\r\n";
                app.getControlSocket().getOutputStream().write(cmd.getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buf = new byte[512];
                int r = app.getControlSocket().getInputStream().read(buf);
                String res = new String(buf, 0, r);
                // Any non-empty reply resets the shared missed-reply count in GlobalState.
                if (!TextUtils.isEmpty(res)) {
                    GlobalState.missedReplies = 0;
                }

                Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
                Matcher m = p.matcher(res);
                if (m.find()) {
                    String positionStr = m.group(1); //提取到当前播放位置，找不到时null
                    position = Integer.valueOf(positionStr);
                }
                p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
                m = p.matcher(res);
                if (m.find()) {
                    // The volume numbers are parsed and discarded; message 1 changes nothing on
                    // screen.
                    Integer.valueOf(m.group(1));
                    Integer.valueOf(m.group(2));
                    uiHandler.sendEmptyMessage(1);
                }

                p = Pattern.compile("MediaDuration:(\\d+)");
                m = p.matcher(res);
                if (m.find()) {
                    duration = Integer.valueOf(m.group(1));
                    uiHandler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return position;
    }

    /**
     * Legacy duration query with the same bare-number reply format as getPositionLegacy. The local
     * duration shadows the field, so the field changes only when the caller stores the result; a
     * positive value resets the missed-reply count.
     */
    private int getDurationLegacy() {
        int duration = 0;
        byte[] buf = new byte[10];
        if (app.getControlSocket() != null) {
            try {
                String cmd = "MediaControl\r\n" + "getDuration \r\n\r\n";
                app.getControlSocket().getOutputStream().write(cmd.getBytes());
                app.getControlSocket().getOutputStream().flush();
                int r = app.getControlSocket().getInputStream().read(buf);
                String res = new String(buf, 0, r);
                duration = Integer.valueOf(res);
                if (duration > 0) {
                    GlobalState.missedReplies = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Counterpart of queryPosition for getMediaDuration, with a 1024-byte buffer. Here a position
     * tag is written into currentPosition and posted at once as message 0, and the duration is
     * returned. The local duration shadows the field, so "MediaDuration:93000" returns 93000 and
     * the field is set only by the caller's assignment.
     */
    private int queryDuration() {
        int duration = 0;
        if (app.getControlSocket() != null) {
            try {
                String cmd = "MediaControl\r\n" + "getMediaDuration \r\n\r\n";
                app.getControlSocket().getOutputStream().write(cmd.getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buf = new byte[1024];
                int r = app.getControlSocket().getInputStream().read(buf);
                String res = new String(buf, 0, r);
                if (!TextUtils.isEmpty(res)) {
                    GlobalState.missedReplies = 0;
                }

                Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
                Matcher m = p.matcher(res);
                if (m.find()) {
                    String positionStr = m.group(1); //提取到当前播放位置，找不到时null
                    currentPosition = Integer.valueOf(positionStr);
                    uiHandler.sendEmptyMessage(0);
                }
                p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
                m = p.matcher(res);
                if (m.find()) {
                    Integer.valueOf(m.group(1));
                    Integer.valueOf(m.group(2));
                    uiHandler.sendEmptyMessage(1);
                }

                p = Pattern.compile("MediaDuration:(\\d+)");
                m = p.matcher(res);
                if (m.find()) {
                    duration = Integer.valueOf(m.group(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Starts from 23 so that with no socket, a timeout or an unparsable reply, the caller's
     * version > 22 test picks the new protocol. A reply of "version:21" gives 21 and selects the
     * legacy one. Exceptions are dropped without logging.
     */
    private int getServerVersion() {
        int version = 23;
        if (app.getControlSocket() != null) {
            try {
                String cmd = "serverinfo\r\n" + "serverinfo \r\n\r\n";
                app.getControlSocket().getOutputStream().write(cmd.getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int r = app.getControlSocket().getInputStream().read(buffer);
                String info = new String(buffer, 0, r);

                Pattern p = Pattern.compile("version:(\\d+)");
                Matcher m = p.matcher(info);
                if (m.find()) {
                    String versionStr = m.group(1);
                    if (m.group(1) != null) {
                        version = Integer.parseInt(versionStr);
                    }
                }
            } catch (Exception e) {
            }
        }
        return version;
    }

    /**
     * Binds every control to onClick, builds the shared time formatter, wires the seek bar, then
     * starts the polling thread. It must run after onCreate sets app and closeSocketOnExit, since
     * the thread uses app and the background button's visibility reads closeSocketOnExit.
     */
    private void initViews() {
        pauseButton = findViewById(R.id.ibutn_pause);
        pauseButton.setOnClickListener(this);
        playButton = findViewById(R.id.ibutn_play);
        playButton.setOnClickListener(this);
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        previousButton = findViewById(R.id.ibutn_lastitem);
        previousButton.setOnClickListener(this);
        nextButton = findViewById(R.id.ibutn_nextitem);
        nextButton.setOnClickListener(this);
        volumeUpButton = findViewById(R.id.ibutn_volup);
        volumeUpButton.setOnClickListener(this);
        volumeDownButton = findViewById(R.id.ibutn_voldown);
        volumeDownButton.setOnClickListener(this);

        backButton = findViewById(R.id.video_back);
        backButton.setOnClickListener(this);

        backLayout = findViewById(R.id.ll_videoback);
        backLayout.setOnClickListener(this);

        backgroundButton = findViewById(R.id.playinbackground);
        backgroundButton.setOnClickListener(this);
        // A screen that closes the socket on exit offers no background play.
        if (closeSocketOnExit) {
            backgroundButton.setVisibility(View.INVISIBLE);
        }

        currentTimeView = findViewById(R.id.tv_current);
        durationView = findViewById(R.id.tv_max);

        seekBar = findViewById(R.id.sb_duration);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Releasing the thumb sends the seek, then play, and shows the pause button, so every
            // seek resumes playback; re-enabling seekTracking lets polling move the bar again.
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
                seekTracking = true;
                sendMediaControl("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTracking = false;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Polling worker. It first picks the protocol under a short timeout, then every 950 ms
        // asks for the duration, then the position unless the user is dragging, then the volume if
        // a track change requested it.
        playbackThread = new Thread(new Runnable() {
            public void run() {
                // 3000 ms is the value restored when there is no socket to read the timeout from.
                int oldTimeout = 3000;
                if (app.getControlSocket() != null) {
                    try {
                        oldTimeout = app.getControlSocket().getSoTimeout();
                        // The short timeout lets drainInput stop quickly, and draining discards
                        // replies left from earlier exchanges so the version reply read next is
                        // not mixed with them.
                        app.getControlSocket().setSoTimeout(500);
                        drainInput();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }

                // Runs under the 500 ms timeout that drainInput leaves set, so a slow server falls
                // back to the default 23.
                useNewProtocol = getServerVersion() > 22;

                if (app.getControlSocket() != null) {
                    try {
                        // The saved timeout is restored before polling, so each later query read
                        // waits up to that long.
                        app.getControlSocket().setSoTimeout(oldTimeout);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
                // The loop ends only once finish (or onDestroy without it) sets stopped. An
                // interrupt during sleep is logged, and the loop checks the flag again.
                while (!stopped) {
                    try {
                        Thread.sleep(950);
                        if (useNewProtocol) {
                            try {
                                duration = queryDuration();
                                uiHandler.sendEmptyMessage(2);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                duration = getDurationLegacy();
                                uiHandler.sendEmptyMessage(2);
                            } catch (Exception e) {
                            }
                        }
                        // Skipped while seekTracking is false, leaving currentPosition at its last
                        // value.
                        if (seekTracking) {
                            if (useNewProtocol) {
                                try {
                                    currentPosition = queryPosition();
                                    uiHandler.sendEmptyMessage(0);
                                } catch (Exception e) {
                                }
                            } else {
                                try {
                                    currentPosition = getPositionLegacy();
                                    uiHandler.sendEmptyMessage(0);
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (volumeQueryPending) {
                            if (useNewProtocol) {
                                try {
                                    // The reply text is "current/max", so "7/15" gives
                                    // currentVolume 7 and maxVolume 15. Any parse failure leaves
                                    // volumeQueryPending set so the next pass asks again.
                                    String[] vl = getCurrentVolume().split("/");
                                    currentVolume = Integer.valueOf(vl[0]);
                                    maxVolume = Integer.valueOf(vl[1]);
                                    uiHandler.sendEmptyMessage(1);
                                    volumeQueryPending = false;
                                } catch (Exception e) {
                                }
                            } else {
                                try {
                                    String[] vl = getVolumeInfo().split("/");
                                    currentVolume = Integer.valueOf(vl[0]);
                                    maxVolume = Integer.valueOf(vl[1]);
                                    uiHandler.sendEmptyMessage(1);
                                    volumeQueryPending = false;
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        playbackThread.start();
        // One extra duration refresh a second after start; it changes the bar only if a positive
        // duration has arrived by then.
        uiHandler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Wraps an operation name such as "play" or "pause" in the MediaControl frame: header line,
     * operation and space, then a blank line.
     */
    private void sendMediaControl(String op) {
        sendCommand("MediaControl\r\n" + op + " \r\n\r\n");
    }

    /**
     * Steps back one item with wrap-around: with 3 items, index 0 becomes -1 and then 2, and an
     * index of -1 (file absent from the list) becomes -2 and then 2. Returns false and does
     * nothing when the playlist is null or empty.
     */
    private boolean playPrevious() {
        if (playlist == null || playlist.size() <= 0) {
            return false;
        }
        playlistIndex--;
        if (playlistIndex < 0) {
            playlistIndex = playlist.size() - 1;
        }
        File file = playlist.get(playlistIndex);
        openFile(file);
        titleView.setText(file.getName());
        currentTimeView.setText("00:00");
        durationView.setText("00:00");
        seekBar.setProgress(0);
        // Labels and bar restart at zero until polling reports; the volume is asked on the next
        // pass.
        volumeQueryPending = true;
        return true;
    }

    /**
     * Steps forward with wrap-around: with 3 items, index 2 becomes 0, and -1 becomes 0. The UI
     * reset matches playPrevious.
     */
    private boolean playNext() {
        if (playlist == null || playlist.size() <= 0) {
            return false;
        }
        playlistIndex++;
        if (playlistIndex >= playlist.size()) {
            playlistIndex = 0;
        }
        File file = playlist.get(playlistIndex);
        openFile(file);
        titleView.setText(file.getName());
        currentTimeView.setText("00:00");
        durationView.setText("00:00");
        seekBar.setProgress(0);
        volumeQueryPending = true;
        return true;
    }

    /**
     * Resets duration to 0 until polling reports the new track's length. It then sends an Openfile
     * command whose Open line carries the encoded absolute path and the MIME type derived from
     * that path, separated by spaces.
     */
    private void openFile(File file) {
        duration = 0;
        uiHandler.sendEmptyMessage(1);
        String path = file.getAbsolutePath();
        String cmd = "Openfile\r\n" + "Open " + PathEncoder.encode(path) + " " + MimeTypes.getMimeType(path)
                + "\r\n\r\n";
        sendCommand(cmd);
    }

    /**
     * Every command goes out here. When DeviceUtil.isServiceAvailable() is true, the command is
     * handed to MsgPassService as the "command" extra; otherwise it is posted on EventBus as an
     * EventMessage of type 6 carrying the command as content.
     */
    private void sendCommand(String command) {
        if (DeviceUtil.isServiceAvailable()) {
            Intent msgIntent = new Intent(this, MsgPassService.class);
            msgIntent.putExtra("command", command);
            getApplicationContext().startService(msgIntent);
        } else {
            EventMessage msg = new EventMessage(6);
            msg.setContent(command);
            EventBus.getDefault().post(msg);
        }
    }

    /**
     * The progress value is sent as a decimal number after seekTo, in the duration's unit.
     */
    private void seekTo(int progress) {
        sendCommand("MediaControl\r\n" + "seekTo " + progress + "\r\n\r\n");
    }

    /**
     * Converts milliseconds to clock text, truncating. 3725000 gives 3725 s, 62 min and 1 h, then
     * 5 s and 2 min, so "01:02:05"; 65000 gives "01:05". It reuses the shared timeBuilder, so
     * calls must not overlap across threads.
     */
    private String formatTime(int timeMs) {
        int sec = timeMs / 1000;
        int min = sec / 60;
        int hour = min / 60;
        sec = sec % 60;
        min = min % 60;
        timeBuilder.setLength(0);
        if (hour > 0) {
            return timeFormatter.format("%02d:%02d:%02d", hour, min, sec).toString();
        } else {
            return timeFormatter.format("%02d:%02d", min, sec).toString();
        }
    }

    /**
     * From API 26 on, with amplitude control, it gives a 100 ms pulse at amplitude 20 out of 255;
     * otherwise it uses the older 100 ms call at default strength.
     */
    private void vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl()) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, 20));
        } else {
            vibrator.vibrate(100);
        }
    }

    // Reads and discards pending input until a read fails, times out or finds the stream ended.
    void drainInput() {
        if (app.getControlSocket() != null) {
            byte[] b = new byte[1024];
            while (true) {
                try {
                    // Setting the timeout on each pass makes the loop end 500 ms after the last
                    // data arrives, through SocketTimeoutException, which is an IOException.
                    app.getControlSocket().setSoTimeout(500);
                    if (app.getControlSocket().getInputStream().read(b) < 0) {
                        break;
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    /**
     * New-protocol volume query. It returns "current/max" from a CurrentVolume tag, so
     * "CurrentVolume:7/15" gives "7/15"; without the tag it returns the whole reply, and with no
     * socket or an error before the read it returns "0/0". Position and duration tags in the same
     * reply are applied and posted as messages 0 and 2.
     */
    public String getCurrentVolume() {
        String s = "0/0";
        if (app.getControlSocket() != null) {
            try {
                String data = "MediaControl\r\n" + "getCurrentVolume \r\n\r\n";
                app.getControlSocket().getOutputStream().write(data.getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buf = new byte[1024];
                int read = app.getControlSocket().getInputStream().read(buf);
                String tmp = new String(buf, 0, read);
                s = tmp;

                Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
                Matcher m = p.matcher(tmp);
                if (m.find()) {
                    String positionStr = m.group(1);
                    currentPosition = Integer.valueOf(positionStr);
                    uiHandler.sendEmptyMessage(0);
                }

                p = Pattern.compile("MediaDuration:(\\d+)");
                m = p.matcher(tmp);
                if (m.find()) {
                    duration = Integer.valueOf(m.group(1));
                    uiHandler.sendEmptyMessage(2);
                }
                p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
                m = p.matcher(tmp);
                if (m.find()) {
                    tmp = m.group(0).replace("CurrentVolume:", "");
                    s = tmp;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Legacy volume query: returns up to 10 raw bytes of the reply as text, or "0/0" with no
     * socket or on an error before the read.
     */
    public String getVolumeInfo() {
        String s = "0/0";
        if (app.getControlSocket() != null) {
            try {
                String data = "MediaControl\r\n" + "getVolume \r\n\r\n";
                app.getControlSocket().getOutputStream().write(data.getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buf = new byte[10];
                int read = app.getControlSocket().getInputStream().read(buf);
                s = new String(buf, 0, read);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Key events travel as the numeric Android key code, for example "KEYEVENT\r\n24\r\n\r\n" for
     * volume up.
     */
    public void sendKeyEvent(int key) {
        sendCommand("KEYEVENT\r\n" + key + "\r\n\r\n");
    }

    /**
     * EventBus delivers messages here while the activity is registered, from onCreate to
     * onDestroy; types 1 and 10 close the screen.
     */
    @Subscribe
    public void eventRecv(EventMessage msg) {
        if (msg.getType() == 1
                || msg.getType() == 10) {
            finish();
        }
    }

    /**
     * Sets stopped so the polling loop exits. Unless the ControlRequestManager callback started
     * the close, it posts message type 2 (skipped in background mode) and then pauses the calling
     * thread for 200 ms.
     */
    @Override
    public void finish() {
        super.finish();
        stopped = true;

        if (ControlRequestManager.getInstance() != null) {
            ControlRequestManager.getInstance().stopWatch();
        }

        if (!finishedByService) {
            if (!playInBackground) {
                EventBus.getDefault().post(new EventMessage(2));
            }
            try {
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (playbackThread != null && playbackThread.isAlive()) {
            // The interrupt cuts the poller's 950 ms sleep short so it sees stopped sooner.
            playbackThread.interrupt();
        }

        try {
            // The try covers a null lock when no WifiManager was found, and the exception a
            // reference-counted lock throws when released more times than acquired.
            wifiLock.release();
        } catch (Exception e) {
        }
        // Only for screens launched with needCloseSocket: posts type 5, closes both streams and
        // the socket, then posts type 0.
        if (closeSocketOnExit) {
            EventBus.getDefault().post(new EventMessage(5));
            if (app.getControlSocket() != null) {
                try {
                    app.getControlSocket().getInputStream().close();
                    app.getControlSocket().getOutputStream().close();
                    app.getControlSocket().close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            EventBus.getDefault().post(new EventMessage(0));
        }
    }

    @Override
    public void onClick(View v) {
        // A throttled click is dropped before any command is sent or vibration runs.
        if(TimeUtils.isThrottled()){
            return;
        }

        int id = v.getId();
        if (id == R.id.ibutn_pause) {
            sendMediaControl("pause");
            // Play and pause swap visibility so that only the opposite action is offered.
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            vibrate();
        } else if (id == R.id.ibutn_play) {
            sendMediaControl("play");
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            vibrate();
        } else if (id == R.id.ibutn_nextitem) {
            playNext();
            vibrate();
        } else if (id == R.id.ibutn_lastitem) {
            playPrevious();
            vibrate();
        } else if (id == R.id.ibutn_volup) {
            adjustVolume(true);
            vibrate();
        } else if (id == R.id.ibutn_voldown) {
            adjustVolume(false);
            vibrate();
        } else if (id == R.id.video_back || id == R.id.ll_videoback) {
            finish();
        } else if (id == R.id.playinbackground) {
            // The background flag makes finish skip posting message type 2.
            playInBackground = true;
            android.util.Log.e("PlayerDebug", "click playi background.........");
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Permits every operation, including disk and network access, on the main thread from here
        // on; it is set before super.onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        if (ControlRequestManager.getInstance() != null) {
            ControlRequestManager.getInstance().setAllowedListener(new ControlRequestManager.ControlAllowedListener() {
                @Override
                public void onAllowed() {
                    // The flag is set first so the finish it calls skips message type 2 and the
                    // wait.
                    finishedByService = true;
                    VideoPlayerActivity.this.finish();
                }
            });
        }
        EventBus.getDefault().register(this);

        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            wifiLock = manager.createWifiLock("remote player video");
            // Each acquire needs one matching release, which finish, or onDestroy without it,
            // performs.
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        setContentView(R.layout.remoteplayer_video);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (ContextApp) getApplication();
        File file = app.getDataFile();
        // Read before initViews, which uses it to hide the background button.
        closeSocketOnExit = getIntent().getBooleanExtra("needCloseSocket", false);

        titleView = findViewById(R.id.videotitle);
        if (file != null) {
            titleView.setText(file.getName());
        }

        initViews();
        playlist = MainActivity.playlist;
        if (playlist != null) {
            // indexOf gives -1 when the file is not in the list; playNext and playPrevious wrap
            // that back into range.
            playlistIndex = playlist.indexOf(file);
        }

        onlineVideo = getIntent().getBooleanExtra("online_video", false);

        // Online videos take their title from the "Title" extra and drop the playlist, so next and
        // previous return false.
        if (onlineVideo) {
            String title = getIntent().getStringExtra("Title");
            titleView.setText(title);
            playlist = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        // Destroyed without finish, as on a recreate: the polling thread and the lock end here.
        if (!stopped) {
            stopped = true;
            playbackThread.interrupt();
            try {
                wifiLock.release();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware volume keys go to the remote and are consumed by returning true, so the local
        // volume stays unchanged.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
