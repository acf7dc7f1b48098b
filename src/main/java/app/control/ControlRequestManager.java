/*
 * Asks a control server on port 53000 for permission to connect. It then watches that server for
 * control requests from others and lets the user allow or deny each one. connect runs
 * mRequestThread for a single exchange, and mHandler turns the outcome into a toast, or on allow
 * into onProceed and the start of mListenThread. mListenThread keeps its own socket open and hands
 * each message to the UI thread, where the answer from the permission dialog is written back on
 * that socket. One instance is kept statically, and stopWatch sets mListenStop, which the watch
 * loop and posted dialog tasks check.
 */
package app.control;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ControlRequestManager {

    /**
     * Sent as the second line of every message to the server; falls back to a fixed label when
     * Build.MODEL is empty.
     */
    public static final String deviceName = TextUtils.isEmpty(Build.MODEL) ? "Android Phone" : Build.MODEL;

    /**
     * Most recently constructed manager; getInstance returns it, and the constructor stops the
     * watch of the one it replaces.
     */
    private static ControlRequestManager mInstance;

    private Context mContext;
    private String mServerAddress;
    private ProgressDialog mDialog;
    private AlertDialog mPermissionDialog;
    private ConnectListener mConnectListener;
    private ControlAllowedListener mAllowedListener;
    /**
     * Written by stopWatch on the caller's thread and read by the watch thread and by tasks posted
     * to mHandler, hence volatile.
     */
    private volatile boolean mListenStop = false;

    private static final int CONTROL_PORT = 53000;
    /**
     * Milliseconds the request and cancel sockets wait on a read; a request with no reply within
     * 12 s ends as RESULT_TIMEOUT through SocketTimeoutException.
     */
    private static final int READ_TIMEOUT = 12000;

    /**
     * mHandler message codes: GUARD_REQUEST opens the progress dialog, GUARD_ADDING carries an
     * outcome code in obj.
     */
    private static final int GUARD_REQUEST = 1;
    private static final int GUARD_ADDING = 2;

    /**
     * Outcome codes carried by GUARD_ADDING. RESULT_CANCEL has no case in mHandler, so it only
     * closes the progress dialog.
     */
    private static final int RESULT_ALLOW = 1;
    private static final int RESULT_DENY = 2;
    private static final int RESULT_TIMEOUT = 3;
    private static final int RESULT_CANCEL = 4;
    private static final int RESULT_ERROR = 5;

    /**
     * Runs on the main looper, so every dialog and toast is created on the UI thread whichever
     * thread sent the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GUARD_REQUEST:
                    showProgress(R.string.control_title, R.string.control_message);
                    break;
                case GUARD_ADDING:
                    int state = (Integer) msg.obj;
                    // The progress dialog closes for every outcome, before the outcome itself is
                    // handled.
                    dismissProgress();
                    switch (state) {
                        case RESULT_ALLOW:
                            // Every caller goes on with its action in onProceed, here as on an
                            // unsupported device.
                            if (mConnectListener != null) {
                                mConnectListener.onProceed();
                            }
                            mListenThread.start();//本地启动监听服务
                            break;
                        case RESULT_DENY:
                            Toast.makeText(mContext, R.string.control_result_deny, Toast.LENGTH_SHORT).show();
                            break;
                        case RESULT_TIMEOUT:
                            Toast.makeText(mContext, R.string.control_result_timeout, Toast.LENGTH_SHORT).show();
                            break;
                        case RESULT_ERROR:
                            Toast.makeText(mContext, R.string.control_result_error, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Performs the single request-reply exchange with the server and posts the outcome to mHandler
     * as GUARD_ADDING.
     */
    private Thread mRequestThread = new Thread("[RequestThread]") {
        @Override
        public void run() {
            Log.v("belnenex", "mRequestThread ==========> start");
            Message msg = mHandler.obtainMessage(GUARD_ADDING);
            Socket socket = null;
            try {
                // A failed connect sets RESULT_ERROR and skips the exchange, because socket stays
                // null.
                socket = new Socket(mServerAddress, CONTROL_PORT);
                socket.setSoTimeout(READ_TIMEOUT);

            } catch (Exception e) {
                Log.w("belnenex", "mRequestThread - initError");
                msg.obj = ControlRequestManager.RESULT_ERROR;
            }

            if (socket != null) {
                try {
                    // Three CRLF-ended lines; with deviceName Foo the request is
                    // Connected\r\nFoo\r\n1\r\n.
                    String request = String.format("Connected\r\n%1$s\r\n%2$d\r\n", deviceName, Integer.valueOf(1));
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    writer.write(request);
                    writer.flush();
                } catch (IOException e) {
                    Log.d("belnenex", "mRequestThread - writeError");
                    msg.obj = ControlRequestManager.RESULT_ERROR;
                }
                try {
                    Log.d("belnenex", "mRequestThread - readBegin");
                    BufferedInputStream reader = new BufferedInputStream(socket.getInputStream());
                    byte[] data = new byte[1024];
                    // One read of up to 1024 bytes is taken as the whole reply; a result of -1 or
                    // 0 leaves result empty, which matches no keyword.
                    final int length = reader.read(data, 0, data.length);
                    String result = "";
                    if (length > 0) {
                        result = new String(data, 0, length);
                    }
                    Log.d("belnenex", "mRequestThread - readEnd");
                    // Keywords are matched anywhere in the reply, in this order, so
                    // allowed\r\nFoo\r\n gives RESULT_ALLOW. A reply containing none of them
                    // leaves obj as it was.
                    if (result.contains("allowed")) {
                        msg.obj = RESULT_ALLOW;
                    } else if (result.contains("Denyed")) {
                        msg.obj = RESULT_DENY;
                    } else if (result.contains("timeout")) {
                        msg.obj = RESULT_TIMEOUT;
                    }
                } catch (IOException e) {
                    Log.w("belnenex", "mRequestThread - readError");
                    // Only a read timeout sets an outcome here. Other read errors keep whatever
                    // obj already held: RESULT_ERROR after a failed write, null otherwise.
                    if (e instanceof SocketTimeoutException) {
                        msg.obj = RESULT_TIMEOUT;
                    }
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            // With obj still null no message is sent, so mHandler receives no outcome for this
            // request.
            if (msg.obj != null) {
                mHandler.sendMessage(msg);
            }

            Log.v("belnenex", "mRequestThread ==========> stop");
        }
    };

    /**
     * Opens its own connection and keeps reading server messages until mListenStop is set or the
     * link ends.
     */
    private Thread mListenThread = new Thread("[WatchThread]") {
        @Override
        public void run() {

            Socket socket = null;
            try {
                // A second connection, separate from the request one; this thread starts only
                // after the server has allowed the request.
                socket = new Socket(mServerAddress, CONTROL_PORT);
                // no read timeout: block until the server sends something
                socket.setSoTimeout(0);
            } catch (Exception e) {
                Log.w("belnenex", "mWatchThread - initError");
            }
            //监听
            while (!mListenStop && socket != null) {
                // mListenStop is checked only between reads, so a stop takes effect once the
                // current read returns.
                try {
                    Log.d("belnenex", "mWatchThread - readBegin");
                    BufferedInputStream reader = new BufferedInputStream(socket.getInputStream());
                    byte[] data = new byte[1024];
                    // Each read is handled as one whole message of at most 1024 bytes.
                    final int len = reader.read(data, 0, data.length);
                    // The server closed the watch link: nothing more can come on it.
                    if (len < 0) {
                        break;
                    }
                    String result = "";
                    if (len > 0) {
                        result = new String(data, 0, len);
                    }
                    // Order matters: any text containing cancelAllowed also contains cancel, so
                    // cancelAllowed must be tested before cancel.
                    if (result.contains("askPermission")) {
                        // The name is the second CRLF line: askPermission\r\nFoo\r\n yields Foo,
                        // and a message with no second line yields Others.
                        String[] strs = result.split("\r\n");
                        String name = "Others";
                        if (strs != null && strs.length >= 2) {
                            name = strs[1];
                        }
                        // The same socket is passed on so the user's answer goes back over this
                        // watch connection.
                        handlePermissionRequest(name, socket);
                    } else if (result.contains("cancelAllowed")) {
                        // Closes any open request dialog and still reports onAllowed, posted to
                        // the UI thread.
                        dismissPermissionDialog();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAllowedListener != null) {
                                    mAllowedListener.onAllowed();
                                }
                            }
                        });
                    } else if (result.contains("cancel")) {
                        dismissPermissionDialog();
                    }
                } catch (IOException e) {
                    // A read error leaves the link unusable, so the watch ends.
                    Log.w("belnenex", "mWatchThread - readError");
                    break;
                }
            }

            //关闭连接
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.v("belnenex", "mWatchThread ==========> stop");
        }
    };

    /**
     * Replaces the shared instance after stopping the previous manager's watch. Only the
     * application context is kept, so dialogs built on it need the overlay window types set in
     * showProgress and showPermissionDialog.
     */
    public ControlRequestManager(Context context) {
        if (mInstance != null) {
            mInstance.stopWatch();
        }
        mInstance = this;
        mContext = context.getApplicationContext();
    }

    /**
     * Does nothing when no dialog is showing; clearing the field makes showProgress build a new
     * dialog next time.
     */
    private void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * Runs on a background thread started by the Cancel button: it interrupts the request thread,
     * tells the server over a fresh connection, then posts RESULT_CANCEL.
     */
    private void cancelRequest() {
        // On an unsupported device no request was sent, since connect calls onProceed directly
        // there.
        if (!ContextApp.isSupportedDevice()) {
            return;
        }
        mRequestThread.interrupt();

        Socket socket = null;
        try {
            socket = new Socket(mServerAddress, CONTROL_PORT);
            socket.setSoTimeout(READ_TIMEOUT);

        } catch (Exception e) {
            Log.w("belnenex", "cancelRequest - initError");
        }

        if (socket != null) {
            try {
                // Same three-line form as the request, with disConnected as the first line.
                String request = String.format("disConnected\r\n%1$s\r\n%2$d\r\n", deviceName, Integer.valueOf(1));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                writer.write(request);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Posted even when the connection or write failed, so the progress dialog closes either
        // way.
        Message msg = mHandler.obtainMessage(GUARD_ADDING);
        msg.obj = RESULT_CANCEL;
        mHandler.sendMessage(msg);
    }

    private void dismissPermissionDialog() {
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.cancel();
            mPermissionDialog = null;
        }
    }

    /**
     * Returns null until the first manager is constructed.
     */
    public static ControlRequestManager getInstance() {
        return mInstance;
    }

    /**
     * Called on the watch thread; the dialog work is posted to mHandler so it runs on the UI
     * thread.
     */
    private void handlePermissionRequest(final String name, final Socket socket) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                //后面的回调，不再监听
                if (mListenStop) {
                    return;
                }
                showPermissionDialog(name, new PermissionResultListener() {
                    @Override
                    public void onResult(final boolean isAllow) {
                        // The answer is written on its own thread: the UI thread may not use the
                        // network.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                                    String str = isAllow
                                            ? "allowed\r\n%1$s\r\n%2$s\r\n"
                                            : "Denyed\r\n%1$s\r\n%2$s\r\n";
                                    String ans = String.format(str, deviceName, Integer.valueOf(1));
                                    writer.write(ans);
                                    writer.flush();
                                } catch (IOException e) {
                                    Log.w("belnenex", "mWatchThread - writeError");
                                }
                            }
                        }).start();
                        // Runs on the UI thread right after the write thread starts, without
                        // waiting for the write; a deny calls no listener.
                        if (isAllow && mAllowedListener != null) {
                            mAllowedListener.onAllowed();
                        }
                    }
                });
            }
        });
    }

    @SuppressLint("NewApi")
    private void showProgress(int titleId, int messageId) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setTitle(titleId);
            mDialog.setMessage(mContext.getString(messageId));
        } else {
            mDialog = new ProgressDialog(mContext, R.style.CustomDialog);
            mDialog.setTitle(titleId);
            mDialog.setMessage(mContext.getString(messageId));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancelRequest connects to the server, which the UI thread may not do.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cancelRequest();
                        }
                    }).start();
                }
            });
            // Without overlay permission on Android 6.0 and later the dialog stays in mDialog but
            // is never shown, and since isShowing is false the next call builds a fresh one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
                return;
            }
            // A dialog on an application context needs an overlay window type:
            // TYPE_APPLICATION_OVERLAY from Android 8.0, TYPE_SYSTEM_ALERT before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            mDialog.show();
        }
    }

    /**
     * While a permission dialog is showing a new request is dropped and its listener is never
     * called, so no answer is sent for it.
     */
    private void showPermissionDialog(String name, final PermissionResultListener listener) {
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.CustomDialog);
        builder.setTitle(R.string.control_request_title);
        builder.setMessage(mContext.getString(R.string.control_request_message, name));
        builder.setPositiveButton(R.string.control_request_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });
        builder.setNegativeButton(R.string.control_request_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        });
        mPermissionDialog = builder.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mPermissionDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            mPermissionDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        mPermissionDialog.setCanceledOnTouchOutside(false);
        mPermissionDialog.show();
    }

    public void setAllowedListener(ControlAllowedListener listener) {
        mAllowedListener = listener;
    }

    /**
     * On a supported device GUARD_REQUEST is queued before the thread starts, so the progress
     * dialog opens before any outcome from that thread arrives. Otherwise onProceed runs at once
     * on the caller's thread.
     */
    public void connect(String addr, ConnectListener listener) {
        mServerAddress = addr;
        mConnectListener = listener;
        if (ContextApp.isSupportedDevice()) {
            mHandler.sendEmptyMessage(GUARD_REQUEST);
            mRequestThread.start();
        } else if (mConnectListener != null) {
            mConnectListener.onProceed();
        }
    }

    /**
     * Clears the listener and closes the dialog before setting the flag; permission tasks posted
     * earlier then see mListenStop and return without a dialog.
     */
    public void stopWatch() {
        Log.d("belnenex", "stopWatch");
        mAllowedListener = null;
        dismissPermissionDialog();
        mListenStop = true;
        mListenThread.interrupt();
    }

    /**
     * Receives the user's choice from the permission dialog: true for allow, false for deny.
     */
    public interface PermissionResultListener {
        void onResult(boolean isAllow);
    }

    /**
     * Told when the user allows a request, or when the server sends cancelAllowed.
     */
    public interface ControlAllowedListener {
        void onAllowed();
    }

    /**
     * Called when the caller may go on: after the server allows the request, or at once on an
     * unsupported device.
     */
    public interface ConnectListener {
        void onProceed();
    }
}
