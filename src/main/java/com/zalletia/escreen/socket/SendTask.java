/*
 * Writes queued byte arrays to the control socket's output stream on its own thread. enqueue takes
 * packets from any thread, and run takes them in order and writes and flushes each one. stop sets
 * the flag and offers an empty packet so that a blocked take returns.
 */
package com.zalletia.escreen.socket;

import com.belnenex.clientv2.ContextApp;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SendTask implements Runnable{
    /**
     * Holds up to 10 pending packets; enqueue blocks its caller while the queue is full.
     */
    private BlockingQueue<byte[]> sendQueue = new ArrayBlockingQueue<>(10);
    private volatile boolean stopped;
    private OutputStream out;

    public SendTask(ContextApp app){
        try {
            out = app.getControlSocket().getOutputStream();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stop(){
        stopped = true;
        // an empty packet wakes up the blocked take() so the loop can exit
        sendQueue.offer(new byte[0]);
        Thread.interrupted();
    }

    public void enqueue(byte[] bytes){
        try{
            sendQueue.put(bytes);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            byte[] bytes;
            try{
                bytes = sendQueue.take();
            }catch (InterruptedException e){
                e.printStackTrace();
                return;
            }
            // Empty arrays, such as the one stop offers, are skipped.
            if (bytes != null && bytes.length > 0){
                try{
                    out.write(bytes);
                    out.flush();
                }catch (Exception e){
                    // write errors are ignored
                }
            }
        }
    }
}
