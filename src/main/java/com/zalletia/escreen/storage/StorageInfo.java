/*
 * Holds one storage volume's mount path, state string and removable flag; it counts as mounted
 * only when state is exactly "mounted".
 */
package com.zalletia.escreen.storage;

public class StorageInfo {
    public String path;
    public String state;
    public boolean removable;

    public StorageInfo(String path) {
        this.path = path;
    }

    public boolean isMounted() {
        return "mounted".equals(state);
    }

    @Override
    public String toString() {
        return "StorageInfo [path=" + path + ", state=" + state
                + ", isRemoveable=" + removable + "]";
    }
}
