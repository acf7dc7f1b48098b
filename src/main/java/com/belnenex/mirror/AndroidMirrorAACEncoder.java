/*
 * Wraps a native AAC encoder library, which is loaded when the class is first used. The
 * constructor keeps the handle returned by EncoderInit. encode passes frames to the native
 * EncodeFrame only while that handle is non-zero, and otherwise returns 0.
 */
package com.belnenex.mirror;

public class AndroidMirrorAACEncoder {

    private long encoderHandle = 0;

    static {
        System.loadLibrary("aac_encoder");
    }

    public AndroidMirrorAACEncoder() {
        encoderHandle = EncoderInit();
    }

    public int encode(byte[] src, int srcLen, byte[] dst) {
        int result = 0;
        if (encoderHandle != 0) {
            result=EncodeFrame(encoderHandle, src, srcLen, dst);
        }
        return result;
    }

    @Override
    public void finalize() {
        if (encoderHandle != 0) {
            encoderHandle = 0;
        }
    }


    private native long EncoderInit();

    private native int EncodeFrame(long handle, byte[] src, int srclen, byte[] dst);
}
