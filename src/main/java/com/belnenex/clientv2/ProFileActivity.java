/*
 * Browses local folders, photo albums, audio, video and documents, plus a list of apps fetched
 * from the connected device, and sends the chosen item to that device. Tab clicks go through
 * switchMode or showTools into the show methods, which set viewMode and post a message to handler;
 * handler then swaps which of the list and grids is visible and hands it the matching data list.
 * The media lists are filled by MediaViewModel observers, and initAndLoad must have run before
 * local browsing or the back key in modes 1 and 3 work. The app list comes from cached files when
 * the control socket's host matches, otherwise from AppInfoThread over that socket, with results
 * reported to handler as messages 8, 9 and 11. Opening an item first waits for requestCast or
 * ControlRequestManager to be ready, then writes to the control socket or RemoteController and
 * finishes the activity.
 */
package com.belnenex.clientv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import app.control.ControlRequestManager;
import base.bus.event.EventMessage;
import app.files.model.AlbumItem;
import app.files.model.AudioItem;
import app.files.model.DocumentItem;
import app.files.model.FileItemTimeComparator;
import app.files.model.MediaViewModel;
import app.files.model.PhotoItem;
import app.files.model.VideoItem;
import app.media.adapter.AudioAdapter;
import app.media.adapter.DocumentAdapter;
import app.media.adapter.PhotoFolderAdapter;

