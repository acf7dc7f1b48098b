package lib.core.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A message for the host's port: a big-endian int control type, then the body that a subclass
 * writes. send() delivers it over TCP on a background thread.
 */
public class ControlMessage {
    protected int controlType;
    private String targetIp;
    private int targetPort;

    public void setTargetIp(String ip) {
        targetIp = ip;
    }

    public void setTargetPort(int port) {
        targetPort = port;
    }

    protected void writeBody(DataOutputStream out) throws IOException {
    }

    public void send() {
        if (targetIp == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket(targetIp, targetPort)) {
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(controlType);
                    writeBody(out);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
