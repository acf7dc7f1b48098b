/*
 * Runs the password exchange with a host over a socket supplied by `setSocket`. Entering text
 * starts a background check thread that sends a `CHECKPASSWORD` command. Results reach the UI
 * through numbered handler messages that show or hide the password dialog and the progress dialog.
 * On success the controller greets the host, starts `HeartBeatServer` and notifies the listener;
 * on failure it reopens the prompt. Each command is a name line, an argument line and a blank
 * line.
 */
package com.belnenex.clientv2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.util.DeviceUtil;
import com.belnenex.util.DialogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

@SuppressLint("NewApi")
public class PasswordDialogController {

    private MainActivity activity;
    private Dialog passwordDialog;
    private Thread checkThread;
    private EditText passwordInput;
    private Socket socket;
    private ProgressDialog progressDialog;
    private OnPasswordSuccessListener successListener;

    public PasswordDialogController(MainActivity activity) {
        this.activity = activity;
        setupDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.str_password_checking));
    }
    /**
     * Message codes: 1 success, 2 failure, 3 show progress, 4 hide progress, 5 show prompt, 6 hide
     * prompt. The check thread never touches views itself.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // The greeting is sent only after the password is accepted, and the heartbeat
                // service starts after it.
                case 1:
                    dismissDialog();
                    if (successListener != null) {
                        successListener.onSuccess();
                    }
                    sayHello();
                    activity.startService(new Intent(activity, HeartBeatServer.class));
                    DialogUtil.makeToast(
                            activity.getApplicationContext(),
                            activity.getString(R.string.str_password_success),
                            Toast.LENGTH_SHORT).show();
                    break;
                // Reopens the prompt so the user can try again; the toast is shown even when the
                // activity is finishing.
                case 2:
                    if (!activity.isFinishing()) {
                        showDialog();
                    }
                    DialogUtil.makeToast(
                            activity.getApplicationContext(),
                            activity.getString(R.string.str_password_failed),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    if (!progressDialog.isShowing() && activity != null && !activity.isFinishing()) {
                        progressDialog.show();
                    }
                    break;
                case 4:
                    if (progressDialog.isShowing() && activity != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 5:
                    showDialog();
                    break;
                case 6:
                    dismissDialog();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Sends 6 and 4 so the prompt and progress are hidden while a new check runs. Interrupting a
     * thread that is sleeping throws inside it, so it exits before sending any result.
     */
    private void cancelCheck() {
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }
        handler.sendEmptyMessage(6);
        handler.sendEmptyMessage(4); // dismiss progressBar
    }

    private void dismissDialog() {
        if (passwordDialog != null && passwordDialog.isShowing()) {
            if (activity != null && !activity.isFinishing()) {
                passwordDialog.dismiss();
            }
        }
    }

    private void checkPassword(final String password) {
        cancelCheck();
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.sendEmptyMessage(3); // show progressBar
                    String result = verifyPassword(password);
                    // Keeps the progress dialog up for at least one second. Since verifyPassword
                    // has already returned, a cancel during this sleep drops the result.
                    Thread.sleep(1000);
                    // An empty or failed reply counts as a wrong password, because "" does not
                    // contain "success".
                    if (null != result && result.contains("success")) {
                        Log.e("belnenex", "success");
                        handler.sendEmptyMessage(1);
                    } else {
                        Log.e("belnenex", "failed");
                        handler.sendEmptyMessage(2);
                    }
                    handler.sendEmptyMessage(4); // dismiss progressBar
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        checkThread.start();
    }

    /**
     * The Enter key (on key down only) and the connect button both start a check with the current
     * text. Cancelling the dialog goes back to the device finder.
     */
    private void setupDialog() {
        passwordDialog = new Dialog(activity, R.style.AlertDialogStyle);
        passwordDialog.setContentView(R.layout.view_alertdialog);
        passwordInput = passwordDialog.findViewById(R.id.txt_password);
        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    checkPassword(passwordInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        passwordDialog.findViewById(R.id.btn_connect).setOnClickListener(view -> {
            checkPassword(passwordInput.getText().toString());
        });
        passwordDialog.setOnCancelListener(dialog -> activity.openDeviceFinder());
    }

    private void showDialog() {
        if (passwordDialog != null && !passwordDialog.isShowing()) {
            if (activity != null && !activity.isFinishing()) {
                passwordDialog.show();
                // The dialog width is 85% of the screen width, for example 918 px on a 1080 px
                // screen, with height fitting the content.
                passwordDialog.getWindow().setLayout((int) (DeviceUtil.getScreenWidth(activity) * 0.85f),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                passwordInput.requestFocus();
            }
        }
    }

    /**
     * Removes all queued messages as well, so a result already posted by the thread never reaches
     * the UI.
     */
    public void stopChecking() {
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A non-null message is formatted into the title string; null keeps the previous title. The
     * heartbeat service is stopped while the prompt is shown.
     */
    public void showPasswordPrompt(String errorMsg) {
        if (errorMsg != null) {
            String msg = String.format(activity.getString(R.string.str_input_password), errorMsg);
            ((TextView) passwordDialog.findViewById(R.id.txt_title)).setText(msg);
        }
        activity.stopService(new Intent(activity, HeartBeatServer.class));
        handler.sendEmptyMessage(5);
    }

    /**
     * Blocks on socket I/O for up to two seconds, so it must be called off the main thread.
     */
    public boolean needsPassword() {
        drainInput();
        SharedPreferences preferences = activity.getApplicationContext()
                .getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE);
        boolean fromQr = preferences.getBoolean("come_from_qr", false);
        // The QR flag is one-shot: it is cleared on first read, and that connection skips the
        // password query.
        if (fromQr) {
            preferences.edit().putBoolean("come_from_qr", false).apply();
            return false;
        }

        boolean result = false;
        if (socket != null) {
            byte[] buffer = new byte[256];
            try {
                String message = "GETPASSWORDCONFIG\r\nbelnenex\r\n\r\n";
                OutputStream ouputStream = socket.getOutputStream();
                ouputStream.write(message.getBytes());
                ouputStream.flush();
                // A reply longer than 256 bytes is cut at the buffer size. The unused tail stays
                // as zero bytes, which does not affect the contains test.
                socket.setSoTimeout(2000);
                socket.getInputStream().read(buffer);
                String reply = new String(buffer);

                // Any reply containing "password" in any letter case means a password is required;
                // an exception or no socket returns false.
                if (reply.toLowerCase().contains("password")) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("belnenex", "checkpassword exception");
            } finally {
                try {
                    socket.setSoTimeout(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Discards whatever the host sent earlier, in one read of up to 1024 bytes, so the next reply
     * read is the answer to the next command. A timeout after 500 ms is swallowed.
     */
    void drainInput() {
        if (socket == null) {
            return;
        }

        byte[] buffer = new byte[1024];

        try {
            socket.setSoTimeout(500);
            socket.getInputStream().read(buffer);
        } catch (IOException e) {
        }
    }

    public void sayHello() {
        if (socket != null) {
            try {
                String clientName = Build.MODEL != null ? Build.MODEL : "BelneNexClient";
                // Falls back to a fixed client name when the device model is null.
                String message = "sayHello\r\n" + clientName + "\r\n\r\n";
                OutputStream ouputStream = socket.getOutputStream();
                ouputStream.write(message.getBytes());
                ouputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String verifyPassword(String password) {
        drainInput();
        String result = "";

        // Up to three attempts, stopping at the first read that returns. An exception, including
        // the one new String throws when read returns -1 at end of stream, moves on to the next
        // attempt.
        for (int i = 0; i < 3; ++i) {
            if (socket != null) {
                byte[] buffer = new byte[256];
                try {
                    String message = "CHECKPASSWORD\r\n" + password + "\r\n\r\n";
                    OutputStream ouputStream = socket.getOutputStream();
                    ouputStream.write(message.getBytes());
                    ouputStream.flush();
                    socket.setSoTimeout(500);
                    int len = socket.getInputStream().read(buffer);
                    result = new String(buffer, 0, len);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("belnenex", "auth exception");
                } finally {
                    try {
                        socket.setSoTimeout(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Stays "" when the socket is null or all three attempts fail.
        return result;
    }

    public void setSuccessListener(OnPasswordSuccessListener successListener) {
        this.successListener = successListener;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public interface OnPasswordSuccessListener {
        void onSuccess();
    }
}
