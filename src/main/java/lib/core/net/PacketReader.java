package lib.core.net;

import android.hardware.SensorEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads the control type (a big-endian int) that the host sends on a connection, or builds an
 * outgoing message of a given type (257 carries one sensor sample).
 */
public class PacketReader extends ControlMessage {
    private SocketConnection connection;
    private float[] sensorValues;
    private int sensorType;

    public PacketReader(SocketConnection connection) {
        this.connection = connection;
        this.controlType = -1;
    }

    public PacketReader(int controlType) {
        this.controlType = controlType;
    }

    /** Reads the int once; a failed read gives -1. */
    public int readInt() {
        if (connection != null) {
            try {
                controlType = new DataInputStream(connection.getInputStream()).readInt();
            } catch (IOException e) {
                controlType = -1;
            }
            connection = null;
        }
        return controlType;
    }

    public int getControlType() {
        return readInt();
    }

    public void setSensorEvent(SensorEvent event) {
        sensorType = event.sensor.getType();
        sensorValues = event.values.clone();
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        if (sensorValues != null) {
            out.writeInt(sensorType);
            out.writeInt(sensorValues.length);
            for (float value : sensorValues) {
                out.writeFloat(value);
            }
        }
    }
}
