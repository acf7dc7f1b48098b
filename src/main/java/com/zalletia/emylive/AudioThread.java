/*
 * run connects within a 3-second timeout, opens an AudioRecord and copies each chunk it reads
 * straight to the socket. stopRecording only sets a volatile flag. The loop checks that flag
 * between reads, so it exits after the current blocking read returns.
 */
package com.zalletia.emylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Records the phone's microphone and streams it to the TV: one TCP link to host:port carrying
 * raw PCM, 16-bit little-endian mono at 16 kHz, until stopRecording.
 */
public class AudioThread extends Thread {
    static final int SAMPLE_RATE = 16000;
    private final String host;
    private final int port;
    private volatile boolean stopped;

    public AudioThread(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void stopRecording() {
        stopped = true;
    }

    @Override
    public void run() {
        // Uses the larger of the platform minimum and 100 ms of audio. For example, 16000 / 10
        // samples × 2 bytes = 3200 bytes.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * 2);
        AudioRecord recorder = null;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            OutputStream out = socket.getOutputStream();
            // Created only after the connect succeeds, so a failed connection never opens the
            // microphone.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();
            byte[] buffer = new byte[bufferSize];
            while (!stopped) {
                // A zero or negative count is an error code from read, and nothing is written for
                // it.
                int len = recorder.read(buffer, 0, buffer.length);
                if (len > 0) {
                    out.write(buffer, 0, len);
                }
            }
        } catch (Exception e) {
            // Any failure, whether a connect timeout, a write error or a recorder fault, ends the
            // thread. Calling stopRecording afterwards changes nothing.
            e.printStackTrace();
        } finally {
            // The socket is already closed by try-with-resources at this point. The recorder
            // exists only if the connect succeeded.
            if (recorder != null) {
                recorder.release();
            }
        }
    }
}
