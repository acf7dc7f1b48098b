/*
 * Runs a FileUploadServer built over the app's assets on port 8888 and records its listening port
 * in ContextApp on creation, or 8888 if construction failed. Bound clients query and manage it
 * through an HttpServer.HttpServerStub binder, and onDestroy stops both it and the ServerManager
 * helper.
 */
package com.belnenex.clientv2;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;

import com.belnenex.clientv2.http.FileUploadServer;
import com.belnenex.clientv2.http.ServerManager;

import java.io.IOException;

public class WebServer extends Service {

    private FileUploadServer httpServer;
    private AssetManager assets;
    private final ServerManager serverHelper = new ServerManager(this);
    private ContextApp app;

    private HttpServer.HttpServerStub binder = new HttpServer.HttpServerStub() {
        @Override
        public int getPort() {
            // Port 0 signals that no live server exists.
            return httpServer != null && httpServer.isAlive() ? httpServer.getListeningPort() : 0;
        }

        @Override
        public boolean isRunning() {
            return httpServer != null && httpServer.isAlive();
        }

        @Override
        public void start() {
            if (httpServer != null && httpServer.isAlive()) {
                httpServer.stop();
            }
        }

        @Override
        public void setRootPath(String path) {
            // A new server on 8888 is built only when none is alive; a live one is kept.
            if (httpServer == null || !httpServer.isAlive()) {
                try {
                    httpServer = new FileUploadServer(assets, 8888);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ContextApp) getApplication();
        assets = getAssets();
        try {
            httpServer = new FileUploadServer(assets, 8888);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Falls back to 8888 when the server could not be built.
        app.setListenPort(httpServer != null ? httpServer.getListeningPort() : 8888);
    }

    @Override
    public void onDestroy() {
        if (serverHelper.isRunning()) {
            serverHelper.stop();
        }
        if (httpServer != null && httpServer.isAlive()) {
            httpServer.stop();
        }
        super.onDestroy();
    }
}
