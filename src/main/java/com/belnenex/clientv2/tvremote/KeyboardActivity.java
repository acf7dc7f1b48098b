/*
 * Lets the user type on the remote host: the text in a FadingTextView and the keys Enter and
 * Delete are sent through a RemoteController. A TouchPadHandler drives the touch pad image with
 * the same controller. Each edit sends the field's earlier length and its full new text. The
 * interceptor's onText sends text with a length of 0 and mode 1. The activity closes on Back, on
 * Enter, when the soft keyboard is hidden and on EventBus types 1 and 4. Type 12 shows a dialog
 * first. It registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.belnenex.clientv2.tvremote;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.R;
import com.belnenex.clientv2.tvremote.widget.FadingTextView;
import com.belnenex.util.DialogUtil;
import com.belnenex.util.KeyboardHeightWatcher;

import base.bus.event.EventMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Remote native keyboard
 */
public final class KeyboardActivity extends Activity {

    private ImageView touchPad;
    private ContextApp app;
    private RemoteController remote = null;
    private FadingTextView textFeedback;
    private final TextFeedbackHelper feedbackHelper = new TextFeedbackHelper(this);

    /**
     * Created with the activity on the main thread, so the dialog is built and shown on the UI
     * thread even when an event arrives on another thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Dialog dialog = DialogUtil.createMessageDialog(KeyboardActivity.this,
                            getString(R.string.host_function_disabled),
                            null, getResources().getColor(R.color.c_666666), 
                            getResources().getColor(R.color.white), 0, false, true);
                    // Closing the dialog in any way closes the keyboard too.
                    dialog.setOnDismissListener(d -> finish());
                    dialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Types 1 and 4 close the keyboard. Type 12 shows the host-function-disabled dialog and
     * closes once it is dismissed.
     */
    @Subscribe
    public void eventRecv(EventMessage msg) {
        if (msg.getType() == 1 || msg.getType() == 4) {
            this.finish();

        } else if (msg.getType() == 12) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    // 监听键盘显示隐藏
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.keyboard);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        app = (ContextApp) getApplication();
        remote = new RemoteController(app);
        remote.initScale(2.00f, 2.00f, this);
        touchPad = (ImageView) findViewById(R.id.touchPad);

        textFeedback = (FadingTextView) findViewById(R.id.text_feedback_chars);
        // Focus goes to the text view so typed characters and key events reach it.
        textFeedback.requestFocus();

        textFeedback.setInterceptor(new FadingTextView.TextInterceptor() {
            @Override
            public boolean onText(CharSequence text) {
                // Sends "0 " plus the text with mode 1. For example, "hi" becomes "0 hi". The 0
                // stands where the watcher sends the earlier length.
                remote.sendContent(0 + " " + text.toString(), 1);

                return false;
            }

            @Override
            public boolean onKey(int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                }
                return false;
            }
        });

        textFeedback.addTextChangedListener(new TextWatcher() {
            // Holds the field's length from just before the current edit, so afterTextChanged can
            // report both old length and new text.
            int previousLength = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.previousLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends mode 0 with the old length and the full new text. For example, typing "c"
                // into "ab" records 2 in beforeTextChanged and then sends "2 abc".
                remote.sendContent(previousLength + " " + s.toString(), 0);
            }
        });

        feedbackHelper.attach(textFeedback);

        new TouchPadHandler(touchPad, remote);


        // Paired with the unregister in onDestroy, so events stop reaching a destroyed activity.
        EventBus.getDefault().register(this);

        KeyboardHeightWatcher.listen(this, new KeyboardHeightWatcher.KeyboardListener() {
			@Override
			public void onKeyboardShown(int height) {
			}
			
			@Override
			public void onKeyboardHidden(int height) {
				// Closes when the local soft keyboard is put away.
				KeyboardActivity.this.finish();
			}
		});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter goes to the host as a key press and then ends the input session.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            remote.sendKey(keyCode);

            finish();
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        // Delete is sent as a key only when the field is already empty. Otherwise the deletion
        // reaches the host as a text change with a shorter text. For example, Delete on an empty
        // field sends KEYCODE_DEL so the host deletes on its side.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (textFeedback.getText().length() <= 0) {
                remote.sendKey(keyCode);
            }
        }

        // Every key-up is reported as handled.
        return true;
    }
}
