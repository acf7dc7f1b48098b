/*
 * Shows the apps reported by the host over the shared control socket as a grid; tapping one asks
 * the host to start it, and a long press on an entry with flags 0 offers to uninstall it. On start
 * the list comes from a saved copy when that copy was stored for the current host address and
 * passes isValid. Otherwise an AppListThread sends the request and reads the reply off the UI
 * thread. Message 1 on the handler dismisses the progress dialog and redraws the grid. Message 2
 * starts another fetch, up to five retries. The parsed entries live in appStore.apps, the same
 * list the adapter holds, so it is refilled only on the UI thread.
 */
package com.belnenex.clientv2.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.GlobalState;
import com.belnenex.clientv2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AppsHelperActivity extends Activity {

    /**
     * Runs one app-list request on the control socket. It clears stale input, sends the request,
     * reads the reply and reports the result to the handler as message 1 or 2.
     */
    private class AppListThread extends Thread {
        Socket socket;

        AppListThread(Socket s) {
            socket = s;
        }

        @Override
        public void run() {
            // Keeps the heartbeat off the control link until the reply is read, as AppInfoLoader
            // does.
            GlobalState.controlLinkBusy = true;
            // Reads with a 500 ms timeout until a read throws or the stream ends, dropping leftover
            // bytes so the length prefix read next belongs to this request.
            drainSocket();

            if (socket == null) return;
            try {
                // Gives the reply up to 3 s per read, longer than the 500 ms drain timeout, so a
                // slow host is not taken for an empty socket.
                socket.setSoTimeout(3000);
                socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Failure covers both a read exception and a reply that fails isValid. Either way
            // message 2 starts the retry logic.
            if (readAppList(socket)) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(2);
            }
            try {
                // Sets the 500 ms timeout that drainSocket also uses back on the socket.
                socket.setSoTimeout(500);
            } catch (SocketException ignored) {
            }
            GlobalState.controlLinkBusy = false;
        }
    }

    /**
     * Created in onCreate on the UI thread. Worker threads post results and list updates through
     * it.
     */
    private Handler handler;
    private ContextApp app;
    /**
     * The application's control socket, taken once in onCreate; launch, uninstall and list
     * requests all write to it.
     */
    private Socket socket;
    private AppAdapter adapter;
    private GridView gridView;

    private ProgressDialog progressDialog;

    // 连接socket获取apps信息
    private AppListThread socketThread = null;
    /**
     * Reused for every reply and reset at the start of each readAppList call.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private AppInfoLoader appStore = new AppInfoLoader();

    /**
     * Counts failed fetches in a row. A success resets it to 0.
     */
    private int retryCount = 0;

    private Bitmap decodeIcon(byte[] icon) {
        // An empty icon gives a null bitmap, so callers build a BitmapDrawable with no image
        // rather than failing to decode.
        if (icon.length != 0) {
            return BitmapFactory.decodeByteArray(icon, 0, icon.length);
        } else {
            return null;
        }
    }

    /**
     * Starts a fresh thread on every call. The first load, the refresh menu item and each retry
     * all come through here, so each request gets its own thread.
     */
    private void connectSocket() {
        try {
            socketThread = new AppListThread(socket);
            socketThread.start();
        } catch (Exception e) {
        	e.printStackTrace();
            Toast.makeText(getApplicationContext(), getText(R.string.network_unavailable),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void launchApp(String pkgName) {
        try {
            if (socket != null) {
                // Each command is a name line, an argument line and an empty line, the same shape
                // as the app-list request.
                String data = "STARTAPPEVNET" + "\r\n" + pkgName + "\r\n\r\n";
                socket.getOutputStream().write(data.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uninstallApp(String pkgName) {
        try {
            if (socket != null) {
                String data = "uninstallApp" + "\r\n" + pkgName + "\r\n\r\n";
                socket.getOutputStream().write(data.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUninstallDialog(byte[] icon, final String name, final String packageName) {
        BitmapDrawable pic = new BitmapDrawable(getResources(), this.decodeIcon(icon));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(pic).setTitle(name)
                .setMessage(String.format(getString(R.string.uninstall_tip), name))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        uninstallApp(packageName);
                        // The stored list is cleared before the activity closes.
                        appStore.deleteCache();
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Interrupts any running fetch thread before the activity closes.
     */
    @Override
    public void finish() {
        if (socketThread != null) {
            socketThread.interrupt();
        }
        super.finish();
    }

    /**
     * Reads and discards whatever is waiting on the control socket until a 500 ms read times out
     * or the stream ends. The timeout ends the loop through the caught IOException.
     */
    void drainSocket() {
        // Held once: a disconnect may clear the app's control socket while this reads.
        Socket controlSocket = app.getControlSocket();
        if (controlSocket != null) {
            byte[] b = new byte[1024];
            try {
                while (true) {
                    controlSocket.setSoTimeout(500);
                    if (controlSocket.getInputStream().read(b) == -1) {
                        break;
                    }
                }
            } catch (IOException e) {

            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Stops this window from interacting with the soft keyboard while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (ContextApp) getApplication();
        socket = app.getControlSocket();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Searchloading));
        progressDialog.setCanceledOnTouchOutside(false);

        setContentView(R.layout.gridview);

        // Without a control socket the activity closes before any listener or handler is set up.
        if (socket == null) {
            /*
             * no control socket
             */
            this.finish();
            return;
        }

        gridView = (GridView) findViewById(R.id.GridView);

        adapter = new AppAdapter(appStore, this);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position indexes appStore.apps directly, which is valid because the adapter
                // shows that same list in the same order.
                final String appPackageName = appStore.apps.get(position).packageName;
                launchApp(appPackageName);
                AppsHelperActivity.this.finish();
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                final AppInfoLoader.AppInfo appInfo = appStore.apps.get(position);
                // Only entries with flags equal to 0 get the uninstall dialog. Returning true
                // consumes the long press for every entry, so no click follows it.
                if ((appInfo.flags == 0)) {
                    showUninstallDialog(appInfo.icon, appInfo.name, appInfo.packageName);
                }
                return true;
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        retryCount = 0;
                        progressDialog.dismiss();
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        // A worked case: after the first failure and five retries all fail,
                        // retryCount reaches 6, which is above 5, so the activity shows the
                        // network toast and closes.
                        retryCount++;
                        if (retryCount > 5) {
                            Toast.makeText(getApplicationContext(), getText(R.string.network_unavailable),
                                    Toast.LENGTH_LONG).show();
                            AppsHelperActivity.this.finish();
                        } else {
                            connectSocket();
                        }
                    default:
                        break;
                }
            }
        };

        // A usable saved list is shown at once without a network request. The refresh menu item
        // can still fetch a new one.
        if (loadCachedApps()) {
            handler.sendEmptyMessage(1);
        } else {
            progressDialog.show();
            this.connectSocket();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.refresh_app_list);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 is the refresh entry added in onCreateOptionsMenu. It reopens the progress
        // dialog and fetches again.
        if (item.getItemId() == 0) {
            progressDialog.show();
            connectSocket();
        }
        return true;
    }

    /**
     * Returns true only when a saved host address exists, equals the current socket's host address
     * ignoring case, and the saved list is non-null and passes isValid. For example, a list saved
     * while connected to another host returns false and forces a fetch.
     */
    boolean loadCachedApps() {
        byte[] ip = appStore.readIpFile();

        if (ip != null) {
            String string = new String(ip);
            if (socket.getInetAddress().getHostAddress().equalsIgnoreCase(string)) {
                byte[] b = appStore.readAppsFile();

                if (b != null && appStore.isValid(b)) {
                    appStore.parseApps(b);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reads the reply into buffer. The first int of the data is taken as the total length and
     * compared with all bytes read so far, prefix included. With a prefix of 10000 and 4096-byte
     * reads, the totals run 4096, 8192, 10000, and the loop stops after the third read.
     */
    boolean readAppList(Socket s) {
        byte[] b = new byte[4096];
        buffer.reset();

        try {
            int amountRead = 0;
            int totalRead = 0;

            while ((amountRead = s.getInputStream().read(b)) != -1) {
                buffer.write(b, 0, amountRead);
                totalRead += amountRead;
                if (totalRead >= AppInfoLoader.readInt(buffer.toByteArray(), 0)) break;
            }
        } catch (Exception e) {
            Log.e("luoxiangbin", "exception happened");
            e.printStackTrace();
            return false;
        }

        if (appStore.isValid(buffer.toByteArray())) {
            final byte[] list = buffer.toByteArray();
            // Refills the list the adapter shares on the UI thread. Message 1 then refreshes the
            // grid.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    appStore.apps.clear();
                    appStore.parseApps(list);
                }
            });
            // Stores the list together with the host address it came from, the pair that
            // loadCachedApps checks on the next start.
            appStore.writeAppsFile(buffer.toByteArray());
            appStore.writeIpFile(socket.getInetAddress().getHostAddress().getBytes());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds appStore.apps to grid cells. items is the loader's own list, so changes to it show
     * after notifyDataSetChanged.
     */
    private class AppAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<AppInfoLoader.AppInfo> items;
        private Context context;

        class ViewHolder {
            ImageView icon;
            TextView label;
        }

        AppAdapter(AppInfoLoader loader, Context context) {
            this.context = context;
            items = loader.apps;
            inflater = LayoutInflater.from(AppsHelperActivity.this);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a cell only when no view is offered for reuse. A recycled view keeps its
            // ViewHolder in the tag, so findViewById runs once per cell.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.appitem, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
                holder.label = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon bytes are decoded again each time a cell is bound.
            BitmapDrawable pic = new BitmapDrawable(context.getResources(), AppsHelperActivity.this
                    .decodeIcon(this.items.get(position).icon));
            holder.icon.setBackgroundDrawable(pic);
            holder.label.setText(this.items.get(position).name);
            return convertView;
        }
    }
}
