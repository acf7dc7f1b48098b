/*
 * Turns the phone into an air mouse for a remote host. Gyroscope rates become cursor data sent
 * through RemoteController, and accelerometer readings are used instead until a gyroscope event
 * arrives; touches on the pad send press and release. onCreate wires the views, fetches the host's
 * screen size on a background thread and starts a local socket server that can open the keyboard
 * screen. An ACTION_MAIN launch first picks a device through FindDeviceActivity and connects in
 * onActivityResult. onResume and onPause register and release the sensors, and finish disables the
 * host mouse before leaving. onSensorChanged and onTouch share the cursor position, touchState and
 * lastSendTime.
 */
package com.belnenex.clientv2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import base.bus.event.EventMessage;
import lib.core.net.PacketReader;
import lib.core.net.SocketConnection;
import lib.core.net.SocketServer;

import com.belnenex.clientv2.tvremote.KeyboardActivity;
import com.belnenex.clientv2.tvremote.NewRemoteMainActivity;
import com.belnenex.clientv2.tvremote.RemoteController;
import com.belnenex.util.DialogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AirMouseActivity extends Activity implements SensorEventListener, View.OnTouchListener {
    private ContextApp contextApp = null;
    private Sensor gyroscope;
    private Sensor accelerometer;
    /**
     * -1 marks "no accelerometer reading yet": the first event only stores its X and Y here, and
     * later events compare against them. A real reading of exactly -1 looks the same as the
     * marker.
     */
    private float lastAccelX = -1;
    private float lastAccelY = -1;
    /**
     * Ring-buffer index into arrayX, arrayY and arrayZ, kept in 0..9. It is advanced before each
     * write, so the first sample lands in slot 1.
     */
    private int sampleIndex = 0;
    /**
     * The last ten accelerometer samples per axis, negated. They start as zeros, so the first
     * averages are pulled toward 0 until the buffer has filled.
     */
    private float[] arrayX = new float[10];
    private float[] arrayY = new float[10];
    private float[] arrayZ = new float[10];
    /**
     * Holds seek-bar progress divided by 100. onSensorChanged uses 1 - sensitivity as the movement
     * divisor, the send interval and the change threshold, so a higher value gives a faster cursor
     * and more frequent packets.
     */
    private float sensitivity = 0.85f;

    private ImageView touchPadView = null;
    private ImageButton backButton = null;
    private ImageButton homeButton = null;
    private ImageButton keyboardButton = null;
    private ImageButton calibrateButton = null;
    private SeekBar factorSeekBar = null;
    private TextView tipText = null;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    private SocketServer keyboardListener = null;

    /**
     * Stays false until the first gyroscope event. Once it is true, accelerometer events are
     * ignored and the touch pad sends gyroscope-style packets.
     */
    boolean gyroscopeAvailable = false;
    /**
     * -1 when no drag is in progress, and MotionEvent.ACTION_MOVE for any pad action other than
     * down or up. Each sensor packet carries the current value.
     */
    private volatile int touchState = -1;

    /**
     * Time of the last packet sent by either sensor branch, in milliseconds. It is -1 before the
     * first send, so the first time check always passes.
     */
    private long lastSendTime = -1;
    RemoteController remoteClient = null;

    // screen x content
    private float screenWidth = 1280;
    // screen y content
    private float screenHeight = 720;

    /**
     * Last gyroscope deltas. An event with the same deltas does not move the cursor, although the
     * position may still be resent.
     */
    private float lastDeltaX = 0;
    private float lastDeltaY = 0;

    /**
     * Cursor position in host pixels, kept within 0..screenWidth and 0..screenHeight by the
     * gyroscope branch. The accelerometer branch shadows these names with locals and never changes
     * these fields.
     */
    private float x = 0;
    private float y = 0;

    /**
     * Created during construction on the main thread. Posts from the keyboard server and the event
     * bus therefore run their UI work there.
     */
    private Handler handler = new Handler();

    /**
     * Centers the cursor. With the default 1280x720 this gives (640, 360); once the host reports
     * its size, the screen-size thread calls this again.
     */
    private void calibrate() {
        x = screenWidth / 2;
        y = screenHeight / 2;
    }

    /**
     * Only looks up the default sensors, and either one may be null; onResume skips null ones.
     * Resetting gyroscopeAvailable lets the accelerometer path run until a gyroscope event
     * arrives.
     */
    private void setupSensors() {
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscopeAvailable = false;
    }

    // Trimmed mean: drops the two smallest and the two largest samples
    private float averageArray(float[] array) {
        // Sorting a copy keeps the ring buffer in insertion order. With ten samples the loop sums
        // sorted indices 2..7 and divides by 6. For example, {0,0,1,1,1,1,1,1,9,9} gives 6 / 6 =
        // 1.
        array = array.clone();
        Arrays.sort(array);
        float count = 0;

        for (int i = 2; i < array.length - 2; i++) {
            count += array[i];
        }

        return count / (array.length - 4);
    }

    /**
     * Stored in this activity's own preferences. The default of 0.85 applies until the seek bar
     * has been moved once.
     */
    private float loadSensitivity() {
        return getPreferences(MODE_PRIVATE).getFloat("DELTA_ACCELEROMETER", 0.85f);
    }

    private void saveSensitivity(float value) {
        getPreferences(MODE_PRIVATE).edit().putFloat("DELTA_ACCELEROMETER", value).apply();
    }

    /**
     * A 100 ms buzz. On API 26+ with amplitude control it uses amplitude 20 of 255; otherwise it
     * uses the device's default strength.
     */
    private void vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl()) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, 20));
        } else {
            vibrator.vibrate(100);
        }
    }

    /**
     * Message type 1 or 11 closes the screen at once, and type 12 shows a dialog that closes it
     * when dismissed. The dialog is built through handler because EventBus may deliver the event
     * on the thread that posted it.
     */
    @Subscribe
    public void eventRecv(final EventMessage message) {
        if (message.getType() == 1) {
            finish();
        } else if (message.getType() == 11) {
            finish();
        } else if (message.getType() == 12) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = DialogUtil.createMessageDialog(AirMouseActivity.this, getString(R.string.host_function_disabled), null,
                            getResources().getColor(R.color.c_666666),
                            getResources().getColor(R.color.white), 0, false, true);
                    dialog.setOnDismissListener(d -> finish());
                    dialog.show();
                }
            });
        }
    }

    /**
     * Tells the host to disable the mouse, stops the keyboard server, blocks the calling thread
     * for 100 ms and then sends the disable again. An ACTION_MAIN launch opened its own
     * connection, so in that case it waits another 500 ms and clears the shared control
     * connection, which also stops HeartBeatServer.
     */
    @Override
    public void finish() {
        remoteClient.sendMouseEnable(0);
        if (keyboardListener != null) {
            keyboardListener.stop();
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        remoteClient.sendMouseEnable(0);

        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            contextApp.setControlConnection(null, null, 0);
            contextApp.setDataFile(null);
        }
        super.finish();
    }

    /**
     * Listens on local port 12305. For each client it reads one int in the connection callback and
     * posts the reaction to the main thread. Code 1536 opens KeyboardActivity through
     * openActivity, and any other code posts EventMessage(4) on the bus.
     */
    void startKeyboardListener() {
        keyboardListener = new SocketServer(12305, "keyBoardListenerSocket");
        keyboardListener.setConnectionListener(new SocketServer.ConnectionListener() {
            @Override
            public void onConnected(final SocketConnection client) {
                final int code = new PacketReader(client).readInt();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 1536) {
                            openActivity(KeyboardActivity.class);
                        } else {
                            EventBus.getDefault().post(new EventMessage(4));
                        }
                    }
                });
            }
        });
        keyboardListener.start();
    }

    /**
     * Matches digits only. An empty string also matches, because of the * quantifier.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Request 20 is the FindDeviceActivity pick started in onCreate. On success it closes the
     * current control socket's streams and the socket, each in its own try so that one failure
     * does not skip the rest. It then connects to the chosen ip and port, using port 2012 when
     * that extra is absent. Cancelling the pick closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20 && resultCode == RESULT_OK) {
            int port = data.getIntExtra("devicePort", 2012);
            String ip = data.getStringExtra("deviceIp");
            Socket sock = contextApp.getControlSocket();
            if (sock != null) {
                try {
                    sock.getOutputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sock.getInputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sock.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The connect waits at most 3 s, and reads on the new socket time out after 6.5 s. On
            // success a new RemoteController replaces the one from onCreate. A failed connect is
            // only logged, and the earlier controller stays in place.
            if (!TextUtils.isEmpty(ip)) {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
                    socket.setSoTimeout(6500);
                    contextApp.setControlConnection(socket, ip, port);
                    remoteClient = new RemoteController(contextApp);
                    remoteClient.switchMode(0);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException ignored) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickClose(View v) {
        finish();
    }

    /**
     * The screen-size request needs a control connection already stored in ContextApp. Without one
     * the thread returns, and the final calibrate() keeps the cursor centered on the 1280x720
     * defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Allows network calls on the main thread, where the connect in onActivityResult and the
        // controller's commands run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.airmouse);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.setAttributes(params);

        // This registration is undone in onDestroy. eventRecv receives bus messages between the
        // two calls.
        EventBus.getDefault().register(this);

        contextApp = (ContextApp) getApplication();
        remoteClient = new RemoteController(contextApp);

        // Only a launch with ACTION_MAIN picks a device here. Other launches reuse the connection
        // already stored in ContextApp.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
            intent.setClass(AirMouseActivity.this, FindDeviceActivity.class);
            startActivityForResult(intent, 20);
        }

        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
        setupSensors();

        touchPadView = (ImageView) findViewById(R.id.full_touchPad_mouse);
        touchPadView.setOnTouchListener(this);

        calibrateButton = (ImageButton) findViewById(R.id.calibrate);
        calibrateButton.setOnTouchListener(this);

        homeButton = (ImageButton) findViewById(R.id.home);
        homeButton.setOnTouchListener(this);

        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnTouchListener(this);

        keyboardButton = (ImageButton) findViewById(R.id.keyboard);
        keyboardButton.setOnTouchListener(this);

        tipText = (TextView) findViewById(R.id.tiptext);
        // The progress is restored before the listener is attached, so loading the saved value
        // does not write it back. For example, 0.85 becomes progress 85.
        sensitivity = loadSensitivity();
        tipText.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), sensitivity));

        factorSeekBar = (SeekBar) findViewById(R.id.seekfactor);
        factorSeekBar.setProgress((int) (sensitivity * 100));
        factorSeekBar.setThumb(null);
        factorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 85 gives 0.85. The value is saved on every change, including each step
                // of a drag.
                sensitivity = progress * 1.0f / 100;
                tipText.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), sensitivity));
                saveSensitivity(sensitivity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Starts at the volume level held by NewRemoteMainActivity. A new volume is sent only when
        // the user lets go, not on each step.
        SeekBar volSeekBar = (SeekBar) findViewById(R.id.vol_progresss);
        volSeekBar.setThumb(null);
        volSeekBar.setProgress(NewRemoteMainActivity.volumeLevel);
        volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int volume = seekBar.getProgress();
                remoteClient.setVolume(volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });


        // Ask the host for its screen size
        new Thread() {
            // Runs off the main thread because it blocks on the socket. It sends a GETFBINFO
            // request and takes one read of up to 64 bytes. If the first CRLF-separated field is
            // digits, the first two fields become width and height and the cursor is recentered; a
            // reply of "1920\r\n1080\r\n" moves it to (960, 540). Parse failures, such as an empty
            // first field or a missing second one, are caught and logged.
            @Override
            public void run() {
                try {
                    Socket controlSocket = contextApp.getControlSocket();
                    if (controlSocket == null) {
                        return;
                    }
                    OutputStream controlOutput = controlSocket.getOutputStream();

                    controlOutput.write("GETFBINFO\r\n1\r\n\r\n".getBytes());
                    controlOutput.flush();
                    byte[] receiveBuf = new byte[64];
                    if (controlSocket.getInputStream().read(receiveBuf) <= 0) {
                        return;
                    }

                    String info = new String(receiveBuf);
                    String[] parts = info.split("\r\n");
                    if (isNumeric(parts[0])) {
                        screenWidth = Integer.parseInt(parts[0]);
                        screenHeight = Integer.parseInt(parts[1]);
                        calibrate();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // The server keeps listening until finish or onDestroy stops it.
        startKeyboardListener();
        super.onCreate(savedInstanceState);
        calibrate();
    }

    /**
     * Undoes the event-bus registration. It stops the keyboard server again even if finish has
     * already stopped it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (keyboardListener != null) {
            keyboardListener.stop();
        }
    }

    /**
     * Sensors stop and the host mouse is disabled whenever the screen leaves the foreground;
     * onResume registers the sensors again.
     */
    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        remoteClient.sendMouseEnable(0);
        super.onPause();
    }

    /**
     * Both sensors deliver at the fastest rate, and switchMode(0) is sent again on every resume.
     */
    @Override
    protected void onResume() {
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        }
        remoteClient.switchMode(0);

        super.onResume();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The one value serves three roles: divisor of the gyroscope movement, minimum send
        // interval in milliseconds (delta * 100) and accelerometer change threshold. Sensitivity
        // 0.85 gives 0.15.
        float delta = 1 - sensitivity;

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Rotation rates around Z and X are scaled by 30, truncated toward zero and negated.
            // With sensitivity 0.85 the divisor below is 15, so a Z rate of 0.5 gives deltaX -15
            // and moves x by -1.
            float deltaX = -(int) (event.values[2] * 30);
            float deltaY = -(int) (event.values[0] * 30);

            gyroscopeAvailable = true;

            if (deltaX != lastDeltaX || deltaY != lastDeltaY) {
                lastDeltaX = deltaX;
                lastDeltaY = deltaY;

                // A sensitivity of 1 or more would make the divisor zero or negative, so delta is
                // raised to 0.01 (divisor 1). This happens only when the deltas change, so the
                // send interval below can still be 0 ms.
                if (delta <= 0) {
                    delta = 0.01f;
                }

                x += (deltaX / (delta * 100));
                y += (deltaY / (delta * 100));

                // The cursor stops at the edges of the host screen instead of going past them.
                if (x > screenWidth) {
                    x = screenWidth;
                } else if (x < 0) {
                    x = 0;
                }

                if (y > screenHeight) {
                    y = screenHeight;
                } else if (y < 0) {
                    y = 0;
                }
            }

            // Sends at most once per delta * 100 ms, which is 15 ms at sensitivity 0.85. The
            // position is resent even when it did not change.
            if (System.currentTimeMillis() - lastSendTime > (delta * 100)) {
                lastSendTime = System.currentTimeMillis();
                remoteClient.sendGyroscope(x, y, touchState);
            }
        } else {
            // Once any gyroscope event has arrived, accelerometer data is ignored.
            if (gyroscopeAvailable) {
                return;
            }

            // Wraps after slot 9, so the buffers always hold the ten most recent samples.
            if (sampleIndex == 9) {
                sampleIndex = 0;
            } else {
                sampleIndex++;
            }

            arrayX[sampleIndex] = -event.values[0];
            arrayY[sampleIndex] = -event.values[1];
            arrayZ[sampleIndex] = -event.values[2];


            float x = -event.values[0];
            float y = -event.values[1];

            // A packet is sent only when X or Y moves more than delta from its last accepted
            // value. Only the axis that passed has its reference updated.
            if (lastAccelX != -1 && lastAccelY != -1) {
                boolean valid = false;

                if (Math.abs(x - lastAccelX) > delta) {
                    lastAccelX = x;
                    valid = true;
                }

                if (Math.abs(y - lastAccelY) > delta) {
                    lastAccelY = y;
                    valid = true;
                }

                if (valid) {
                    long currentTime = System.currentTimeMillis();
                    float timeInterval = currentTime - lastSendTime;

                    // Allows at most one send per millisecond. The packet carries the trimmed
                    // means of the last ten samples, not the raw reading.
                    if (timeInterval > 0) {
                        lastSendTime = currentTime;
                        if (remoteClient != null) {
                            remoteClient.sendAirMouse(averageArray(arrayX), averageArray(arrayY), touchState);
                        }
                    }
                }
            } else {
                lastAccelX = x;
                lastAccelY = y;
            }
        }
    }

    /**
     * Buttons act on ACTION_UP only and return false, so the button's own touch handling still
     * runs. On the pad, press and release are sent at once, with the cursor position when a
     * gyroscope is in use and with the accelerometer averages otherwise. Moves only update
     * touchState, which the next sensor packet carries.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch ((v.getId())) {
            default:
                return false;
            case R.id.back:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    remoteClient.sendKey(KeyEvent.KEYCODE_BACK);
                    vibrate();
                }
                break;
            case R.id.home:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    remoteClient.sendKey(KeyEvent.KEYCODE_HOME);
                    vibrate();
                }
                break;
            case R.id.keyboard:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent it = new Intent(this, KeyboardActivity.class);
                    startActivity(it);
                }
                break;
            case R.id.calibrate:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    calibrate();
                    vibrate();
                }
                break;
            case R.id.full_touchPad_mouse:
                if (gyroscopeAvailable) {
                    touchState = event.getAction();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        remoteClient.sendGyroscope(this.x, this.y, MotionEvent.ACTION_UP);
                        touchState = -1;
                        vibrate();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        remoteClient.sendGyroscope(this.x, this.y, MotionEvent.ACTION_DOWN);
                        touchState = -1;
                    } else {
                        touchState = MotionEvent.ACTION_MOVE;
                    }
                    return true;
                }

                // Without a gyroscope, release clears touchState, but a press leaves it as it is.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    remoteClient.sendAirMouse(averageArray(arrayX), averageArray(arrayY), MotionEvent.ACTION_UP);
                    touchState = -1;
                    vibrate();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    remoteClient.sendAirMouse(averageArray(arrayX), averageArray(arrayY), MotionEvent.ACTION_DOWN);
                } else {
                    touchState = MotionEvent.ACTION_MOVE;
                }
                return true;
        }
        return false;
    }

    /**
     * With CLEAR_TOP, activities above an existing instance of the target in the task are closed
     * rather than another instance being stacked on top.
     */
    protected void openActivity(Class<?> cls) {
        Intent it = new Intent(this, cls);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }
}
