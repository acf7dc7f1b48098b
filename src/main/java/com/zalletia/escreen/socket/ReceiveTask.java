package com.zalletia.escreen.socket;

import com.zalletia.escreen.storage.ProgressListener;
import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.tvremote.RemoteController;
import com.belnenex.clientv2.tvremote.RemoteMainActivity;

import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Reads control-socket replies on its own thread and turns them into progress and pen-enable
 * events until stop is called or the link ends.
 */
public class ReceiveTask implements Runnable{
    private ProgressListener listener;
    private volatile boolean stopped;
    private InputStream in;
    private ContextApp app;

    public ReceiveTask(ProgressListener listener, ContextApp app){
        this.app = app;
        this.listener = listener;
        try {
            // The 500 ms read timeout lets the loop notice stopped, and each timeout also reports
            // onProgress(2).
            app.getControlSocket().setSoTimeout(500);
            in = this.app.getControlSocket().getInputStream();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stop(){
        stopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (!stopped) {
            try {
                int count = in.read(buffer);
                // At end of stream read returns -1: the other side has closed the link, so the
                // loop ends.
                if (count > -1) {
                    // Each read is taken as one whole message in the default charset. A read
                    // holding two words, or half of one, matches nothing.
                    String message = new String(buffer, 0, count);
                    if (message.equals("next")) {
                        listener.onProgress(1);
                    } else if (message.equals("start")) {
                        // "start" disables the pen and "stop" enables it, but only while
                        // RemoteController.enabled is false.
                        if (RemoteMainActivity.getInstance() != null && !RemoteController.enabled) {
                            RemoteMainActivity.getInstance().setPenEnabled(false);
                        }
                    } else if (message.equals("stop")) {
                        if (RemoteMainActivity.getInstance() != null && !RemoteController.enabled) {
                            RemoteMainActivity.getInstance().setPenEnabled(true);
                        }
                    }
                } else {
                    break;
                }
            }catch (SocketTimeoutException se){
                listener.onProgress(2);
            }catch (Exception e){
                // any other read error means the link is broken, so the loop ends
                e.printStackTrace();
                break;
            }

        }
    }
}
