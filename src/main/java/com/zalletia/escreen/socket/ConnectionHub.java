/*
 * Ties one ReceiveTask and one SendTask to the app's control socket and starts both on a shared
 * cached thread pool when constructed; send queues bytes for the writer, and stop flags both tasks
 * to end.
 */
package com.zalletia.escreen.socket;

import com.zalletia.escreen.storage.ProgressListener;
import com.belnenex.clientv2.ContextApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionHub {
    private ReceiveTask receiver;
    private SendTask sender;
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    public ConnectionHub(ProgressListener listener, ContextApp app){
        receiver = new ReceiveTask(listener, app);
        sender = new SendTask(app);
        threadPool.execute(receiver);
        threadPool.execute(sender);
    }

    public void stop(){
        receiver.stop();
        sender.stop();
    }

    public void send(byte[] bytes){
        sender.enqueue(bytes);
    }
}
