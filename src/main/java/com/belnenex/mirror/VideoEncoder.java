package com.belnenex.mirror;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import com.belnenex.util.DeviceUtil;

/*
   This class is an abstract definition for encoder, and can be implemented to software encoder or
   hardware encoder.
 */
public abstract class VideoEncoder {
    /**
     * Devices with model G8342, or those DeviceUtil.needsHardwareEncoder() flags, get the hardware
     * encoder; every other device gets the software one.
     */
    public static VideoEncoder create(Context context, String hostAddress) {
        if (TextUtils.equals("G8342", Build.MODEL) || DeviceUtil.needsHardwareEncoder()) {
            return new HardwareVideoEncoder(context, hostAddress);
        } else {
            return new SoftwareVideoEncoder(context, hostAddress);
        }
    }

    public abstract void setListener(EncoderListener listener);

    public abstract void encodeFrame(int textureId, int width, int height);

    public abstract void start();

    public abstract int getStatus();

    public abstract void stop();
}
