/*
 * Captures the audio that other apps play as 16-bit stereo PCM, encodes it, and sends it over UDP
 * with RTP-style headers to a fixed host and port. RecordThread reads 1920-byte PCM chunks from an
 * AudioRecord tied to the shared MediaProjection and puts them into frameQueue. EncodeThread polls
 * that queue, encodes each frame into a 4096-byte buffer and passes the result to sendPacket. The
 * queue is the only hand-off between the two threads. The sample rate is chosen once in the
 * constructor, and start() and stop() create and stop both threads together.
 */
package com.belnenex.mirror;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.belnenex.mirror.m.AudioFrame;
import com.belnenex.mirror.m.FrameQueue;
import com.belnenex.mirror.m.WorkerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class AudioEncoder {

    private RecordThread recordThread;   //音频录制线程
    private EncodeThread encodeThread;   //音频编码线程

    /**
     * RecordThread fills this queue and EncodeThread drains it; RecordThread clears it whenever it
     * reaches 20 frames.
     */
    private FrameQueue frameQueue = new FrameQueue(20);  //音频帧队列

    /**
     * This is the default rate; the constructor raises it to 48000 when vendorTag matches, and
     * RecordThread uses it for both the minimum buffer size and the AudioFormat.
     */
    private int sampleRate = 44100;  //采样率

    private String host;  //目的ip
    private int port;     //目的port

    /**
     * A lower-cased match against Build.MODEL, or on Android 10 and later against any partition
     * fingerprint, selects 48000 Hz.
     */
    private String vendorTag = "infinix";   //厂商标签，针对厂商做的特殊处理


    public AudioEncoder(String host, int port) {
        this.host = host;
        this.port = port;

        String model = Build.MODEL.toLowerCase();

        if (model.contains(vendorTag)) {
            sampleRate = 48000;
        }

        // The fingerprint scan runs only when the model did not already match, and only where
        // getFingerprintedPartitions exists (Android 10, Q); the first matching partition ends the
        // loop.
        if (sampleRate != 48000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               for (Build.Partition partition : Build.getFingerprintedPartitions()) {
                   String fingerprint = partition.getFingerprint().toLowerCase();

                   if (fingerprint.contains(vendorTag)) {
                       sampleRate = 48000;
                       break;
                   }
               }
            }
        }

        Log.d("belnenex", "Android AudioEncoder init");
    }



    // 音频数据录制线程
    public class RecordThread extends WorkerThread {
        @Override
        protected void run() {
            Log.d("AudioEncoderQ", "AudioRecoderThread start");
            AudioRecord audioRecord = null;

            int channelConfig = AudioFormat.CHANNEL_IN_STEREO;  //双通道
            // This minimum size is also passed to the builder as the recorder's buffer size.
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            MediaProjection projection = ProjectionHolder.getInstance().getProjection();
            AudioPlaybackCaptureConfiguration audioPlaybackCaptureConfig = null;

            // Playback capture needs Android 10; below that the config and audioRecord stay null,
            // and the loop below neither reads nor queues anything until isRunning() turns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               // Only playback tagged USAGE_MEDIA is captured, through the projection held by
               // ProjectionHolder.
               audioPlaybackCaptureConfig = new AudioPlaybackCaptureConfiguration.Builder(projection)
                       .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                       .build();
            }

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build();

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    audioRecord = new AudioRecord.Builder()
                            .setAudioFormat(audioFormat)
                            .setBufferSizeInBytes(minBufferSize)
                            .setAudioPlaybackCaptureConfig(audioPlaybackCaptureConfig)
                            .build();
                }

                if ((audioRecord != null) && (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)) {
                    Log.e("miao", "audio recorder init failed");
                    throw new IllegalStateException("AudioRecord instance failed to initialized");
                }

                if (audioRecord != null) {
                    audioRecord.startRecording();

                    // startRecording() can return without the recorder reaching the recording
                    // state; this check turns that into an exception, which the catch prints
                    // before finally releases the recorder.
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        Log.d("AudioEncoderQ", "AudioRecord instance failed to start recording");
                        throw new IllegalStateException("AudioRecord instance failed to start recording");
                    }
                }

                // 1920 bytes holds 480 stereo 16-bit sample frames of 4 bytes each: 10 ms at 48000
                // Hz, or about 10.9 ms at 44100 Hz. The same array is reused for every read.
                final byte[] buffer = new byte[1920];

                while (isRunning()) {
                    if (audioRecord != null) {
                        int size = audioRecord.read(buffer, 0, buffer.length);

                        // A short read is topped up by one more read into the rest of the buffer;
                        // for example, a first read of 1280 bytes is followed by a request for 640
                        // bytes at offset 1280. If that read is also short, only a log line
                        // follows and the frame is still queued as 1920 bytes.
                        if (size != buffer.length) {
                            int remaining = buffer.length - size;

                            if (audioRecord.read(buffer, size, remaining) != remaining) {
                                Log.e("AudioEncoderQ", "There's a bit of a carton in the voice");
                            }
                        }

                        //将录制的音频帧加入到Frames Queue中
                        AudioFrame frame = new AudioFrame(buffer, buffer.length, 0, 0, false);
                        // After each put, reaching 20 queued frames makes clear() drop the
                        // backlog, which bounds latency at the cost of lost audio.
                        frameQueue.putFrame(frame);
                        if (frameQueue.size() >= 20) {
                            frameQueue.clear();
                            Log.e("AudioEncoderQ", "the quene is full, drop some frames.");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This runs on a normal exit and after any exception, and it stops the recorder
                // before releasing it.
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            }

            Log.d("AudioEncoderQ", "AudioRecoderThread exit");
        }
    }







    // 音频数据编码线程
    public class EncodeThread extends WorkerThread {
        @Override
        protected void run() {
            Log.d("AudioEncoderQ", "AudioEncoderThread start.");

            // One encoder is created per run; finalize() is called on it after the loop, because
            // exceptions from the loop are caught before that call.
            AndroidMirrorAACEncoder encoder = new AndroidMirrorAACEncoder();

            byte[] buffer = new byte[4096];
            int seqNum = 0;
            int encodeLen = 0;  //编码后的数据长度

            // try-with-resources closes the socket when the loop ends or throws; the host name is
            // resolved once per run.
            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress address = InetAddress.getByName(host);

                // 不断进行编码，知道停止编码指令传来为止
                while (isRunning()) {
                    AudioFrame frame = frameQueue.pollFrame(50);  //获取队列中音频帧

                    // A null result means this poll produced no frame, and the loop goes back to
                    // check isRunning().
                    if (frame != null) {
                        encodeLen = encoder.encode(frame.getData(), frame.getSize(), buffer);

                        // Because seqNum is post-incremented, the first packet carries 0; the
                        // frame timestamp is narrowed to int.
                        sendPacket(socket, address, port, buffer, encodeLen, seqNum ++, (int) frame.getTimestamp());//udp传输
                        // The counter wraps from 65535 back to 0, which matches the 16-bit
                        // sequence field that sendPacket writes.
                        if (seqNum >= 65536) {
                            seqNum = 0;
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            encoder.finalize();

            Log.d("AudioEncoderQ", "AudioEncoderThread exit.");
        }
    }



    /**
     * Writes a 12-byte RTP header and then length bytes of encoded data, and sends both as one
     * datagram. The header holds version 2, payload type 96, a big-endian 16-bit sequence and
     * 32-bit timestamp, and SSRC bytes 8 to 11 of 1,0,0,0. Exceptions are only printed.
     */
    private void sendPacket(DatagramSocket socket, InetAddress address, int port, byte[] buffer, int length, int seq, int timestamp) {
        try {
            byte[] rtpBuf = new byte[1024];
            DatagramPacket datagramPacket;


            // A port of zero or less turns off sending.
            if (port > 0) {
                //设置rtp头部
                rtpBuf[0] = (byte) 0x80;
                rtpBuf[1] = (byte) 96;
                // The sequence is split big-endian: 300 (0x012C) becomes the bytes 0x01 and 0x2C.
                rtpBuf[2] = (byte) (seq >> 8); // 序列号

                rtpBuf[3] = (byte) (seq);
                rtpBuf[4] = (byte) (timestamp >> 24); // 时间戳

                rtpBuf[5] = (byte) (timestamp >> 16);
                rtpBuf[6] = (byte) (timestamp >> 8);

                rtpBuf[7] = (byte) (timestamp >> 0);
                rtpBuf[8] = 1; // SSRC

                //设置rtp数据
                System.arraycopy(buffer, 0, rtpBuf, 12, length);


                // The datagram length is the 12-byte header plus the payload, so a 200-byte
                // encoded frame goes out as 212 bytes.
                datagramPacket = new DatagramPacket(rtpBuf, 12 + length, address, port);
                socket.send(datagramPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //开始音频的录制和编码
    public void start() {
        // Each thread is created only when its field is null, so repeated start() calls do not
        // make duplicates; the recorder starts before the encoder.
        if (recordThread == null) {
            recordThread = new RecordThread();
            recordThread.startThread();
        }

        if (encodeThread == null) {
            encodeThread = new EncodeThread();
            encodeThread.startThread();
        }
    }




    //停止音频的录制和编码
    public void stop() {
        if (recordThread != null) {
            recordThread.stopThread();
            // The field is cleared so that a later start() builds a new thread.
            recordThread = null;
        }

        if (encodeThread != null) {
            encodeThread.stopThread();
            encodeThread = null;
        }
    }
}
