/*
 * A plain holder for a Wi-Fi network's name, address and connected flag, with a getter and setter
 * for each and no checks on the values.
 */
package com.belnenex.clientv2.wifi;

public class WifiConfig {
    private String name;
    private String address;
    private boolean connected;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