import com.zalletia.escreen.storage.FileManager;
import com.belnenex.clientv2.tvremote.AppInfoLoader;
import com.belnenex.clientv2.tvremote.RemoteController;
import com.belnenex.host.ReadyListener;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.DialogUtil;
import com.belnenex.util.FeatureFlags;
import com.belnenex.util.FileUtils;
import com.belnenex.util.MsgPassService;
import com.belnenex.util.NetworkUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProFileActivity extends BaseCastActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener,
        FileManager.RefreshListener {

    /**
     * Replaced by a new list in initViewModel; handler message 1 passes it to fileListAdapter, and
     * the back key reads its first entry to decide whether to go up a folder.
     */
    private ArrayList<File> currentFiles = new ArrayList<File>();//本地浏览的页面所有文件
    /**
     * Null until initAndLoad, so showRoot fails if it runs before that.
     */
    private ArrayList<File> rootFiles;//本地浏览的根路径

    private ArrayList<AlbumItem> photoList = new ArrayList<AlbumItem>();//本地浏览的相册列表
    private ArrayList<PhotoItem> imageList = new ArrayList<PhotoItem>();//本地浏览的相册图片列表

    private ArrayList<AudioItem> musicList = new ArrayList<AudioItem>();//音频集合
    private ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
    private ArrayList<DocumentItem> documentList = new ArrayList<DocumentItem>();//文档集合

    private GridView fileGrid;//相册文件网格
    private GridView videoGrid;//视频文件网格
    private ListView fileList;//文件列表
    private GridView toolsGrid;//工具列表网格
    private TextView directoryView;
    private TextView photoView;
    private TextView musicView;
    private TextView videoView;
    private TextView documentView;
    private Button docsPickerButton;
    private TextView toolsView;

    private FileListAdapter fileListAdapter;//文件列表适配器
    private ImageSortAdapter imageGridAdapter;
    private AudioAdapter audioAdapter;
    private VideoAdapter videoAdapter;
    private PhotoFolderAdapter photoAdapter;//相册列表适配器
    private DocumentAdapter documentAdapter;
    private ToolsGridAdapter toolsAdapter;//工具列表适配器
    private MediaViewModel fileViewModel;


    /**
     * Collects the raw app-list reply in receiveToolsInfo; it is reset at the start of each
     * request, so one reply never mixes with the previous one.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    //1本地 2相册 3相册图片 4音乐 5视频 6文档 7工具
    private int viewMode;
    private FileManager fileManager;
    private ContextApp contextApp;
    private PowerManager.WakeLock wakeLock;
    private FirebaseAnalytics analytics;
    private RemoteController tvRemoteManager;
    private HttpServer webServer;
    private ActivityResultLauncher<String[]> docsPickerLauncher;

    /**
     * Static, so it is shared by every instance; sendImagesFromDir clears it and refills it with
     * the image files of the current listing, in listing order.
     */
    public static List<File> pendingImages = new ArrayList<File>();

    /**
     * Holds the cached and parsed app list; ToolsGridAdapter takes its apps list reference in its
     * constructor and renders from it.
     */
    private AppInfoLoader toolsData = new AppInfoLoader();
    private ProgressBar loadingBar;
    /**
     * Set by message 8; while false, showTools shows the loading bar.
     */
    private boolean dataLoaded = false;
    /**
     * Set once more than five reconnects have failed, so a later showTools reports the error
     * instead of waiting.
     */
    private boolean pendingRetry = false;
    /**
     * True only after showTools; every tab click clears it first, and it decides whether a final
     * failure shows the error dialog and whether updateTabStyles hides the loading bar.
     */
    private boolean toolsShown = false;
    /**
     * Counts consecutive message 9 failures; message 8 resets it to zero.
     */
    private int retryCount = 0;
    private ProgressDialog progressDialog;

    /**
     * Only ever set to true, in handler, once currentFiles has at least one entry.
     */
    private boolean hasContent;

    /**
     * Keeps the bound service's interface in webServer; a disconnect leaves the last value in
     * place.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            webServer = HttpServer.HttpServerStub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Created during activity construction, so it runs on the main thread; the background socket
     * thread and the copy callback post here rather than touching views. Codes 1 to 7 mirror
     * viewMode and 8 to 13 drive the tools list and the loading dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Checked for every message, not only for the file list.
            if (currentFiles.size() >= 1) {
                hasContent = true;
            }
            switch (msg.what) {
                case 1: //文件列表
                    toolsGrid.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.VISIBLE);
                    // The list view is shared by local files, music and documents, so its adapter
                    // is set again each time before the data is given.
                    fileList.setAdapter(fileListAdapter);
                    fileListAdapter.setFiles(currentFiles);
                    break;
                case 2: //相册列表
                    toolsGrid.setVisibility(View.GONE);
                    // The same grid shows albums in two columns and album images in three, so the
                    // column count is reset on every switch.
                    fileGrid.setNumColumns(2);
                    fileGrid.setVisibility(View.VISIBLE);
                    videoGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.GONE);
                    fileGrid.setAdapter(photoAdapter);
                    photoAdapter.setFolders(photoList);
                    break;
                case 3: //相册图片列表
                    fileGrid.setNumColumns(3);
                    fileGrid.setVisibility(View.VISIBLE);
                    fileList.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.GONE);
                    fileGrid.setAdapter(imageGridAdapter);
                    imageGridAdapter.setFiles(imageList);
                    break;
                case 4: //音乐列表
                    toolsGrid.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.VISIBLE);
                    fileList.setAdapter(audioAdapter);
                    audioAdapter.setItems(musicList);
                    break;
                case 5: //视频列表
                    toolsGrid.setVisibility(View.GONE);
                    videoGrid.setNumColumns(3);
                    videoGrid.setVisibility(View.VISIBLE);
                    fileList.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    // videoGrid keeps the videoAdapter set in initViews, so only the data is
                    // passed here.
                    videoAdapter.setItems(videoList);
                    break;
                case 6: //文档列表
                    toolsGrid.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.VISIBLE);
                    fileList.setAdapter(documentAdapter);
                    documentAdapter.setItems(documentList);
                    break;
                // Only changes visibility; the adapter is attached to the tools grid by message
                // 10.
                case 7:
                    fileGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.VISIBLE);
                    break;
                case 8: // 从服务器获取数据成功
                    dataLoaded = true;
                    loadingBar.setVisibility(View.GONE);
                    retryCount = 0;
                    toolsAdapter.notifyDataSetChanged();
                    break;
                case 9: // 再次连接服务器
                    // Failures 1 to 5 each start a new request; the sixth stops retrying and sets
                    // pendingRetry. For example, retryCount going from 5 to 6 skips connectServer
                    // and shows the error only if the tools tab is open.
                    retryCount++;
                    if (retryCount > 5) {
                        if (toolsShown) {
                            sendEmptyMessage(11);
                        }
                        pendingRetry = true;
                    } else {
                        connectServer();
                    }
                    break;
                case 10: // 应用程序列表呈现
                    // Invalidates the old view data before the grid is shown with the adapter
                    // again.
                    toolsAdapter.notifyDataSetInvalidated();
                    fileList.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.VISIBLE);
                    toolsGrid.setAdapter(toolsAdapter);
                    break;
                case 11: // 服务器连接失败
                    // Message 11 may arrive after finish, including the delayed copy posted by
                    // showTools, so no dialog is shown on a closing activity.
                    if (!isFinishing()) {
                        loadingBar.setVisibility(View.GONE);
                        DialogUtil.makeError(ProFileActivity.this, getText(R.string.apps_load_error)).show();
                    }
                    break;

                // Messages 12 and 13 bracket the document copy in saveDocument; 13 also re-enables
                // the picker button disabled there.
                case 12:
                    showLoadingDialog();
                    break;
                case 13:
                    docsPickerButton.setEnabled(true);
                    dismissLoadingDialog();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Does not reload; it shows whatever documentList the observer last filled.
     */
    private void showDocuments() {
        viewMode = 6;
        handler.sendEmptyMessage(6);
    }

    /**
     * A held dialog is neither rebuilt nor shown again. dismissLoadingDialog clears the field,
     * also when back has already hidden the dialog, so the next call builds a new one. It is
     * cancelable, so back can hide it while the copy goes on.
     */
    private void showLoadingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.belnenex_loading_title));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            if (!isFinishing()) progressDialog.show();
        }
    }

    /**
     * Only entries that fileManager.listVisibleFiles returns for the folder are listed.
     */
    private void showFolder(File directory) {
        viewMode = 1;
        currentFiles.clear();//currentFiles装的本地浏览页面时所有的文件
        currentFiles.addAll(fileManager.listVisibleFiles(directory));//过滤出可见文件加进currentFiles集合
        handler.sendEmptyMessage(1);//文件列表
    }

    private void showPhotos() {
        viewMode = 2;
        handler.sendEmptyMessage(2);//相册列表
    }

    private void showImages() {
        viewMode = 3;
        handler.sendEmptyMessage(3);
    }

    /**
     * With one storage root its contents are opened directly; with several, the roots themselves
     * are listed as entries.
     */
    private void showRoot() {
        if (rootFiles.size() == 1) {
            this.showFolder(rootFiles.get(0));//文件列表
        } else {
            viewMode = 1;
            currentFiles.clear();
            currentFiles.addAll(rootFiles);
            handler.sendEmptyMessage(1);
        }
    }

    private void showVideos() {
        viewMode = 5;
        handler.sendEmptyMessage(5);
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not already running; the binder arrives later
     * in serviceConnection.
     */
    private void bindWebServer() {
        bindService(new Intent(ProFileActivity.this, WebServer.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void cancelFileScan() {
        if (fileManager != null) {
            fileManager.cancelScan();
        }
    }

    /**
     * Any exception from release is swallowed, so finish goes on to completion.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Resets all six tabs to the normal size and 0.6 alpha, then enlarges and fully shows the one
     * matching viewMode; modes 2 and 3 both highlight the photo tab. It must run after viewMode is
     * set. The picker button stays hidden except in mode 6 on devices that support it.
     */
    private void updateTabStyles() {

        musicView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(R.dimen.file_text_size));
        this.videoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(R.dimen.file_text_size));
        this.documentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(R.dimen.file_text_size));
        this.photoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(R.dimen.file_text_size));
        this.directoryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(R.dimen.file_text_size));
        this.toolsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(R.dimen.file_text_size));

        musicView.setAlpha(0.6f);
        this.videoView.setAlpha(0.6f);
        this.documentView.setAlpha(0.6f);
        this.photoView.setAlpha(0.6f);
        this.directoryView.setAlpha(0.6f);
        this.toolsView.setAlpha(0.6f);

        docsPickerButton.setVisibility(View.GONE);
        if (viewMode == 4) {
            musicView.setAlpha(1f);
            musicView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(
                    R.dimen.file_text_size_selected));
        }
        if (viewMode == 5) {
            videoView.setAlpha(1f);
            videoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(
                    R.dimen.file_text_size_selected));
        }
        if (viewMode == 6) {
            documentView.setAlpha(1f);
            documentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(
                    R.dimen.file_text_size_selected));
            if (DeviceUtil.isDocsPickerSupported()) {
                docsPickerButton.setVisibility(View.VISIBLE);
            }
        }
        if (viewMode == 3 || viewMode == 2) {
            photoView.setAlpha(1f);
            photoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(
                    R.dimen.file_text_size_selected));
        }
        if (viewMode == 1) {
            directoryView.setAlpha(1f);
            directoryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(
                    R.dimen.file_text_size_selected));
        }
        if (viewMode == 7) {
            toolsView.setAlpha(1f);
            toolsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProFileActivity.this.getResources().getDimension(
                    R.dimen.file_text_size_selected));
        }

        // The loading bar belongs to the tools tab, so any other tab hides it.
        if (!toolsShown) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * The isShowing check skips dismiss when back already hid the dialog, and the field is cleared
     * in every case so showLoadingDialog builds a new one next time.
     */
    private void dismissLoadingDialog() {
        if (progressDialog != null && !isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Modal, with no outside dismissal; Yes asks the remote side to save the file and opens
     * CopyFileActivity with its path under the saveFile extra, and Cancel only closes the dialog.
     */
    private void showSaveDialog(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips)
                .setMessage(getString(R.string.save_file) + " " + file.getName() + "?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        tvRemoteManager.saveFile(file);
                        Intent intent = new Intent(ProFileActivity.this, CopyFileActivity.class);
                        intent.putExtra("saveFile", file.getPath());
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * viewMode is stored before the network check, so the tab is highlighted by the following
     * updateTabStyles even when offline, while only a permission request is made. Mode 3 has no
     * case and shows nothing here.
     */
    private void switchMode(int mode) {
        this.viewMode = mode;
        if (NetworkUtil.isConnected(this)) {
            switch (mode) {
                case 4:
                    showMusic();
                    break;
                case 1:
                    showRoot();
                    break;
                case 5:
                    showVideos();
                    break;
                case 6:
                    showDocuments();
                    break;
                case 2:
                    showPhotos();
                    break;
                case 7:
                    showTools();
                    break;
            }
        } else {
            PermissionCheck.requestPermissions(this);
        }
    }

    /**
     * Maps the item to the cast type given to requestCast: 1 image, 2 audio, 3 video, 0 otherwise.
     * Tabs decide it directly; local and tools modes fall back to the MIME type, for example a
     * file with MIME type audio/mpeg in mode 1 gives 2.
     */
    private int getFileType(File file) {
        int castType = 0;
        switch (viewMode) {
            case 3:
            case 2:
                castType = 1;
                break;
            case 4:
                castType = 2;
                break;
            case 5:
                castType = 3;
                break;
            case 6:
                castType = 0;
                break;
            default:
                String mimeType = MimeTypes.getMimeType(file.getAbsolutePath());
                if (mimeType.contains("audio")) {
                    castType = 2;
                } else if (mimeType.contains("video")) {
                    castType = 3;
                } else if (mimeType.contains("image")) {
                    castType = 1;
                }
        }
        return castType;
    }

    /**
     * position indexes the list backing the current tab; modes 2 and 7 return null, which openItem
     * and onItemLongClick treat as nothing to do.
     */
    private File getFileAt(int position) {
        switch (viewMode) {
            case 4:
                return musicList.get(position).getFile();
            case 5:
                return videoList.get(position).getFile();
            case 6:
                return documentList.get(position).getFile();
            case 3:
                return imageList.get(position).getFile();
            case 1:
                return currentFiles.get(position);
            default:
                return null;
        }
    }

    /**
     * When the cached app list belongs to the current host, message 8 is posted at once and no
     * request is sent.
     */
    private void checkConnection() {
        if (isHostMatched()) {
            handler.sendEmptyMessage(8);
        } else {
            connectServer();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_pro_file;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Lets the main thread do disk and network I/O, which happens on it through calls such as
        // isHostMatched from onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(true);

        // initViewModel sets contextApp and tvRemoteManager, which checkConnection and the views'
        // handlers use, so it runs first.
        initViewModel();
        initViews();
        checkConnection();
        PermissionCheck.requestPermissions(this);

        bindWebServer();
        PermissionCheck.ensureStartup(this);
    }

    /**
     * Each observer replaces its list's contents and redraws only when its own tab is current;
     * LiveData delivers to them only while this activity's lifecycle is active.
     */
    private void initViewModel() {
        contextApp = (ContextApp) getApplication();
        tvRemoteManager = new RemoteController(contextApp);
        currentFiles = new ArrayList<File>();
        analytics = FirebaseAnalytics.getInstance(this);
        String name = ProFileActivity.class.getSimpleName();
        analytics.setCurrentScreen(this, name, null);
        fileViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(MediaViewModel.class);
        //相册列表
        fileViewModel.getPhotoFolders().observe(this, allPhotos -> {
            photoList.clear();
            photoList.addAll(allPhotos);
            // Mode 3 is excluded so that opening an album is not replaced by the album list when
            // photo data arrives; only mode 2 redraws.
            if (viewMode != 3) {
                if (viewMode == 2) {
                    showPhotos();
                }
            }
        });

        fileViewModel.getAudioItems().observe(this, allAudios -> {
            musicList.clear();
            musicList.addAll(allAudios);
            if (viewMode == 4) {
                showMusic();
            }
        });

        fileViewModel.getVideoItems().observe(this, allVideos -> {
            videoList.clear();
            videoList.addAll(allVideos);
            if (viewMode == 5) {
                showVideos();
            }
        });

        fileViewModel.getDocumentItems().observe(this, allDocuments -> {
            documentList.clear();
            documentList.addAll(allDocuments);
            if (viewMode == 6) {
                showDocuments();
            }
        });
    }

    /**
     * Looks up the tab labels, the list and the three grids, wires this activity as their listener
     * and creates every adapter except the ones for the media observers' data, which arrive later.
     */
    private void initViews() {
        directoryView = findViewById(R.id.tv_file_directory);
        directoryView.setSelected(true);
        //本地--文件列表
        fileList = findViewById(R.id.lv_file_list);
        //相册--网格
        fileGrid = findViewById(R.id.gv_file_grid);
        //视频--网格
        videoGrid = findViewById(R.id.gridview_video_pro);

        fileListAdapter = new FileListAdapter(ProFileActivity.this);
        fileList.setAdapter(fileListAdapter);
        fileList.setOnItemClickListener(ProFileActivity.this);
        fileList.setOnItemLongClickListener(ProFileActivity.this);

        imageGridAdapter = new ImageSortAdapter(this);
        photoAdapter = new PhotoFolderAdapter(this);
        audioAdapter = new AudioAdapter(ProFileActivity.this);
        documentAdapter = new DocumentAdapter(this);

        fileGrid.setOnItemClickListener(this);
        fileGrid.setOnItemLongClickListener(ProFileActivity.this);
        // The grid starts with the image adapter; handler swaps in the album adapter for mode 2.
        fileGrid.setAdapter(imageGridAdapter);

        videoAdapter = new VideoAdapter(this);
        videoGrid.setOnItemClickListener(this);
        videoGrid.setOnItemLongClickListener(ProFileActivity.this);
        videoGrid.setAdapter(videoAdapter);

        toolsGrid = findViewById(R.id.gv_tools_grid);
        loadingBar = findViewById(R.id.pb_tools_loading);
        toolsAdapter = new ToolsGridAdapter(toolsData, ProFileActivity.this);
        toolsGrid.setAdapter(toolsAdapter);
        toolsGrid.setOnItemClickListener(this);

        directoryView.setOnClickListener(this);
        photoView = findViewById(R.id.tv_file_photo);//相册
        photoView.setOnClickListener(this);
        musicView = findViewById(R.id.tv_file_music);//音乐
        musicView.setOnClickListener(this);
        videoView = findViewById(R.id.tv_file_video);//视频
        videoView.setOnClickListener(this);
        documentView = findViewById(R.id.tv_file_document);//文档
        documentView.setOnClickListener(this);
        docsPickerButton = findViewById(R.id.btn_profile_docs_picker);//文档选择器按钮
        if (DeviceUtil.isDocsPickerSupported()) {
            docsPickerButton.setOnClickListener(this);
            // Registration happens during onCreate, as the Activity Result API requires before the
            // activity starts; the launcher stays null on devices without picker support.
            docsPickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                    this::saveDocument);
        }
        toolsView = findViewById(R.id.tv_file_tools);//工具
        toolsView.setOnClickListener(this);
    }

    /**
     * Event types 1 and 11 both close the activity; any other type is ignored.
     */
    @Subscribe
    public void eventRecv(EventMessage msg) {
        switch (msg.getType()) {
            case 1:
                finish();
                break;
            case 11:
                finish();
                break;
        }
    }

    /**
     * Renders one cell per app with its icon and name, reusing cells through ToolViewHolder tags.
     */
    private class ToolsGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private Context context;
        private ArrayList<AppInfoLoader.AppInfo> tools;
        class ToolViewHolder {
            ImageView icon;
            TextView label;
        }

        ToolsGridAdapter(AppInfoLoader loader, Context context) {
            this.context = context;
            tools = loader.apps;
            inflater = LayoutInflater.from(ProFileActivity.this);
        }

        @Override
        public int getCount() {
            // Counts the list taken at construction, which onRefresh compares with toolsData.apps
            // to decide whether to redraw.
            return tools.size();
        }

        @Override
        public Object getItem(int position) {
            return tools.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ToolViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_grid_item, parent, false);
                holder = new ToolViewHolder();
                holder.icon = convertView.findViewById(R.id.iv_tools_grid_item);
                holder.label = convertView.findViewById(R.id.tv_tools_grid_item);
                convertView.setTag(holder);
            } else {
                holder = (ToolViewHolder) convertView.getTag();
            }

            // The icon bytes are decoded again on every bind; an empty array yields a null bitmap.
            Bitmap b = decodeBitmap(tools.get(position).icon);
            BitmapDrawable icon = new BitmapDrawable(context.getResources(), b);
            holder.icon.setImageDrawable(icon);
            holder.label.setText(tools.get(position).name);

            return convertView;
        }
    }

    /**
     * Returns null for an empty array, and decodeByteArray also returns null for bytes it cannot
     * decode.
     */
    private Bitmap decodeBitmap(byte[] icon) {
        if (icon.length != 0) {
            return BitmapFactory.decodeByteArray(icon, 0, icon.length);

        }
        return null;
    }

    /**
     * An entry with this name, in any case, stands for the way up in local listings, used by
     * openItem and the back key.
     */
    private boolean isParentEntry(File file) {
        return file.getName().equalsIgnoreCase(".#");
    }

    /**
     * Exit activity.
     */
    private void exitActivity() {
        finish();
    }

    /**
     * Each call starts a new AppInfoThread on the app's current control socket; a null socket is
     * passed on as is. The catch covers failures starting the thread and only shows a toast.
     */
    private void connectServer() {
        Socket s = contextApp.getControlSocket();

        try {
            AppInfoThread getInfo = new AppInfoThread(s);
            getInfo.start();
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.makeToast(this,
                    getText(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * dir is the folder that contains the marker entry's path; if that folder is a storage root,
     * the root list is shown instead of its contents.
     */
    private void navigateUp(File item) {
        File dir = item.getParentFile();
        if (fileManager.isStorageRoot(dir)) {
            showRoot();
        } else {
            showFolder(dir);
        }
    }

    /**
     * 从文档选择器复制文件并打开
     */
    private void saveDocument(Uri uri) {
        // A null Uri means the picker returned no document, so nothing is copied.
        if (uri == null) {
            return;
        }
        // Disabled until message 13 so a second pick cannot start while a copy is running.
        docsPickerButton.setEnabled(false);
        handler.sendEmptyMessage(12);
        FileUtils.copyUriToFile(this, uri, new FileUtils.ResultCallback() {//获取本地文件
            @Override
            public void onError(Exception e) {
                Log.e("Kai", "save file error=" + e.getMessage());
                handler.sendEmptyMessage(13);
            }

            @Override
            public void onSuccess(File file) {
                handler.sendEmptyMessage(13);
                openFile(file);
            }
        });
    }

    /**
     * Both branches wait for the device to be ready, then store the file in contextApp, tell the
     * remote side to open it and finish. The host-feature branch passes the cast type from
     * getFileType; the other connects to the stored device IP.
     */
    private void openFile(final File file) {//打开选择的本地文档或者媒体文件
        if (FeatureFlags.isHostFeatureEnabled()) {
            requestCast(getFileType(file), new ReadyListener() {
                @Override
                public void onReady() {
                    contextApp.setDataFile(file);
                    tvRemoteManager.openFile(file);
                    finish();
                }
            });
        } else {
            new ControlRequestManager(this).connect(contextApp.getDeviceIp(), new ControlRequestManager.ConnectListener() {
                @Override
                public void onProceed() {
                    contextApp.setDataFile(file);
                    tvRemoteManager.openFile(file);
                    finish();
                }
            });
        }
    }

    /**
     * Used in album mode: the folder of the tapped image and the names of all album images in grid
     * order are sent, with index as the selected position, so the sort done on opening the album
     * decides what index means.
     */
    private void sendImageBrowse(int index) {
        File image = imageList.get(index).getFile();
        String dirPath = image.getParentFile().getPath();//图片所在目录
        List<String> nameList = new ArrayList<String>();
        for (PhotoItem item : imageList) {
            nameList.add(item.getName());
        }
        sendOpenImages(dirPath, nameList, index);
    }

    /**
     * Sends only the image entries of the local listing and turns the list position into an image
     * index. Example: files [.#, a.jpg, b.txt, c.png] with index 3 send names [a.jpg, c.png] and
     * index 1. The listing is read from fileListAdapter, the data on screen.
     */
    private void sendImagesFromDir(File file, int index) {
        contextApp.setDataFile(file);
        pendingImages.clear();
        int pos;
        int fileIndex;
        int imageCount;

        fileIndex = 0;
        pos = 0;
        imageCount = 0;
        List<File> files = fileListAdapter.getFiles();
        List<String> names = new ArrayList<String>();

        for (File item : files) {
            // The check runs before imageCount is incremented, so imageCount is the number of images
            // before the tapped one.
            if (index == pos) {
                fileIndex = imageCount;//被点击的文件在图片列表中的位置
            }
            pos++;
            String mimeType = MimeTypes.getMimeType(item.getAbsolutePath());
            if (mimeType.contains("image")) {//只发送图片文件
                pendingImages.add(item);
                names.add(item.getName());
                imageCount++;
            }
        }

        // file.getParent() is used as the folder for every name sent.
        sendOpenImages(file.getParent(), names, fileIndex);
    }

    // 按1024字符分段发送OpenImages命令
    private void sendOpenImages(String dir, List<String> names, int selected) {
        Socket s = contextApp.getControlSocket();

        if (s == null) {
            return;
        }

        String dat;
        String msg;
        String id;
        byte[] bs;
        int w;
        int n;

        try {
            msg = PathEncoder.encode(dir) +
                    "\r\n" + PathEncoder.encode(GlobalState.externalDir) + "\r\n" + selected + "\r\n" + PathEncoder.encode(names.toString()) + "\r\n" + "\r\n";

            w = 1024;
            // The chunk count always includes one extra: 2500 characters give 2500/1024+1 = 3
            // chunks of 1024, 1024 and 452, and exactly 2048 characters also give 3, the last one
            // empty.
            n = msg.length() / w + 1;

            for (int i = 0; i < n; i++) {
                // Each chunk carries a header of OpenImages, its index and the total count; all
                // but the last get an extra blank line, while the last already ends with the
                // message's own blank line.
                if (i == n - 1) {
                    id = "OpenImages\r\n" + i + "\r\n"
                            + n + "\r\n";
                    dat = msg.substring(i * w, msg.length());
                    // getBytes uses the platform default charset, so the split is by characters,
                    // not bytes.
                    bs = (id + dat).getBytes();
                    s.getOutputStream().write(bs);
                    s.getOutputStream().flush();
                } else {
                    id = "OpenImages\r\n" + i + "\r\n"
                            + n + "\r\n";
                    dat = msg.substring(i * w, i * w + w);
                    bs = (id + dat + "\r\n" + "\r\n").getBytes();
                    s.getOutputStream().write(bs);
                    s.getOutputStream().flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cast type 1 is requested directly since album mode only holds images.
     */
    private void openGridImage(final int index) {
        if (FeatureFlags.isHostFeatureEnabled()) {
            requestCast(1, new ReadyListener() {
                @Override
                public void onReady() {

                    sendImageBrowse(index);
                    finish();
                }
            });
        } else {
            new ControlRequestManager(this).connect(contextApp.getDeviceIp(), new ControlRequestManager.ConnectListener() {
                @Override
                public void onProceed() {
                    sendImageBrowse(index);
                    finish();
                }
            });
        }
    }

    /**
     * index is the tapped position in the local listing, turned into an image index in
     * sendImagesFromDir.
     */
    private void openImage(final File file, final int index) {
        if (FeatureFlags.isHostFeatureEnabled()) {
            requestCast(1, new ReadyListener() {
                @Override
                public void onReady() {
                    sendImagesFromDir(file, index);
                    finish();
                }
            });
        } else {
            new ControlRequestManager(this).connect(contextApp.getDeviceIp(), new ControlRequestManager.ConnectListener() {
                @Override
                public void onProceed() {

                    sendImagesFromDir(file, index);

                    finish();
                }
            });
        }
    }

    /**
     * The command string is handed to MsgPassService in the command extra; this method does not
     * wait for delivery.
     */
    private void sendCommand(String cmd) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", cmd);
        startService(intent);
    }

    /**
     * Wraps the package name in a command frame ending with a blank line.
     */
    private void sendAppEvent(String app) {
        sendCommand("STARTAPPEVNET\r\n" + app + "\r\n\r\n");
    }

    /**
     * Does not reconnect itself. After retries have run out it posts message 11 one second later
     * so the error appears over the freshly shown grid; toolsShown is set only after message 10 is
     * posted.
     */
    private void showTools() {
        viewMode = 7;

        if (!dataLoaded) {
            loadingBar.setVisibility(View.VISIBLE);//显示动画条
        }
        if (pendingRetry) {
            // Delivered after this method returns, when toolsShown is already true.
            handler.sendEmptyMessageDelayed(11, 1000);
        }
        handler.sendEmptyMessage(10);
        toolsShown = true;
    }

    private void showMusic() {
        viewMode = 4;
        handler.sendEmptyMessage(4);
    }
    void showStoragePermissionRationale() {//权限拒绝弹窗
        DialogUtil.makeInfo(ProFileActivity.this, getString(R.string.permission_storage_rationale)).show();
    }

    /**
     * Chooses the camera folder: the second-card path if it exists as a non-empty directory, else
     * external_sd under primary storage if that qualifies, else DCIM/Camera on primary storage.
     * The path is lowercased before it is sent to the caching service in this app's package.
     */
    public void startCameraCache() {
        String dir = "/storage/sdcard1/DCIM/Camera";

        File newdir = new File(dir);
        if (!newdir.exists() || !newdir.isDirectory() || newdir.length() <= 0) {
            //check to see whether the 2nd sdcard exist;
            newdir = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd" + "/DCIM/Camera");
            if (newdir.exists() && newdir.isDirectory() && newdir.length() > 0) {
                dir = Environment.getExternalStorageDirectory().toString() + "/external_sd" + "/DCIM/Camera";
            } else {
                dir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
            }
        }

        Intent cacheService = new Intent("com.zalletia.belnenex.intent.CACHE_1920X1080");
        cacheService.setPackage(ProFileActivity.this.getPackageName());
        cacheService.putExtra("dir", dir.toLowerCase());
        startService(cacheService);
        Log.e("Sam", "startService: ProFileActivity2 = " + dir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result for request code 10 closes this activity; super still receives every
        // result.
        if (resultCode == RESULT_CANCELED && requestCode == 10) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * fileManager and rootFiles are created only here, once. showRoot, showFolder, navigateUp
     * and the back key in modes 1 and 3 need this to have run. Documents are scanned only when the
     * picker is unsupported; otherwise the document tab relies on the picker.
     */
    public void initAndLoad() {
        if (fileManager == null) {
            fileManager = FileManager.getInstance(this);
        }

        if (rootFiles == null) {
            rootFiles = fileManager.getStorageRoots();
        }

        // These loads run asynchronously; results come back through the observers set up in
        // initViewModel.
        fileViewModel.loadPhotosAsync();
        fileViewModel.loadAudioAsync();
        fileViewModel.loadVideosAsync();
        if (!DeviceUtil.isDocsPickerSupported()) {
            fileViewModel.loadDocumentsAsync();
        }

        // showRoot sets viewMode to 1 before updateTabStyles reads it.
        showRoot();
        updateTabStyles();
    }


    /**
     * Succeeds only if both cached files exist, the stored IP text equals the control socket's
     * remote address ignoring case, and the cached app data passes isValid. On success the data is
     * parsed into toolsData.apps as a side effect; a null control socket gives false.
     */
    boolean isHostMatched() {
        byte[] ip = toolsData.readIpFile();

        if (ip != null) {
            String ipStr = new String(ip);
            Socket controlSocket = contextApp.getControlSocket();
            if (controlSocket == null) {
                return false;
            }
            boolean matched = controlSocket.getInetAddress().getHostAddress().equalsIgnoreCase(ipStr);
            if (!matched) {
                return false;
            }
        } else {
            return false;
        }

        byte[] appInfo = toolsData.readAppsFile();

        if (appInfo != null) {
            //校验信息完整性
            if (toolsData.isValid(appInfo)) {
                toolsData.parseApps(appInfo);
                return true;
            } else return false;
        }

        return false;
    }

    /**
     * @param s
     * @return <code>true</code> if the returned data is valid.
     */
    boolean receiveToolsInfo(Socket s) {
        boolean recvOk = true;
        // The flag is true only while this read runs and is set back to false on every exit path.
        RemoteController.enabled = true;

        int size = 4096;
        byte[] buffer = new byte[size];
        Socket controlSocket = contextApp.getControlSocket();
        int cnt = 0;
        int len;

        // Both are emptied before reading, so a failed read leaves the tools list empty rather
        // than stale. The list the tools grid shows changes only on the main thread, with the grid
        // told.
        responseBuffer.reset();
        runOnUiThread(() -> {
            toolsData.apps.clear();
            toolsAdapter.notifyDataSetChanged();
        });

        try {
            // Reads until the stream ends or the byte count reaches the total length read from the
            // start of the buffer. Example: a 10000-byte reply read as 4096, 4096 and 1808
            // continues at 4096 and 8192 and stops at 10000. A read timeout throws and ends in
            // false.
            while (true) {
                len = s.getInputStream().read(buffer);
                if (len == -1) {
                    break;
                }

                responseBuffer.write(buffer, 0, len);
                cnt += len;

                int totalLen;
                totalLen = AppInfoLoader.readInt(responseBuffer.toByteArray(), 0);
                if (cnt < totalLen) {
                    continue;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            RemoteController.enabled = false;
            return false;
        }

        // Validation runs on this thread, while parsing and the adapter update run on the main
        // thread with a copy of the bytes taken here.
        recvOk = toolsData.isValid(responseBuffer.toByteArray());

        if (recvOk) {
            byte[] reply = responseBuffer.toByteArray();
            runOnUiThread(() -> {
                toolsData.parseApps(reply);
                toolsAdapter.notifyDataSetChanged();
            });
            //将信息写入本地文件
            toolsData.writeAppsFile(responseBuffer.toByteArray());
            // Caches the reply and the current control socket's host address, which isHostMatched
            // later compares against to skip the request.
            toolsData.writeIpFile(controlSocket.getInetAddress().getHostAddress().getBytes());
        }
        RemoteController.enabled = false;
        return recvOk;
    }

    /**
     * Runs the tools-list request off the main thread and reports only through handler: message 8
     * on success, 9 on failure. With a null socket only the drain runs and no message is posted.
     */
    private class AppInfoThread extends Thread {
        Socket s;
        AppInfoThread(Socket s) {
            this.s = s;
        }

        @Override
        public void run() {
            // Drains first so bytes left on the connection are not read as the start of the reply.
            drainSocket();

            if (s != null) {//向服务器请求应用列表
                try {
                    // A 3 second timeout bounds each read in receiveToolsInfo; a failed write is
                    // only logged and the read is still attempted.
                    s.setSoTimeout(3000);
                    s.getOutputStream().write(("GETAPPINFOSEVNET\r\n1\r\n\r\n").getBytes());
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (receiveToolsInfo(s)) {
                    handler.sendEmptyMessage(8);
                } else {
                    handler.sendEmptyMessage(9);
                }
                try {
                    // The timeout goes back to 500 ms after the exchange.
                    s.setSoTimeout(500);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 读空控制连接中残留的数据，直到超时或连接关闭
    void drainSocket() {
        // The socket is fetched from contextApp on each use. Each read waits at most 500 ms, and
        // the timeout surfaces as an IOException, so it returns 500 ms after the last byte or as
        // soon as the stream ends, leaving the timeout at 500 ms.
        if (contextApp.getControlSocket() != null) {
            byte[] tmp = new byte[1024];
            while (true) {
                try {
                    contextApp.getControlSocket().setSoTimeout(500);
                    if (contextApp.getControlSocket().getInputStream().read(tmp) == -1) {
                        return;
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    @Override
    public void finish() {
        // Also reached through exitActivity and the open callbacks; after the normal finish it
        // stops any file scan and releases the wake lock.
        super.finish();
        cancelFileScan();
        releaseWakeLock();
    }

    @Override
    public void onClick(View v) {
        // Cleared for every tab; the tools case sets it again inside showTools.
        toolsShown = false;

        switch (v.getId()) {
            case R.id.tv_file_directory://本地
                switchMode(1);
                break;
            case R.id.tv_file_music:
                switchMode(4);
                break;
            case R.id.tv_file_video://视频
                switchMode(5);
                break;
            case R.id.tv_file_document://文档
                switchMode(6);
                break;
            case R.id.tv_file_photo://相册
                switchMode(2);
                break;
            case R.id.btn_profile_docs_picker://文档投屏的选择器
                // The button listener is only set when the picker is supported, so the launcher is
                // non-null here. The MIME types limit the picker to Word, PowerPoint, Excel and
                // PDF files.
                String[] documentTypes = new String[]{
                        "application/msword",//doc
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",//docx
                        "application/mspowerpoint",//ppt
                        "application/vnd.ms-powerpoint",//ppt
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation",//pptx
                        "application/vnd.ms-excel",//xls
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",//xlsx
                        "application/pdf",//pdf
                };
                docsPickerLauncher.launch(documentTypes);
                break;
            case R.id.tv_file_tools://工具
                // The tools tab skips switchMode, so it has no network check.
                showTools();
                break;
        }

        // Runs after the mode change so the new viewMode is highlighted.
        updateTabStyles();
    }

    /**
     * Resolves the item for the current tab, then goes up for the parent marker, into folders,
     * sends images with their folder's other images, and opens anything else as a single file.
     */
    public void openItem(final int position) {
        File item = this.getFileAt(position);
        if (item == null) {
            Log.e("castapp", "cant get file!!!");
            return;
        }

        if (isParentEntry(item)) {    //handle the parent entry in local file browsing mode;
            navigateUp(item);
        } else if (item.isDirectory()) {
            showFolder(item);
        } else {
            final String mimeType = MimeTypes.getMimeType(item.getAbsolutePath());
            if (mimeType.contains("image")) {
                openImage(item, position);
            } else {
                openFile(item);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch is by the id of the tapped view: the list and video grid open items, the shared
        // file grid depends on viewMode, and the tools grid starts an app.
        switch (parent.getId()) {
            case R.id.lv_file_list:
            case R.id.gridview_video_pro:
                openItem(position);
                break;
            case R.id.gv_file_grid:
                switch (viewMode) {
                    case 2://相册列表，单项
                        AlbumItem album = (AlbumItem) photoAdapter.getItem(position);//获取当前项
                        File folder = album.getFile();
                        imageList.clear();
                        // Copies the album's items so later changes to imageList do not touch the
                        // album.
                        imageList.addAll(album.getItems());
                        // Sorted by time so grid positions match the order sendImageBrowse sends.
                        Collections.sort(imageList, new FileItemTimeComparator());
                        showImages();
                        Intent cacheService = new Intent("com.zalletia.belnenex.intent.CACHE_1920X1080");
                        cacheService.setPackage(ProFileActivity.this.getPackageName());
                        // Starts caching for the opened album's folder; unlike startCameraCache,
                        // the path is not lowercased.
                        cacheService.putExtra("dir", folder.getAbsolutePath());
                        startService(cacheService);
                        break;
                    case 3:
                        openGridImage(position);
                        break;
                }
                break;
            case R.id.gv_tools_grid:
                // Sends the app's package name to start it on the device and closes this screen.
                sendAppEvent(toolsData.apps.get(position).packageName);
                finish();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Modes 2 and 7 give null and return false, leaving the event unconsumed.
        final File file = getFileAt(position);
        if (file == null) {
            return false;
        }

        if (FeatureFlags.isHostFeatureEnabled()) {
            requestCast(getFileType(file), new ReadyListener() {
                @Override
                public void onReady() {
                    showSaveDialog(file);
                }
            });
        } else {
            showSaveDialog(file);
        }

        // Returning true consumes the long press so no click follows.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In album images, back goes to the album list; currentFiles is refilled from
            // fileManager's pinned files while the grid shows photoList.
            if (viewMode == 3) {
                viewMode = 2;
                currentFiles.clear();
                currentFiles.addAll(fileManager.getPinnedFiles());
                handler.sendEmptyMessage(2);
            } else if (viewMode == 1) {
                // An empty local listing exits; otherwise a parent marker in first place goes up a
                // folder and anything else exits.
                if (currentFiles.size() < 1) {
                    exitActivity();
                    return true;
                }

                File first = currentFiles.get(0);
                if (first != null && isParentEntry(first)) {
                    navigateUp(first);
                } else {
                    exitActivity();
                }
            } else {
                exitActivity();
            }
            return true;
        }
        // Only the back key is handled here; other keys keep their default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // Redraws the current tab when FileManager reports a change; modes 1 and 3 are not
        // redrawn, and the tools tab only when its adapter's list size differs from
        // toolsData.apps.
        switch (viewMode) {
            case 2:
                showPhotos();
                break;
            case 6:
                showDocuments();
                break;
            case 4:
                showMusic();
                break;
            case 5:
                showVideos();
                break;
            case 7:
                if (toolsData.apps.size() != toolsAdapter.tools.size()) {
                    showTools();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionCheck receives the request code and grant results after the default handling.
        PermissionCheck.onPermissionsResult(this, requestCode, grantResults);
    }

}
