/*
 * Keeps the current MediaProjection in a static field behind a lazily created singleton, so the
 * service and its stop callback share one projection.
 */
package com.belnenex.mirror;

import android.media.projection.MediaProjection;

public class ProjectionHolder {

    private static ProjectionHolder instance;
    /**
     * Static, so every caller sees the same projection regardless of instance; getInstance only
     * provides access to it.
     */
    private static MediaProjection projection;

    public static ProjectionHolder getInstance(){
        if(instance == null){
            synchronized (ProjectionHolder.class){
                if(instance == null){
                    instance = new ProjectionHolder();
                }
            }
        }

        return instance;
    }

    public MediaProjection getProjection() {
        return projection;
    }

    public boolean hasProjection(){
        return projection != null;
    }

    /**
     * Setting null drops the reference without stopping the projection; releaseProjection stops it
     * first.
     */
    public void setProjection(MediaProjection projection) {
        ProjectionHolder.projection = projection;
    }

    public void releaseProjection(){
        if(projection != null){
            projection.stop();
            projection = null;
        }
    }
}
