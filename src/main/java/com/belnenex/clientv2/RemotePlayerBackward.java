/*
 * Remote control screen for playback on a remote player over a shared control socket: it sends
 * commands (open file, play, pause, seek, volume, finish) and polls playback state on a background
 * thread. The poll thread writes position, duration and volume into volatile fields and posts
 * handler messages 0 (position), 1 (volume) and 2 (duration), so the main thread updates the seek
 * bars and labels. For audio it builds a playlist from the launching list or from the file's
 * folder, and moves between tracks by play mode when the poll reports end codes. The query methods
 * are synchronized on the activity, so one request and its reply on the socket are not interleaved
 * with another. Closing the screen stops the poll, sends "finish" unless the control listener
 * ended it, and may close the socket.
 */
package com.belnenex.clientv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.util.MsgPassService;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.TimeUtils;
import com.belnenex.util.DialogUtil;
import com.zalletia.escreen.storage.Logger;
import app.control.ControlRequestManager;
import base.bus.event.EventMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RemotePlayerBackward extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Polled playback position in milliseconds, or a negative status code for the handler. It is
     * volatile because the poll thread writes it and the main thread reads it and sets it back to
     * 0.
     */
    private volatile int currentPosition = 0;
    private TextView currentTimeView;
    /**
     * Media length in milliseconds as last polled. openFile sets it to 0, so message 2 skips the
     * bar update until a positive length arrives for the new track.
     */
    private int duration = 0;
    private int lastDuration = 0;
    private Thread progressThread;
    private SeekBar progressSeekBar;
    /**
     * Intent extra. When true, finish closes the shared control socket, and the playlist is built
     * from the folder even if hasMedia is set.
     */
    private boolean needCloseSocket;
    /**
     * Index into the adapter's files of the track treated as playing. getView marks that row, and
     * the track-change paths read it and move it.
     */
    private int currentIndex = 0;
    /**
     * Written by the poll replies and by the volume keys. Message 1 copies both values to the
     * volume bar.
     */
    private int volume, maxVolume;
    private PlaylistAdapter adapter;
    private ListView listView;
    /**
     * Shared by formatTime. The builder is emptied before each format so the earlier text does not
     * pile up.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    /**
     * Ends the poll loop. Both finish and onDestroy set it.
     */
    private volatile boolean stopped;
    /**
     * Set whenever a new track is opened, so the next poll pass reads the volume again. It is
     * cleared only after that read parses.
     */
    protected volatile boolean trackChanged;
    // Set once an end code (-2 or -4) is handled, and cleared when the next poll pass begins.
    private volatile boolean endHandled;
    private WifiManager.WifiLock wifiLock;
    private ContextApp app;
    private ImageButton backButton, playButton, pauseButton, rewindButton, fastForwardButton, prevButton, nextButton, loopButton, randomButton, loopOneButton;
    private SeekBar volumeSeekBar;
    private TextView titleView;
    // 0: single loop, 1: list order, 2: random
    private int playMode = 1;
    /**
     * False while the user drags the progress bar, so polled positions do not move the thumb under
     * the finger. Releasing the bar sets it back to true.
     */
    private boolean updatePosition = true;
    /**
     * Wall-clock start of the exit countdown in milliseconds, or -1 when no countdown is running.
     */
    private long exitTimerStart = -1;
    /**
     * Set by the control listener just before it calls finish, so finish sends no "finish"
     * command.
     */
    private boolean closedByHost = false;
    /**
     * Fixed once at the start of the poll from the server version. It chooses between the
     * combined-reply queries and the single-value ones.
     */
    private volatile boolean supportsNewProtocol = true;

    /**
     * Built with the no-argument Handler constructor on the thread that creates the activity, so
     * handleMessage runs on the UI thread. This lets the poll thread hand values over and have the
     * views touched there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // currentPosition doubles as a status code. -2 means the track ended and the next one
            // is chosen by playMode, -4 plays the previous track, and -1 or -3 start the exit
            // countdown. A reading of exactly 0 matches no branch and leaves the countdown as it
            // is. -2 and -4 need the playlist, which only audio has. They are set back to 0 once
            // handled and handled once a pass, as one pass may post the same code from several
            // replies, and a reply read before the TV has the new Openfile still carries it.
            if (msg.what == 0) {
                // 当前进度
                if (currentPosition > 0) {
                    // The bar's max is the duration from message 2, so the position and the
                    // duration share millisecond units.
                    progressSeekBar.setProgress(currentPosition);
                    currentTimeView = findViewById(R.id.time_current);
                    currentTimeView.setText(formatTime(currentPosition));
                    // Any positive reading cancels a pending exit countdown, so only an unbroken
                    // run of -1 or -3 closes the screen.
                    exitTimerStart = -1;
                } else if (currentPosition == -2 && adapter != null && !endHandled) {

                    if (playMode == 1) {// 拿取下一首位置
                        playNext();
                    } else if (playMode == 0) {// 单曲循环
                        // Single loop reopens the same index without changing currentIndex.
                        File file = (File) adapter.getItem(currentIndex);
                        openFile(file);
                        titleView.setText(file.getName());
                        adapter.notifyDataSetChanged();
                    } else if (playMode == 2) {
                        // 随机
                        Random rand = new Random();
                        int size = adapter.files.size();
                        // nextInt(size) gives 0 to size-1. With 5 files that is 0 to 4, and it may
                        // pick the current track again.
                        currentIndex = rand.nextInt(size);
                        File file = (File) adapter.getItem(currentIndex);
                        openFile(file);
                        titleView.setText(file.getName());
                        adapter.notifyDataSetChanged();

                    }
                    // Cleared so the same end code is not acted on twice. The next poll reading
                    // replaces currentPosition in any case.
                    exitTimerStart = -1;
                    currentPosition = 0;
                    endHandled = true;

                } else if (currentPosition == -4 && adapter != null && !endHandled) {// 拿取上一首位置
                    playPrevious();
                    exitTimerStart = -1;
                    currentPosition = 0;
                    endHandled = true;
                } else if (currentPosition == -3 || currentPosition == -1) {
                    // The first -1 or -3 reading starts the countdown, and later readings keep the
                    // start time.
                    if (exitTimerStart == -1) {
                        exitTimerStart = System.currentTimeMillis();

                    }
                    // Polls run about 950 ms apart plus the query time, so roughly ten straight -1
                    // or -3 readings are needed before the screen closes.
                    if (System.currentTimeMillis() - exitTimerStart >= 10000) {
                        // Only -1 shows the toast before closing. -3 closes without one.
                        if (currentPosition == -1) {
                            DialogUtil.makeToast(
                                    getApplicationContext(),
                                    getString(R.string.checkout),
                                    Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                }
            } else if (msg.what == 1) {
                // Also posted from openFile and initViews. Until a volume reply arrives, maxVolume
                // is 0, so the bar gets a max of 0.
                volumeSeekBar.setMax(maxVolume);
                volumeSeekBar.setProgress(volume);
            } else if (msg.what == 2) {
                // A duration of 0, which is the openFile reset or a failed query, leaves the bar
                // and the total-time label as they were.
                if (lastDuration != duration && duration > 0) {
                    progressSeekBar.setMax(duration);
                    TextView time = findViewById(R.id.time);
                    time.setText(formatTime(duration));
                }
            }
        }
    };
    /**
     * Intent extra. Together with !needCloseSocket it makes the adapter copy
     * MainActivity.playlist, and it lets onCreate scroll the list to musicPosition.
     */
    private boolean hasMedia = false;
    private int musicPosition = 0;

    /**
     * Each of the three mode buttons calls this, so any tap moves to the next mode: 1 to 2, 2 to
     * 0, then 0 back to 1. The icons change and a toast names the new mode.
     */
    private void cyclePlayMode() {
        playMode++;
        if (playMode > 2) {
            playMode = 0;
        }
        updatePlayModeUi(playMode);
    }

    /**
     * Old-protocol position query. It sends getCurrentPos, reads once into 10 bytes, and parses
     * the reply as a bare integer; any failure to write, read or parse returns 0. The fast-forward
     * and rewind buttons also call it from the UI thread, where it waits for any running poll
     * query because the method is synchronized.
     */
    private synchronized int queryPosition() {
        Socket socket = app.getControlSocket();
        if (socket != null) {

            try {
                OutputStream os = app.getControlSocket().getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("MediaControl").append("\r\n");
                sb.append("getCurrentPos" + " \r\n");
                sb.append("\r\n");
                os.write(sb.toString().getBytes());
                os.flush();
                byte[] inBuffer = new byte[10];

                InputStream is = app.getControlSocket().getInputStream();

                int len = is.read(inBuffer);
                // The reply must be only digits, with an optional minus sign. For example, "61000"
                // gives 61000.
                return Integer.valueOf(new String(inBuffer, 0, len));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;

    }

    /**
     * New-protocol status query. One reply may carry the position, volume and duration fields.
     * Volume and duration are stored with their handler messages as side effects, and the position
     * is returned, or 0 if that field is missing.
     */
    private synchronized int queryStatus() {
        Socket socket = app.getControlSocket();
        if (socket != null) {

            try {
                OutputStream os = app.getControlSocket().getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("MediaControl").append("\r\n");
                sb.append("getCurrentPosition" + " \r\n");
                sb.append("\r\n");
                os.write(sb.toString().getBytes());
                os.flush();
                byte[] inBuffer = new byte[512];

                InputStream is = app.getControlSocket().getInputStream();

                int len = is.read(inBuffer);
                String response = new String(inBuffer, 0, len);

                // Any non-empty reply resets the shared counter GlobalState.missedReplies to 0.
                if (!TextUtils.isEmpty(response)) {
                    GlobalState.missedReplies = 0;
                }
                // The optional minus sign keeps status codes. For example, "CurrentPosition:-2"
                // yields -2, which the handler treats as the end of the track.
                Matcher m = Pattern.compile("CurrentPosition:(-?\\d+)")
                        .matcher(response);
                int position = 0;
                if (m.find()) {
                    position = Integer.valueOf(m.group(1));
                }
                // A reply containing "CurrentVolume:7/15" sets volume to 7 and maxVolume to 15.
                m = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(
                        response);
                if (m.find()) {
                    volume = Integer.valueOf(m.group(1));
                    maxVolume = Integer.valueOf(m.group(2));
                    handler.sendEmptyMessage(1);
                }

                m = Pattern.compile("MediaDuration:(\\d+)").matcher(response);

                if (m.find()) {
                    duration = Integer.valueOf(m.group(1));
                    handler.sendEmptyMessage(2);
                }
                return position;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;

    }

    /**
     * Old-protocol duration query. The reply is a bare integer in up to 10 bytes, and any failure
     * returns 0.
     */
    private synchronized int queryDuration() {
        Socket socket = app.getControlSocket();
        if (socket != null) {

            try {
                OutputStream os = app.getControlSocket().getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("MediaControl").append("\r\n");
                sb.append("getDuration" + " \r\n");
                sb.append("\r\n");
                os.write(sb.toString().getBytes());
                os.flush();
                byte[] inBuffer = new byte[10];

                InputStream is = app.getControlSocket().getInputStream();

                int len = is.read(inBuffer);
                if (len > 0) {
                    GlobalState.missedReplies = 0;
                }
                return Integer.valueOf(new String(inBuffer, 0, len));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;

    }

    /**
     * New-protocol duration query. It returns the MediaDuration field, or 0 if it is missing. If
     * the reply also has a position, it updates currentPosition and posts message 0, so an end
     * code can reach the handler from this reply as well.
     */
    private synchronized int queryMediaDuration() {
        Socket socket = app.getControlSocket();
        if (socket != null) {

            try {
                OutputStream os = app.getControlSocket().getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("MediaControl").append("\r\n");
                sb.append("getMediaDuration" + " \r\n");
                sb.append("\r\n");
                os.write(sb.toString().getBytes());
                os.flush();
                byte[] inBuffer = new byte[1024];

                InputStream is = app.getControlSocket().getInputStream();

                int len = is.read(inBuffer);
                String response = new String(inBuffer, 0, len);

                if (!TextUtils.isEmpty(response)) {
                    GlobalState.missedReplies = 0;
                }
                Matcher m = Pattern.compile("CurrentPosition:(-?\\d+)")
                        .matcher(response);
                if (m.find()) {
                    // The write happens even while the user drags the bar, but updatePosition only
                    // gates the query in the poll loop.
                    currentPosition = Integer.valueOf(m.group(1));
                    handler.sendEmptyMessage(0);
                }
                m = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(
                        response);
                if (m.find()) {
                    volume = Integer.valueOf(m.group(1));
                    maxVolume = Integer.valueOf(m.group(2));
                    handler.sendEmptyMessage(1);
                }
                m = Pattern.compile("MediaDuration:(\\d+)").matcher(response);
                if (m.find()) {
                    return Integer.valueOf(m.group(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;

    }

    /**
     * Asks for the server version with a serverinfo frame and parses "version:N". Any exception is
     * swallowed, and with no socket, no reply or no match the result is 23.
     */
    private synchronized int queryServerVersion() {
        Socket socket = app.getControlSocket();
        if (socket != null) {

            try {
                OutputStream os = app.getControlSocket().getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("serverinfo").append("\r\n");
                sb.append("serverinfo" + " \r\n");
                sb.append("\r\n");
                os.write(sb.toString().getBytes());
                os.flush();
                byte[] inBuffer = new byte[1024];

                InputStream is = app.getControlSocket().getInputStream();

                int len = is.read(inBuffer);
                String response = new String(inBuffer, 0, len);

                Matcher m = Pattern.compile("version:(\\d+)")
                        .matcher(response);
                if (m.find()) {
                    // For example, "version:22" returns 22, which makes the poll use the old
                    // protocol, while "version:30" selects the new one.
                    return Integer.valueOf(m.group(1));
                }
            } catch (Exception e) {
            }
        }
        // The 23 default passes the > 22 test, so the new protocol is assumed when no version can
        // be read.
        return 23;
    }

    /**
     * Binds the controls, sets up the seek bars and starts the poll thread. onCreate calls it
     * after setContentView and after app and titleView are set, because the thread and the handler
     * use both.
     */
    private void initViews() {
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(this);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        rewindButton = findViewById(R.id.rew);
        rewindButton.setOnClickListener(this);
        fastForwardButton = findViewById(R.id.ffwd);
        fastForwardButton.setOnClickListener(this);
        prevButton = findViewById(R.id.prev);
        prevButton.setOnClickListener(this);
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        // for list
        listView = findViewById(R.id.listmusic);

        loopOneButton = findViewById(R.id.music_loop_one);
        loopOneButton.setOnClickListener(this);
        loopButton = findViewById(R.id.music_loop);
        loopButton.setOnClickListener(this);
        randomButton = findViewById(R.id.music_random);
        randomButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        volumeSeekBar = findViewById(R.id.volumn_progress);
        volumeSeekBar.setProgress(0);

        progressSeekBar = findViewById(R.id.mediacontroller_progress);
        progressSeekBar.setProgress(0);

        // After one second, the volume bar takes whatever volume has been polled by then.
        handler.sendEmptyMessageDelayed(1, 1000);
        updatePlayModeUi(playMode);

        // The volume is sent only when the drag ends, so one drag sends a single setVolume
        // command.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVolume(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
        // Dragging stops position updates. On release it seeks to the chosen point and shows the
        // pause button.
        progressSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progress = seekBar.getProgress();
                        seekTo(progress);
                        updatePosition = true;
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        updatePosition = false;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                    }
                });

        // Polling thread. It first drains stale bytes and reads the server version with a short
        // timeout, then loops until stopped.
        progressThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // This value is kept and later written back if reading the current timeout fails.
                int oldTimeOut = 3000;
                if (app.getControlSocket() != null) {

                    try {
                        oldTimeOut = app.getControlSocket().getSoTimeout();
                        // With 500 ms per read, draining old data and the version query end
                        // quickly when the server sends nothing.
                        app.getControlSocket().setSoTimeout(500);
                        drainSocket();// 清理遗留的无用数据
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }

                supportsNewProtocol = queryServerVersion() > 22;

                if (app.getControlSocket() != null) {
                    try {
                        // Restores the earlier timeout so the loop's queries wait as long as
                        // before.
                        app.getControlSocket().setSoTimeout(oldTimeOut);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }

                while (!stopped) {
                    try {
                        // Each pass starts with a 950 ms sleep. An interrupt is caught and logged,
                        // so only stopped ends the loop.
                        Thread.sleep(950);
                        endHandled = false;
                        try {
                            // Message 2 is posted even when the query gave 0, and the handler
                            // ignores lengths that are not positive.
                            if (supportsNewProtocol) {
                                duration = queryMediaDuration();
                                handler.sendEmptyMessage(2);
                            } else {
                                duration = queryDuration();
                                handler.sendEmptyMessage(2);
                            }
                        } catch (Exception e) {
                        }
                        // Skipped while the progress bar is being dragged.
                        if (updatePosition) {
                            try {
                                if (supportsNewProtocol) {
                                    currentPosition = queryStatus();
                                    handler.sendEmptyMessage(0);
                                } else {
                                    currentPosition = queryPosition();
                                    handler.sendEmptyMessage(0);
                                }
                            } catch (Exception e) {
                            }
                        }
                        try {
                            // The volume is read again while the bar's max is below 10, such as
                            // the 0 set before any volume reply arrives, or after a track change.
                            if (volumeSeekBar.getMax() < 10 || trackChanged) {
                                if (supportsNewProtocol) {
                                    // A reply like "7/15" splits into 7 and 15. A reply without
                                    // that form makes the parse throw, the catch swallows it, and
                                    // trackChanged stays set so the next pass tries again.
                                    String[] result = queryVolume().split("/");
                                    volume = Integer.valueOf(result[0]);
                                    maxVolume = Integer.valueOf(result[1]);
                                    handler.sendEmptyMessage(1);
                                    trackChanged = false;
                                } else {
                                    String[] result = queryVolumeText().split(
                                            "/");
                                    volume = Integer.valueOf(result[0]);
                                    maxVolume = Integer.valueOf(result[1]);
                                    handler.sendEmptyMessage(1);
                                    trackChanged = false;
                                }
                            }
                        } catch (Exception e) {
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        progressThread.start();
        // A second duration message after one second refreshes the total-time label once the poll
        // has started.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Wraps a control word in the MediaControl frame: a header line, the command line with a
     * trailing space, and a blank line. For example, "pause" becomes "MediaControl\r\npause
     * \r\n\r\n".
     */
    private void sendControl(String control) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("MediaControl").append("\r\n");
        cmd.append(control).append(" \r\n");
        cmd.append("\r\n");
        sendCommand(cmd.toString());
    }

    /**
     * In list mode this steps back only from index 1 or later. At index 0 it shows a toast instead
     * of wrapping to the last track. Single loop opens the same track again, random a random one.
     */
    private void playPrevious() {
        if (playMode == 0) {// 单曲循环
            currentIndex = currentIndex;
        } else if (playMode == 2) {
            // 随机
            Random rand = new Random();
            int size = adapter.files.size();
            currentIndex = rand.nextInt(size);
        } else {
            // 列表循环
            if (currentIndex <= adapter.files.size() - 1 && currentIndex >= 1) {
                // Only indices 1 through size-1 step back, so index 0 falls through to the toast.
                currentIndex -= 1;
                File file = (File) adapter.getItem(currentIndex);
                openFile(file);
                titleView.setText(file.getName());
                adapter.notifyDataSetChanged();
                trackChanged = true;
                return;
            }
            DialogUtil.makeToast(getApplicationContext(), getString(R.string.firstplay), Toast.LENGTH_SHORT).show();
            return;
        }
        File file = (File) adapter.getItem(currentIndex);
        openFile(file);
        titleView.setText(file.getName());
        adapter.notifyDataSetChanged();
        trackChanged = true;
    }

    /**
     * Picks the next index by play mode and opens that file. In list mode the last index wraps to
     * 0. With 3 files, index 2 goes to 0 and index 1 goes to 2. Single loop reopens the same
     * track, and random picks any index.
     */
    private void playNext() {
        if (playMode == 0) {// 单曲循环
            currentIndex = currentIndex;
        } else if (playMode == 2) {
            // 随机
            Random rand = new Random();
            int size = adapter.files.size();
            currentIndex = rand.nextInt(size);
        } else if (currentIndex == adapter.files.size() - 1) {
            // 列表方式循环
            currentIndex = 0;
        } else if (currentIndex < adapter.files.size() - 1) {
            // 列表顺序
            if (currentIndex >= 0) {
                currentIndex += 1;
            }

        }
        File file = (File) adapter.getItem(currentIndex);
        openFile(file);
        titleView.setText(file.getName());
        adapter.notifyDataSetChanged();
        trackChanged = true;
    }

    private void openFile(File file) {
        // The reset keeps message 2 from showing the old length until the new track reports its
        // own.
        duration = 0;
        handler.sendEmptyMessage(1);
        String path = file.getAbsolutePath();
        StringBuilder cmd = new StringBuilder();
        cmd.append("Openfile").append("\r\n");
        // The Openfile frame carries the encoded absolute path and the MIME type worked out from
        // that path, separated by spaces.
        cmd.append("Open").append(' ').append(PathEncoder.encode(path)).append(' ')
                .append(MimeTypes.getMimeType(path)).append("\r\n");
        cmd.append("\r\n");
        sendCommand(cmd.toString());
    }

    /**
     * 启动服务发送消息
     */
    private void sendCommand(String command) {
        // Commands go one way and no reply is read. When DeviceUtil.isServiceAvailable() is true,
        // the text goes to MsgPassService as the "command" extra. Otherwise an EventMessage of
        // type 6 carrying the same text is posted on the default EventBus.
        Intent it = new Intent(this, MsgPassService.class);
        it.putExtra("command", command);
        if (DeviceUtil.isServiceAvailable()) {
            startService(it);
        } else {
            EventMessage m = new EventMessage(6);
            m.setData(command);
            EventBus.getDefault().post(m);
        }
    }

    /**
     * The position is in milliseconds and goes into the frame unchanged. Fast forward from 10000
     * sends "seekTo 15000".
     */
    private void seekTo(int currentPos) {
        String command = "MediaControl" + "\r\n" + "seekTo" + " "
                + currentPos + "\r\n" + "\r\n";
        sendCommand(command);
    }

    private void setVolume(int level) {
        // The level is stored before sending, so the next volume key steps from it.
        volume = level;
        String command = "MediaControl" + "\r\n" + "setVolume" + " "
                + level + "\r\n" + "\r\n";
        sendCommand(command);
    }

    /**
     * The milliseconds are truncated to whole seconds. For example, 3725000 gives 3725 s, shown as
     * 01:02:05, and 65000 gives 01:05. Hours are shown only when they are non-zero and are not
     * wrapped.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%02d:%02d:%02d", hours, minutes, seconds)
                    .toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Mode 1 shows the order icon, mode 0 the single-loop icon on the same button, and mode 2
     * lights the random button. Each call shows a toast, including the one from initViews when the
     * screen opens.
     */
    private void updatePlayModeUi(int type) {
        // 根据后就的不同显示不同界面
        switch (type) {
            case 1:
                randomButton.setImageResource(R.drawable.button_random_off);
                loopButton.setImageResource(R.drawable.button_order_on);
                DialogUtil.makeToast(getApplicationContext(),
                        getString(R.string.goon)).show();
                break;
            case 0:
                randomButton.setImageResource(R.drawable.button_random_off);
                loopButton.setImageResource(R.drawable.button_single_on);
                DialogUtil.makeToast(getApplicationContext(),
                        getString(R.string.keep)).show();
                break;
            case 2:
                // 随机
                loopButton.setImageResource(R.drawable.button_order_off);
                randomButton.setImageResource(R.drawable.button_random_on);
                DialogUtil.makeToast(getApplicationContext(),
                        getString(R.string.random)).show();
                break;
        }
    }

    /**
     * Throws away bytes left unread on the control socket. Each read waits at most 500 ms, and the
     * timeout exception, which is an IOException, or the end of the stream stops the loop. The
     * socket timeout is left at 500 ms.
     */
    synchronized void drainSocket() {
        try {
            if (app.getControlSocket() == null) {
                return;
            }
            InputStream is = app.getControlSocket().getInputStream();
            byte[] buf = new byte[1024];
            // reads until the socket timeout ends the loop or the stream is closed
            while (true) {
                app.getControlSocket().setSoTimeout(500);
                if (is.read(buf) < 0) {
                    break;
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * New-protocol volume query. It returns "volume/max" from the CurrentVolume field, the whole
     * reply if that field is missing, or "0/0" if there is no socket or the call fails before the
     * reply is read. Position and duration fields in the same reply are applied with their handler
     * messages.
     */
    public synchronized String queryVolume() {
        String res = "0/0";

        if (app.getControlSocket() != null) {
            try {
                OutputStream os = app.getControlSocket().getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("MediaControl").append("\r\n");
                sb.append("getCurrentVolume" + " \r\n");
                sb.append("\r\n");
                os.write(sb.toString().getBytes());
                os.flush();
                byte[] inBuffer = new byte[1024];
                InputStream is = app.getControlSocket().getInputStream();
                int len = is.read(inBuffer);
                res = new String(inBuffer, 0, len);
                Matcher m = Pattern.compile("CurrentPosition:(-?\\d+)")
                        .matcher(res);
                if (m.find()) {
                    currentPosition = Integer.valueOf(m.group(1));
                    handler.sendEmptyMessage(0);
                }
                m = Pattern.compile("MediaDuration:(\\d+)").matcher(res);
                if (m.find()) {
                    duration = Integer.valueOf(m.group(1));
                    handler.sendEmptyMessage(2);
                }
                m = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(res);

                // group(0) is the whole match. For example, "CurrentVolume:7/15" is trimmed to
                // "7/15".
                res = m.find() ? m.group(0).replace("CurrentVolume:", "") : res;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Old-protocol volume query. The raw reply of up to 10 bytes is returned as "volume/max", or
     * "0/0" with no socket or on failure.
     */
    public synchronized String queryVolumeText() {

        if (app.getControlSocket() != null) {
            try {
                OutputStream os = app.getControlSocket().getOutputStream();
                StringBuilder sb = new StringBuilder();
                sb.append("MediaControl").append("\r\n");
                sb.append("getVolume" + " \r\n");
                sb.append("\r\n");
                os.write(sb.toString().getBytes());
                os.flush();
                byte[] inBuffer = new byte[10];
                InputStream is = app.getControlSocket().getInputStream();
                int len = is.read(inBuffer);
                return new String(inBuffer, 0, len);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "0/0";
    }

    @Subscribe
    public void eventRecv(EventMessage msg) {
        switch (msg.getType()) {
            case 1:
            case 10:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        // The catch also covers a null wifiLock when no WifiManager was found.
        try {
            wifiLock.release();
        } catch (Exception e) {
        }
        // Stops the poll loop first, so it does not keep querying while the screen closes.
        stopped = true;
        if (ControlRequestManager.getInstance() != null) {
            ControlRequestManager.getInstance().stopWatch();
        }
        if (!closedByHost) {
            // The finish command is sent twice, 200 ms apart, and the 200 ms sleep runs on the
            // calling thread.
            sendControl("finish");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendControl("finish");
        }
        super.finish();
        // The streams and the socket are closed only when the launcher asked for it through the
        // needCloseSocket extra.
        if (needCloseSocket && app.getControlSocket() != null) {
            try {
                app.getControlSocket().getInputStream().close();
                app.getControlSocket().getOutputStream().close();
                app.getControlSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // When TimeUtils.isThrottled() returns true, the click is dropped and no command is sent.
        if (TimeUtils.isThrottled()) return;
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.prev:// 上一首
                playPrevious();
                break;
            case R.id.next:// 下一首
                playNext();
                break;
            case R.id.music_loop_one:
                cyclePlayMode();
                break;
            case R.id.music_loop:
                cyclePlayMode();
                break;
            case R.id.music_random:
                cyclePlayMode();
                break;

            case R.id.play:
                sendControl("play");
                // The buttons are switched right away, without waiting for the server to confirm.
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.pause:
                sendControl("pause");
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            case R.id.ffwd:
                // The position comes from a socket query on the UI thread. The old-protocol
                // getCurrentPos request is sent whatever version the server reported.
                seekTo(queryPosition() + 5000);
                break;
            case R.id.rew:
                seekTo(queryPosition() - 5000);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // permitAll turns off StrictMode checks for this thread, so the socket reads that onClick
        // does on the UI thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        // When the control manager reports that control is allowed, the screen closes without
        // sending the finish command.
        if (ControlRequestManager.getInstance() != null) {
            ControlRequestManager.getInstance().setAllowedListener(
                    new ControlRequestManager.ControlAllowedListener() {

                        @Override
                        public void onAllowed() {
                            closedByHost = true;
                            finish();
                        }
                    });
        }
        EventBus.getDefault().register(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The Wi-Fi lock is held for the life of the screen, and finish or onDestroy releases it.
        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wifiLock = wm.createWifiLock("belnenex:remote player");
            wifiLock.acquire();
        }
        setContentView(R.layout.remoteplayer);
        app = (ContextApp) getApplication();
        File file = app.getDataFile();
        // needCloseSocket and hasMedia both default to false, and musicPosition to 0, when the
        // extras are missing.
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        Logger.error("music position is " + musicPosition);
        titleView = findViewById(R.id.musictitle);
        if (file != null) {
            titleView.setText(file.getName());
        }
        initViews();
        // Only audio gets a playlist. currentIndex becomes the file's place in it, or 0 if the
        // file is not found.
        if (file != null
                && MimeTypes.getMimeType(file.getName()).contains("audio")) {
            // 加载当前目录下的所有文件内容
            adapter = new PlaylistAdapter(this);
            listView.setAdapter(adapter);
            if (hasMedia) {
                listView.setSelection(musicPosition);
            }
            currentIndex = adapter.indexOfFile(file);


        }
        // For video the track controls and the list are hidden, and adapter stays null.
        if (file != null
                && MimeTypes.getMimeType(file.getName()).contains("video")) {// 是一个视频

            // 不显示 上一个 下一个按纽 还有列表
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            loopButton.setVisibility(View.GONE);
            loopOneButton.setVisibility(View.GONE);
            randomButton.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Also when destroyed without finish, as on a recreate: the poll ends and the lock goes.
        stopped = true;
        // isHeld guards against a second release after finish has already released the lock.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos,
                            long id) {
        // currentIndex is set before notifyDataSetChanged so the redrawn list marks the tapped
        // row.
        currentIndex = pos;
        File file = (File) adapter.getItem(pos);
        adapter.notifyDataSetChanged();
        openFile(file);
        titleView.setText(file.getName());
        trackChanged = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys step the remote volume by 1 within 0 and maxVolume. For example, with
        // maxVolume 15, up at 15 stays 15. Returning true keeps the key event from going on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume--;
            if (volume <= 0)
                volume = 0;
            volumeSeekBar.setProgress(volume);
            setVolume(volume);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume++;
            if (volume > maxVolume)
                volume = maxVolume;
            volumeSeekBar.setProgress(volume);
            setVolume(volume);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the playlist for audio. The list comes from MainActivity.playlist when hasMedia is set
     * and the socket is not to be closed, otherwise from the audio files in the data file's
     * folder, or from the file alone if the folder has no entries.
     */
    class PlaylistAdapter extends BaseAdapter {

        private List<File> files = new ArrayList<File>();
        private LayoutInflater inflater;

        public PlaylistAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            File file = app.getDataFile();
            if (file != null) {
                // The shared playlist is copied into this adapter's own list at construction, so
                // later changes to it do not show here.
                if (hasMedia && !needCloseSocket) {
                    files.addAll(MainActivity.playlist);
                } else if (file.getParentFile().listFiles() != null && file.getParentFile().listFiles().length > 0) {
                    // Only files whose MIME type contains "audio" are added, in the order
                    // listFiles returns them.
                    for (File f : file.getParentFile().listFiles()) {
                        String mimeType = MimeTypes.getMimeType(f
                                .getAbsolutePath());
                        if (mimeType.contains("audio")) {
                            files.add(f);
                        }
                    }
                } else {
                    files.add(file);
                }

            }

        }

        /**
         * Compares with File.equals, which compares the paths. A null file or one not in the list
         * gives 0.
         */
        public int indexOfFile(File file) {

            if (file != null) {
                for (int i = 0; i < files.size(); i++) {
                    if (file.equals(files.get(i))) {
                        return i;
                    }
                }
                return 0;
            } else {

                return 0;
            }
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused through the ViewHolder stored in the tag,
            // which saves repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.play_item, parent,
                        false);
                holder = new ViewHolder();
                holder.iconView = convertView
                        .findViewById(R.id.playicon);
                holder.nameView = convertView
                        .findViewById(R.id.playname);
                convertView.setTag(holder);
                holder.playingIcon = convertView.findViewById(R.id.playing_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only the row at currentIndex shows the playing icon. Reused rows are reset, so the
            // icon does not stay on a recycled row.
            if (currentIndex == position) {
                holder.playingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playingIcon.setVisibility(View.GONE);
            }

            int resId = 0;
            // The MIME type is looked up from the lower-cased name, so upper-case extensions still
            // get the audio icon.
            String type = MimeTypes.getMimeType(files.get(position).getName().toLowerCase());
            if (type.contains("audio")) {
                resId = R.drawable.audio_x_generic;
            }
            holder.nameView.setText(files.get(position).getName());

            holder.iconView.setImageResource(resId);
            holder.playingIcon.setId(R.id.playing_icon);

            return convertView;
        }

        /**
         * Caches the three child views of one list row.
         */
        class ViewHolder {
            TextView nameView;
            ImageView iconView;
            ImageView playingIcon;
        }
    }
}
