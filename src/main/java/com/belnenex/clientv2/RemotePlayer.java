/*
 * Remotely controls playback of a file on a receiver: each user action becomes a text command,
 * headed by a word such as MediaControl or Openfile and ended by a blank line, sent through
 * sendCommand or written straight to the application's control socket. While the screen is
 * resumed, an UpdateThread polls the receiver every 500 ms, parses the reply's integers into the
 * shared fields duration, position, volume, volumeMax and isPlaying, and posts messages that the
 * handler applies to the views on the main thread. Negative positions act as signals that advance
 * the playlist by playMode or close the screen. Audio files get a playlist; video hides it and the
 * track controls.
 */
package com.belnenex.clientv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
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

import com.zalletia.escreen.storage.Logger;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.DialogUtil;
import com.belnenex.util.MsgPassService;

import base.bus.event.EventMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ImageButton pauseButton;

    private TextView musicTitle;

    /**
     * Read from the launching intent. When true, the playlist is built from the played file's
     * folder instead of the shared playlist, and finish closes the shared control socket and posts
     * events 5 and 0.
     */
    private boolean needCloseSocket = false;

    private ImageButton playButton;

    private SeekBar volumeSeekBar;

    private SeekBar progressSeekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Backing buffer for formatter; formatTime empties it before each use so the formatter's
     * output holds only the latest time.
     */
    private StringBuilder formatBuilder;

    private Formatter formatter;

    /**
     * Index into the playlist of the track being played; getView marks this row and the handler
     * shows this item's name as the title.
     */
    private int currentIndex;

    private ListView listView;

    private PlaylistAdapter playlistAdapter;

    // 0: repeat current song, 1: play in order, 2: random
    private int playMode = 1;

    private ImageButton rewButton;

    private ImageButton ffwdButton;

    private ImageButton backButton;

    private ImageButton randomButton;

    private ImageButton loopButton;

    private ImageButton loopOneButton;

    private ImageButton prevButton;

    private ImageButton nextButton;

    /**
     * This field and the ones down to isPlaying are written by the update thread from each reply
     * and read by the handler on the main thread.
     */
    private int volume;

    private int volumeMax;

    /**
     * Milliseconds, as formatTime divides by 1000; openFile resets it to 0 before asking for a new
     * file.
     */
    private int duration;

    /**
     * Playback position in ms, or one of the negative codes -1, -2, -3 or -4 that the handler
     * treats as signals.
     */
    private int position;

    private boolean isPlaying;

    /**
     * Stays null when no WifiManager is available; finish wraps its release in a catch-all and
     * onDestroy checks for null.
     */
    private WifiManager.WifiLock wifiLock;

    private ContextApp app;

    /**
     * Time at which a run of -1 or -3 positions began, or -1 when no such run is in progress.
     */
    private long lastCheckTime = -1;

    /**
     * Runs on the main thread, so the update thread hands every view change to it: message 0
     * applies the polled state and message 2 swaps the play and pause buttons.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // A non-negative position means normal playback. Each negative code has its own
                // action, and every branch except the -3/-1 one clears lastCheckTime. -2 and -4 need
                // the playlist, which only audio has.
                if (position >= 0) {
                    // Skipped while the user drags the bar, so a poll doesn't move the thumb under
                    // their finger.
                    if (!volumeSeekBar.isPressed()) {
                        volumeSeekBar.setMax(volumeMax);
                        volumeSeekBar.setProgress(volume);
                    }

                    if (!progressSeekBar.isPressed()) {
                        progressSeekBar.setProgress(position);
                        progressSeekBar.setMax(duration);

                        // Example: a position of 75000 shows as 01:15.
                        currentTimeView.setText(formatTime(position));
                        totalTimeView.setText(formatTime(duration));
                    }
                    if (playlistAdapter != null) {
                        File curFile = (File) playlistAdapter.getItem(currentIndex);
                        musicTitle.setText(curFile.getName());
                    }
                    // A normal reply ends any -1/-3 run, so the 10 s timeout starts again from
                    // zero next time.
                    lastCheckTime = -1;
                } else if (position == -2 && playlistAdapter != null) {
                    // Stops the poller that reported the end; every branch below opens a file and
                    // starts a fresh poller.
                    stopUpdateThread();
                    if (playMode == 1) {
                        // Order mode goes to the next index, wrapping from the last track to 0.
                        playNext(true);
                    } else if (playMode == 0) {
                        // Repeat-one mode reopens the same track.
                        File file = (File) playlistAdapter.getItem(currentIndex);
                        openFile(file);
                        startUpdateThread();
                        playlistAdapter.notifyDataSetChanged();
                    } else if (playMode == 2) {
                        final Random rand = new Random();
                        // With one track the draw is skipped and the same track replays; with
                        // more, the draw may still land on the current index.
                        if (playlistAdapter.items.size() > 1)
                            currentIndex = rand.nextInt(playlistAdapter.items
                                    .size());
                        File file = (File) playlistAdapter.getItem(currentIndex);
                        openFile(file);
                        startUpdateThread();
                        playlistAdapter.notifyDataSetChanged();
                    }
                    lastCheckTime = -1;
                } else if (position == -4 && playlistAdapter != null) {
                    // Steps back as the prev button does, but with beEnd true, so repeat-one mode
                    // replays the current track.
                    playPrev(true);
                    lastCheckTime = -1;
                } else if (position == -3 || position == -1) {
                    // The first -1 or -3 starts the clock; later ones keep the original start
                    // time.
                    if (lastCheckTime == -1) {
                        lastCheckTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - lastCheckTime >= 10 * 1000) {
                        // Example: with polls every 500 ms, about twenty consecutive -3 replies
                        // span the 10 s and close the screen.
                        finish();
                    }
                }
            }

            // Posted only when the reply carried a fifth number, the playing flag.
            if (msg.what == 2) {
                Log.e("", "isPlaying::" + isPlaying);
                if (isPlaying) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    };

    private boolean hasMedia = false;

    private int musicPosition = 0;

    /**
     * Cycles order (1), random (2), repeat one (0), then back to order, and shows the matching
     * icons and a toast.
     */
    private void switchPlayMode() {
        playMode++;
        if (playMode > 2)
            playMode = 0;

        showPlayModeHint(playMode);
    }

    /**
     * Must run after setContentView; onCreate relies on it to create listView and the buttons
     * before the adapter is attached and before video hides controls.
     */
    private void initViews() {
        backButton = this.findViewById(R.id.back);
        backButton.setOnClickListener(this);

        currentTimeView = this.findViewById(R.id.time_current);
        totalTimeView = this.findViewById(R.id.time);

        pauseButton = this.findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);

        playButton = this.findViewById(R.id.play);
        playButton.setOnClickListener(this);

        // formatTime uses this pair, so it must exist before the first handler message, posted a
        // second later at the earliest.
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        rewButton = this.findViewById(R.id.rew);
        rewButton.setOnClickListener(this);

        ffwdButton = this.findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(this);

        prevButton = this.findViewById(R.id.prev);
        prevButton.setOnClickListener(this);

        nextButton = this.findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        listView = findViewById(R.id.listmusic);

        loopOneButton = this.findViewById(R.id.music_loop_one);
        loopOneButton.setOnClickListener(this);

        loopButton = this.findViewById(R.id.music_loop);
        loopButton.setOnClickListener(this);

        randomButton = this.findViewById(R.id.music_random);
        randomButton.setOnClickListener(this);

        listView.setOnItemClickListener(this);

        volumeSeekBar = this.findViewById(R.id.volumn_progress);
        volumeSeekBar.setProgress(0);

        progressSeekBar = this.findViewById(R.id.mediacontroller_progress);
        progressSeekBar.setProgress(0);

        // Shows the starting mode's icons and toast as soon as the screen opens.
        showPlayModeHint(playMode);
        handler.sendEmptyMessageDelayed(1, 1000);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent only when the drag ends, and goes straight to the control socket
                // rather than through sendCommand.
                setVolume(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, seeks to the chosen millisecond, resumes playback and shows the
                // pause button.
                seekTo(seekBar.getProgress());
                sendMediaControl("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the time label during a drag; the handler skips this label while the bar
                // is pressed, so this is its only source then.
                currentTimeView.setText(formatTime(progress));
            }
        });
        // Sets the play/pause buttons from isPlaying after a second.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Example: "pause" becomes MediaControl, CRLF, "pause " with a trailing space, then a blank
     * line.
     */
    private void sendMediaControl(String mediaControlString) {
        String command = "MediaControl\r\n"
                + mediaControlString + " \r\n\r\n";
        sendCommand(command);
    }

    /**
     * Picks the next index by mode and plays it. beEnd is true only for an end-of-track signal;
     * repeat-one keeps the index just then, so the next button still advances in that mode.
     */
    private void playNext(boolean beEnd) {
        if (playMode == 2) {
            Random rand = new Random();
            if (playlistAdapter.items.size() > 1)
                currentIndex = rand.nextInt(playlistAdapter.items.size());
        } else if (playMode == 0 && beEnd) {
            currentIndex = currentIndex;
        } else {
            // Example with 4 tracks: index 3 wraps to 0, index 1 becomes 2.
            if (currentIndex == playlistAdapter.items.size() - 1)
                currentIndex = 0;
            else if (currentIndex >= 0 && currentIndex < playlistAdapter.items.size() - 1)
                currentIndex = currentIndex + 1;
        }
        // playIndex opens the file and restarts the poller.
        playIndex(currentIndex);
    }

    /**
     * Mirrors playNext: random in mode 2, stays put only for an end signal in mode 0, otherwise
     * steps back one.
     */
    private void playPrev(boolean beEnd) {
        if (playMode == 2) {
            Random rand = new Random();
            if (playlistAdapter.items.size() > 1)
                currentIndex = rand.nextInt(playlistAdapter.items.size());
        } else if (playMode == 0 && beEnd) {
            currentIndex = currentIndex;
        } else {
            // Example with 4 tracks: index 0 goes to -1 and wraps to 3.
            currentIndex--;
            if (currentIndex < 0)
                currentIndex = playlistAdapter.items.size() - 1;
        }
        playIndex(currentIndex);
    }

    /**
     * Asks the receiver to open the file by its encoded absolute path and MIME type; duration is
     * zeroed so the old track's length isn't kept once the new one is requested.
     */
    private void openFile(File file) {
        duration = 0;
        String path = file.getAbsolutePath();
        Logger.debug("audio open file++++++++");
        String encodepath = PathEncoder.encode(path);

        sendCommand("Openfile\r\n" + "Open "
                + encodepath + " "
                + MimeTypes.getMimeType(path)
                + "\r\n\r\n");
    }

    /**
     * When DeviceUtil reports the service available, the command goes to MsgPassService as the
     * "command" extra; otherwise it is posted on the event bus as an event of type 6 with the
     * command as content.
     */
    private void sendCommand(String command) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", command);
        if (DeviceUtil.isServiceAvailable()) {
            startService(intent);
        } else {
            EventMessage eventMessage = new EventMessage(6);
            eventMessage.setContent(command);
            EventBus.getDefault().post(eventMessage);
        }
    }

    /**
     * Negative targets are clamped to 0, so rewinding 5 s from 3000 ms seeks to 0; targets past
     * the end are sent unchanged.
     */
    private void seekTo(int progress) {
        int sendProgress = progress;
        if (progress < 0) {
            sendProgress = 0;
        }
        String command = "MediaControl\r\n" + "seekTo " + sendProgress + "\r\n\r\n";
        sendCommand(command);
    }

    /**
     * Writes on the calling thread, the main thread for the seek bar; onCreate's permissive
     * StrictMode policy lets this network write run there.
     */
    private void setVolume(int level) {
        if (app.getControlSocket() == null) {
            return;
        }
        try {
            String command = "MediaControl\r\n" + "setVolume " + level + "\r\n\r\n";
            app.getControlSocket().getOutputStream().write(command.getBytes());
            app.getControlSocket().getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * At most one poller is referenced here: startUpdateThread stops the previous one before
     * creating another.
     */
    private UpdateThread updateThread;

    private void startUpdateThread() {
        stopUpdateThread();
        updateThread = new UpdateThread();
        updateThread.startThread();
    }

    /**
     * Only flags and interrupts the old thread and does not wait for it, so a read already blocked
     * on the socket can still finish after a new poller starts.
     */
    private void stopUpdateThread() {
        if (updateThread != null) {
            updateThread.stopThread();
            updateThread = null;
        }
    }

    // Polls the receiver for the playing state every 500 ms
    private class UpdateThread extends Thread {
        /**
         * The flag is set before start so the loop doesn't exit on its first check.
         */
        public void startThread() {
            needRunning = true;
            start();
        }

        /**
         * The interrupt cuts sleep(500) short with an exception that the loop catches, after which
         * the cleared flag ends the loop.
         */
        public void stopThread() {
            needRunning = false;
            interrupt();
        }

        /**
         * volatile so a change made on the main thread is seen by the loop.
         */
        private volatile boolean needRunning = false;
        private List<String> results;

        public UpdateThread() {
            results = new ArrayList<String>();
        }

        @Override
        public void run() {
            // Throws away any bytes already waiting so they aren't read as the reply to this
            // thread's first query.
            drainSocket();
            while (needRunning) {
                try {
                    sleep(500);
                    String playingInfo = queryPlayingInfo();

                    results.clear();

                    // A null reply, from no socket or a failed read, skips the pass; any reply
                    // resets GlobalState.missedReplies to 0.
                    if (playingInfo == null) {
                        continue;
                    } else {
                        GlobalState.missedReplies = 0;
                    }
                    // Collects every signed integer in order. Example: a reply containing 240000,
                    // 65000, 7, 15 and 1 sets duration 240000 ms, position 65000, volume 7 of 15,
                    // and playing.
                    Pattern pattern = Pattern.compile("-?\\d+");
                    Matcher matcher = pattern.matcher(playingInfo);
                    while (matcher.find()) {
                        results.add(matcher.group(0));
                    }
                    // Fewer than four numbers leave the fields unchanged and post nothing.
                    if (results.size() < 4) {
                        continue;
                    } else {
                        duration = Integer.valueOf(results.get(0));
                        position = Integer.valueOf(results.get(1));
                        volume = Integer.valueOf(results.get(2));
                        volumeMax = Integer.valueOf(results.get(3));

                        // The fifth number is optional; 1 means playing, any other value paused.
                        if (results.size() >= 5) {
                            int isPlayingTmp = Integer.valueOf(results.get(4));
                            if (isPlayingTmp == 1) {
                                isPlaying = true;
                            } else {
                                isPlaying = false;
                            }
                            handler.sendEmptyMessage(2);
                        }
                    }
                    // The handler acts on the new position, including the negative signals.
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.error("update thread is exit");
        }
    }

    /**
     * Example: 3725000 ms is 3725 s, giving 01:02:05; 65000 ms gives 01:05. Every caller runs on
     * the main thread, which matters because the builder is shared.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Without this reset the formatter would append to the previous result.
        formatBuilder.setLength(0);

        if (hours > 0) {
            return formatter
                    .format("%02d:%02d:%02d", hours, minutes, seconds)
                    .toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds)
                    .toString();
        }
    }

    /**
     * Mode 1 turns the order icon on; mode 2 turns order off and random on; mode 0 turns random
     * off and shows the single icon on the loop button. loopOneButton's image is not changed here.
     */
    private void showPlayModeHint(int playMode) {
        switch (playMode) {
            case 1:
                loopButton.setImageResource(com.belnenex.clientv2.R.drawable.button_order_on);
                DialogUtil.makeToast(getApplicationContext(),
                        getString(com.belnenex.clientv2.R.string.goon)).show();
                break;
            case 2:
                DialogUtil.makeToast(getApplicationContext(),
                        getString(com.belnenex.clientv2.R.string.random)).show();
                loopButton.setImageResource(R.drawable.button_order_off);
                randomButton.setImageResource(R.drawable.button_random_on);
                break;
            case 0:
                randomButton.setImageResource(R.drawable.button_random_off);
                loopButton.setImageResource(R.drawable.button_single_on);
                DialogUtil.makeToast(getApplicationContext(),
                        getString(com.belnenex.clientv2.R.string.keep)).show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Permits network access on the main thread, which setVolume and finish rely on when they
        // use the control socket.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The lock is held for the whole session and released in finish, or in onDestroy when the
        // screen goes without finish.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock("remote player");
            wifiLock.acquire();
        }
        setContentView(R.layout.remoteplayer);
        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        app = (ContextApp) getApplication();

        // The file being played; its MIME type chooses the audio setup with a playlist or the
        // video setup without track controls.
        File file = app.getDataFile();
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        Logger.error("music position is " + musicPosition);
        musicTitle = this.findViewById(R.id.musictitle);
        if (file != null) {
            musicTitle.setText(file.getName());
        }

        initViews();

        if (file != null && MimeTypes
                .getMimeType(file.getName()).contains("audio")) {
            // The adapter reads hasMedia and needCloseSocket, so those extras are read before it
            // is built.
            playlistAdapter = new PlaylistAdapter(this);
            listView.setAdapter(playlistAdapter);
            // Scrolls the list to the position passed in; the playing index is found separately by
            // matching the file.
            if (hasMedia)
                listView.setSelection(musicPosition);
            // Falls back to 0 when the file isn't in the list.
            currentIndex = playlistAdapter.indexOf(file);
        }

        // Video leaves playlistAdapter null, so the handler's -2 and -4 branches never run for it.
        if (file != null && MimeTypes
                .getMimeType(file.getName()).contains("video")) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            loopButton.setVisibility(View.GONE);
            loopOneButton.setVisibility(View.GONE);
            randomButton.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

    }

    // Discards pending data on the control socket until a read times out or the stream ends
    void drainSocket() {
        if (app.getControlSocket() == null) {
            return;
        }
        byte[] buf = new byte[1024];
        while (true) {
            try {
                // The 500 ms timeout turns a quiet socket into an exception that ends the loop;
                // the setting stays on the socket, so queryPlayingInfo's reads also time out after
                // 500 ms.
                app.getControlSocket().setSoTimeout(500);
                if (app.getControlSocket().getInputStream().read(buf) < 0) {
                    break;
                }
            } catch (IOException e) {
                break;
            }
        }
    }

    /**
     * Sends getPlayingInfo and returns the bytes of one read, at most 256. Returns null with no
     * socket or on any exception; end of stream gives size -1, which makes the String constructor
     * throw, so that also returns null.
     */
    public String queryPlayingInfo() {
        if (app.getControlSocket() == null) {
            return null;
        }
        String queryPlayingInfo = "MediaControl\r\n" + "getPlayingInfo"
                + " \r\n\r\n";
        try {
            app.getControlSocket().getOutputStream().write(queryPlayingInfo.getBytes());
            app.getControlSocket().getOutputStream().flush();
            byte[] buf = new byte[256];
            int size = app.getControlSocket().getInputStream().read(buf);
            return new String(buf, 0, size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the tracks shown in the list and played by index.
     */
    class PlaylistAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<File> items = new ArrayList<File>();

        public PlaylistAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            File file = app.getDataFile();
            if (file != null) {
                // Uses the main screen's playlist when media came with the intent and the socket
                // stays open; otherwise keeps the audio files of the played file's folder in the
                // order listFiles gives them, or just the file when the folder lists nothing.
                if (hasMedia && !needCloseSocket) {
                    items.addAll(MainActivity.playlist);
                } else if (file.getParentFile().listFiles() != null &&
                        file.getParentFile().listFiles().length > 0) {
                    for (File f : file.getParentFile().listFiles()) {
                        if (MimeTypes
                                .getMimeType(f.getAbsolutePath()).contains("audio")) {
                            items.add(f);
                        }
                    }
                } else {
                    items.add(file);
                }
            }
        }

        /**
         * Linear search by File.equals; a null or absent file returns 0, so playback falls back to
         * the first track.
         */
        public int indexOf(File file) {
            if (file == null)
                return 0;
            for (int i = 0; i < items.size(); i++) {
                if (file.equals(items.get(i))) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.play_item, parent, false);
                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.playicon);
                holder.title = view.findViewById(R.id.playname);
                view.setTag(holder);
                holder.playingIcon = view.findViewById(R.id.playing_icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The marker shows only on currentIndex's row; code that changes currentIndex calls
            // notifyDataSetChanged to redraw it.
            if (currentIndex == pos) {
                holder.playingIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playingIcon.setVisibility(View.GONE);
            }
            // Non-audio entries keep resource 0, which leaves the icon without an image.
            int resource = 0;
            File file = items.get(pos);
            String mime = MimeTypes
                    .getMimeType(file.getName().toLowerCase());
            if (mime.contains("audio")) {
                resource = R.drawable.audio_x_generic;
            }
            holder.title.setText(file.getName());
            holder.icon.setImageResource(resource);
            holder.playingIcon.setId(R.id.playing_icon);
            return view;
        }

        class ViewHolder {
            TextView title;
            ImageView icon;
            ImageView playingIcon;
        }

    }

    /**
     * Releases the Wi-Fi lock, posts event type 2, and only when needCloseSocket is set posts 5,
     * closes both streams and the socket, and posts 0. The catch-all covers a null lock or one
     * that is no longer held.
     */
    @Override
    public void finish() {
        try {
            wifiLock.release();
        } catch (Exception e) {
        }
        EventBus.getDefault().post(new EventMessage(2));
        super.finish();
        if (needCloseSocket) {
            EventBus.getDefault().post(new EventMessage(5));
            if (app.getControlSocket() != null) {
                try {
                    app.getControlSocket().getInputStream().close();
                    app.getControlSocket().getOutputStream().close();
                    app.getControlSocket().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            EventBus.getDefault().post(new EventMessage(0));
        }
    }

    /**
     * Closes the screen on bus events of type 1 or 10; with no thread mode given, this runs on the
     * posting thread.
     */
    @Subscribe
    public void eventRecv(EventMessage message) {
        if (message.getType() == 1
                || message.getType() == 10) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pause:
                sendMediaControl("pause");
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            case R.id.play:
                sendMediaControl("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.rew:
                // Steps of 5000 ms from the last polled position; seekTo clamps below 0.
                seekTo(position - 5000);
                break;
            case R.id.ffwd:
                seekTo(position + 5000);
                break;
            case R.id.prev:
                // beEnd is false, so even in repeat-one mode these buttons change track.
                playPrev(false);
                break;
            case R.id.next:
                playNext(false);
                break;
            // All three mode buttons advance the same cycle rather than choosing a mode directly.
            case R.id.music_loop_one:
                switchPlayMode();
                break;
            case R.id.music_loop:
                switchPlayMode();
                break;
            case R.id.music_random:
                switchPlayMode();
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stopped here so the poller doesn't keep posting to a destroyed screen.
        stopUpdateThread();
        // Still held when the screen is destroyed without finish, as on a recreate.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        int viewHeight = listView.getHeight();
        int itemHeight = view.getHeight();
        // Centres the tapped row: with a list 800 px tall and a row 100 px tall, the row's top
        // goes to 350.
        listView.setSelectionFromTop(pos, viewHeight / 2 - itemHeight / 2);
        playIndex(pos);
    }

    /**
     * Only an in-range index opens a file and swaps the buttons; currentIndex is set and the
     * poller restarted in both cases.
     */
    public void playIndex(int i) {
        currentIndex = i;
        if (i < playlistAdapter.getCount()) {
            openFile((File) playlistAdapter.getItem(i));
            playlistAdapter.notifyDataSetChanged();
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            Log.e("belnenex", "the song index is not right");
        }
        startUpdateThread();
    }

    /**
     * Volume keys are forwarded to the receiver and consumed, so the phone's own volume doesn't
     * change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void sendKeyEvent(int keyCode) {
        // Example: the volume-up key sends KEYEVENT, its key code 24, then a blank line.
        sendCommand("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The poller runs from resume; onPause leaves it running, and it is stopped in onDestroy
        // and by end-of-track handling.
        startUpdateThread();
    }

}
