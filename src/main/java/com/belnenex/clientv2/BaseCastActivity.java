/*
 * Base screen for casting requests. `requestCast` settles a request locally from
 * `GlobalState.castMode` or `GlobalState.mirrorMode`, or sends it to the host over EventBus. A
 * host request shows a confirm dialog that times out after ten seconds. Replies come back through
 * `eventRecv`, which closes the dialog and either calls the stored `ReadyListener` or shows a deny
 * or timeout error. The `started` flag, set between `onStart` and `onStop`, keeps dialogs from
 * opening on a screen that is not visible. The bus registration made in `onCreate` is undone in
 * `finish` or, failing that, in `onDestroy`.
 */
package com.belnenex.clientv2;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.zalletia.utils.DialogHelper;
import com.belnenex.host.HostJsonMessages;
import com.belnenex.host.ReadyListener;
import com.belnenex.util.DialogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.appcompat.app.AppCompatActivity;
import base.bus.event.EventMessage;

public abstract class BaseCastActivity extends AppCompatActivity
        implements DialogHelper.ConfirmListener {

    /**
     * True only between onStart and onStop; showConfirmDialog, showCastError and the code 15 reply
     * all do nothing while it is false.
     */
    protected boolean started;

    private Dialog confirmDialog;
    /**
     * Listener for the request in progress, kept until the host answers; replies 13 and 14 and the
     * timeout drop it without calling it.
     */
    private ReadyListener castCallback;

    /**
     * Runs on the main thread: message 101 opens the confirm dialog and message 103 is the
     * ten-second timeout. Returning false lets the Handler's own handleMessage run after the
     * callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    showConfirmDialog();
                    break;
                case 103: {
                    // cancelConfirmDialog returns true when no dialog was showing, for example
                    // after a reply already closed it or onStop cancelled it; in that case the
                    // timeout only clears the callback.
                    boolean alreadyClosed = cancelConfirmDialog();
                    if (castCallback != null) {
                        castCallback = null;
                    }
                    if (!alreadyClosed) showCastError(3);
                    break;
                }
            }
            return false;
        }
    });

    // Returns false when a showing dialog was cancelled, true when none was showing.
    private boolean cancelConfirmDialog() {
        Log.d("castlog", "cancelConfirmDialog....");
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.cancel();
            confirmDialog = null;
            return false;
        }
        return true;
    }

    /**
     * Repeated 101 messages do not stack dialogs, because a dialog already showing returns early.
     * Each new dialog restarts the timeout, so the last one opened gets the full 10 * 1000 = 10000
     * ms.
     */
    private void showConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        if (!started) {
            return;
        }
        if (confirmDialog != null) {
            confirmDialog = null;
        }
        confirmDialog = DialogHelper.createDialog(this, R.string.confirm_loading_title, R.string.confirm_loading_cancel);
        confirmDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by touch or back, so only cancelConfirmDialog or a reply
        // closes it.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
        handler.removeMessages(103);
        handler.sendEmptyMessageDelayed(103, 10 * 1000);
    }

    private void showCastError(int resultCode) {
        if (!started) {
            return;
        }
        // Code 2 shows the deny message and code 3 the timeout message; any other code shows
        // nothing.
        switch (resultCode) {
            case 2: {
                DialogHelper.showDialog(this, R.string.confirm_error_message_deny, R.string.confirm_error_ok);
                break;
            }
            case 3: {
                DialogHelper.showDialog(this, R.string.confirm_error_message_timeout, R.string.confirm_error_ok);
                break;
            }
        }
    }

    private void showFunctionDisabled() {
        DialogUtil.createTip(this,
                        getString(R.string.host_function_disabled),
                        null,
                        getResources().getColor(R.color.c_666666),
                        getResources().getColor(R.color.white),
                        0,
                        false,
                        true)
                .show();
    }

    protected abstract int getLayoutResId();

    /**
     * Host replies arrive on the main thread: 13 ends the request as a timeout, 14 as a denial,
     * and 15 hands over to the stored listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventRecv(EventMessage.ReplyEvent reply) {
        Log.d("castlog", "BaseActivity eventRecv = " + reply.getCode());

        switch (reply.getCode()) {
            case 13:
                cancelConfirmDialog();
                showCastError(3);
                if (castCallback != null) {
                    castCallback = null;
                }
                break;
            case 14:
                if (castCallback != null) {
                    castCallback = null;
                }
                cancelConfirmDialog();
                showCastError(2);
                break;
            case 15:
                // A ready reply is ignored on a stopped screen, and the listener is kept. Message
                // 103 is not removed here; when it fires later no dialog is showing, so it only
                // clears the callback.
                if (!started) return;
                cancelConfirmDialog();
                if (castCallback != null) {
                    castCallback.onReady();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The listener is stored before the mode checks so a host reply can reach it. Types 0–3 and
     * 6–7 follow castMode: 1 is ready at once and 0 is disabled. Type 4 is ready only for
     * mirrorMode 1, and type 9 for mirrorMode 1 or 2. Any other mode value, such as the initial
     * castMode of -1, and any unlisted type fall through to the host request below.
     */
    protected void requestCast(int type, ReadyListener listener) {
        castCallback = listener;

        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (GlobalState.castMode == 1) {
                    listener.onReady();
                    return;
                } else if (GlobalState.castMode == 0) {
                    showFunctionDisabled();
                    return;
                }
                break;
            }
            case 6:
            case 7: {
                if (GlobalState.castMode == 1) {
                    listener.onReady();
                    return;
                } else if (GlobalState.castMode == 0) {
                    showFunctionDisabled();
                    return;
                }
                break;
            }
            case 4: {
                switch (GlobalState.mirrorMode) {
                    case 0:
                    case 2: {
                        showFunctionDisabled();
                        return;
                    }
                    case 1: {
                        listener.onReady();
                        return;
                    }
                }
                break;
            }
            case 9: {
                switch (GlobalState.mirrorMode) {
                    case 0: {
                        showFunctionDisabled();
                        return;
                    }
                    case 1:
                    case 2: {
                        listener.onReady();
                        return;
                    }
                }
                break;
            }
        }

        // The dialog is posted as a message rather than shown directly, so it opens after the
        // current main-thread work finishes.
        handler.sendEmptyMessage(101);
        String json = HostJsonMessages.buildCastRequest(type);
        EventMessage event = new EventMessage(9);
        event.setAction("requestCast");
        event.setData(json);
        EventBus.getDefault().post(event);
    }

    @Override
    public void finish() {
        super.finish();
        Log.e("castlog", "baseActivity finish...");
        // Unregistering here stops a finishing screen from receiving replies before onDestroy
        // runs.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A screen destroyed without finish (turned, or ended by the system) leaves the bus here.
     */
    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Stops the pending timeout so it cannot also report an error, then asks the host to drop the
     * request.
     */
    @Override
    public void onConfirm() {
        handler.removeMessages(103);
        String json = HostJsonMessages.buildCancelCastRequest();
        EventMessage event = new EventMessage(9);
        event.setAction("cancelCastRequest");
        event.setData(json);
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
        Log.e("castlog", "baseActivity onCreate....");

        new DialogHelper().setListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        // Leaving the screen cancels any open confirm dialog; a pending 103 message then finds
        // none showing and shows no error.
        cancelConfirmDialog();
    }
}
