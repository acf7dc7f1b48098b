/*
 * Shows a swipeable gallery of image files and mirrors each action to a remote receiver over the
 * control socket held by contextApp. A selected file is opened on the receiver by handler message
 * 3, which sends an Openfile command along with the paths of the files on either side. The rotate
 * buttons and the MyGallery pinch and pan callbacks send rotate, scale and translate commands.
 * Play starts a PositionPoller and autoPlayLoop on executor threads; they share playing,
 * currentIndex and currentPosReply, and the loop advances the main thread through message 2.
 * onCreate must call initFromIntent before initViews, because the adapter reads contextApp,
 * hasMedia and closeSocketOnFinish.
 */
package com.belnenex.clientv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import app.control.ControlRequestManager;

import base.bus.event.EventMessage;

import com.zalletia.escreen.storage.StorageUtils;
import com.belnenex.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ImageControl extends Activity implements AdapterView.OnItemSelectedListener,
		View.OnClickListener, MyGallery.GalleryListener {

	private MyGallery gallery;
	private FileGalleryAdapter adapter;
	private LinearLayout leftButton, upturnButton, rightButton, playButton, stopButton, closeButton;
	private AlwaysMarqueeTextView titleView;
	// firstSelection lets the first selection open at once. playStarted marks that Play was
	// pressed, so the next selection is a one-step move. finishing stops both background loops,
	// and userSelecting ends autoPlayLoop.
	private boolean firstSelection = true, playing, playStarted, finishing, userSelecting;
	// Index into adapter.fileList of the file shown on the receiver; getView also reads it while
	// playing.
	private int currentIndex;
	private ExecutorService executor;
	// Set by the executor task to its own thread, so that a later Play can interrupt it.
	private Thread playThread;
	// The active poller; assigning a new one makes the loop condition of any older poller false.
	private PositionPoller poller;
	// Absolute paths of the neighbouring files, sent with each Open; an empty string at either end
	// of the list.
	private String nextPath="", prevPath = "";
	private ThumbnailCache imageCache;
	private WeakReference<Bitmap> cachedBitmapRef;
	private String currentPosReply;
	// Chooses the 1080p cache folder instead of the 720p one.
	private boolean proDevice;
	// Both come from intent extras; the adapter uses MainActivity.playlist only when hasMedia is
	// true and closeSocketOnFinish is false.
	private boolean hasMedia=false, closeSocketOnFinish;
	// Set when ControlRequestManager reports that control is allowed, so finish skips sending the
	// finish commands.
	private boolean finishedFromService=false;
	private String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	private ContextApp contextApp;

	// Queries the receiver once a second and stores the reply for autoPlayLoop. It stops when
	// finishing, once a later Play has started another poller, on an "@" reply while not playing,
	// on a second short reply, or on the sixth exception.
	private class PositionPoller implements Runnable {

		@Override
		public void run() {
			// Counts short replies (under 10 chars, no "@") since the last "@" reply; other long
			// replies leave it unchanged.
			int countEmpty = 0;
			int exception = 0;
			while (!finishing && poller == this) {
				try {
					// A null reply means there is no control socket; it is still stored, and
					// autoPlayLoop treats it as a failed check.
					String posReply = readCurrentPos();
					Log.d("devlog", "imagecontrol getImageCurrentPos="+posReply);
					currentPosReply = posReply;
					if(currentPosReply!=null){
						GlobalState.missedReplies=0;
						if (currentPosReply.contains("@")) {
							if (!playing) {
								break;
							}
							countEmpty = 0;
						} else if(currentPosReply.length()<10){
								// Example: a reply "ok" sets countEmpty to 1; the next short reply
								// restores the Play button and ends playback.
								if(countEmpty>0){
									handler.sendEmptyMessage(1);
									playing = false;
									break;
								}else{
									countEmpty++;
								}
						}
					}
					// shutdownNow interrupts this sleep; the InterruptedException lands in the
					// catch below like any other error.
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.e("devlog","ReImagePos error happen"+e.getMessage());
					exception++;
					// The counter is never reset, so the six exceptions need not be consecutive.
					if(exception>5)break;
				}
			}
		}
	}

	private class FileGalleryAdapter extends BaseAdapter {

		private Context context;
		private List<File> fileList = new ArrayList<File>();
		private String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		/**
		 * Needs contextApp already set. With no data file the list stays empty. Otherwise it takes
		 * either the playlist or every file in the data file's folder whose MIME type contains
		 * "image", in the order listFiles returns. If the folder listing is null or empty, it
		 * takes the data file alone.
		 */
		public FileGalleryAdapter(Context context) {
			this.context = context;
			File curFile = contextApp.getDataFile();
			if (curFile == null)
				return;
			if (hasMedia&&!closeSocketOnFinish) {
				fileList.addAll(MainActivity.playlist);
			} else {
				if (curFile.getParentFile().listFiles() != null
						&& curFile.getParentFile().listFiles().length > 0) {
					for (File file : curFile.getParentFile().listFiles()) {
						if (MimeTypes.getMimeType(file.getAbsolutePath())
								.contains("image"))
							fileList.add(file);
					}
				}else
					fileList.add(curFile);
			}
		}

		/**
		 * Linear search with File.equals. Returns 0 for null or when the file is absent, so the
		 * gallery then starts at the first item.
		 */
		public int indexOfFile(File dataFile) {
			if(dataFile==null)
				return 0;
			for (int i = 0; i < fileList.size(); i++) {
				if(dataFile.equals(fileList.get(i)))
					return i;
			}
			return 0;
		}

		@Override
		public int getCount() {
			return fileList == null ? 0 : fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File file;
			// While playing, every position shows the file at currentIndex unless a scroll is
			// under way. Clearing scrolling afterwards means only the first getView after a scroll
			// uses the requested position.
			if(playing){
				file = fileList.get(currentIndex);
				if(gallery.scrolling)
					file = fileList.get(position);
			}else{
				file = fileList.get(position);
			}
			gallery.scrolling=false;
			File photo = file;
			String path = proDevice? "/.esharecache/1080p/" : "/.esharecache/720p/";
			String root = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? StorageUtils.primaryPath : externalPath;
			// Example: with externalPath "/storage/emulated/0" and file ".../DCIM/a.jpg" on a
			// non-pro device, the result is root + "/.esharecache/720p/$DCIM$a.jpg". A cached copy
			// is shown when it exists.
			String cachePath = root + path+photo.getAbsolutePath().replace(externalPath, "").replace("/", "$");
			File cacheFile = new File(cachePath);
			if(cacheFile.exists())
				photo = cacheFile;
			Bitmap bitmap = imageCache.decodeForDisplay(photo.getAbsolutePath());
			cachedBitmapRef = new WeakReference<>(bitmap);
			ZoomImageView img;
			if (convertView == null) {
				img = new ZoomImageView(context);
				// A new view tags itself, so a recycled convertView yields the same ZoomImageView
				// through getTag.
				img.setTag(img);
				img.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			} else {
				img = (ZoomImageView) convertView.getTag();
			}
			img.setImageBitmap(cachedBitmapRef.get());
			return img;
		}
	}

	/* 延迟半秒处理选择，避免快速滑动时产生多个查询 */
	private Handler handler = new Handler() {
		// Runs on the main thread. Message 3 opens the current file, message 2 advances during
		// autoplay, and message 1 only swaps the Stop button back to Play without touching
		// playing.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: {
				// prevPath and nextPath were already set by onItemSelected for this index.
				File file = (File)adapter.getItem(currentIndex);
				titleView.setText(file.getName());
				openFile(file);
				break;
			}
			case 2: {
				currentIndex++;
				// Wraps around; with 4 files, index 3 advances to 0, giving prevPath "" and
				// nextPath the file at index 1.
				if (currentIndex >= adapter.fileList.size())
					currentIndex = 0;

				// Neighbour paths go with the Open command. The previous path is set from index 1
				// on, the next path unless this is the last item, and an empty string otherwise.
				if(currentIndex>0){
					File prevFile = (File) adapter.getItem(currentIndex - 1);
					prevPath = prevFile.getAbsolutePath();
				}else
					prevPath="";

				if(currentIndex<adapter.fileList.size()-1){
					File nextFile = (File) adapter.getItem(currentIndex + 1);
					nextPath = nextFile.getAbsolutePath();
				}else
					nextPath="";

				File file = (File)adapter.getItem(currentIndex);
				titleView.setText(file.getName());
				openFile(file);
				// Redraws the items; while playing, getView then shows the file at currentIndex.
				adapter.notifyDataSetChanged();
				break;
			}
			case 1:
				stopButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	// Runs on the poller thread. It writes the query and takes whatever a single read of up to
	// 2048 bytes returns. At end of stream read gives -1, and the String constructor throws, which
	// the poller counts as an exception.
	private String readCurrentPos() throws IOException {
		String posReply = null;
		if(contextApp.getControlSocket()!=null){
			contextApp.getControlSocket().getOutputStream().write("ImageControl\r\nimagecurrentpos \r\n\r\n".getBytes());
			contextApp.getControlSocket().getOutputStream().flush();
			byte[] temp = new byte[2048];
			int len = contextApp.getControlSocket().getInputStream().read(temp);
			posReply = new String(temp,0,len);
		}
		return posReply;
	}

	// Frames a command as a header line, the command followed by a space, and an empty line.
	private void sendCommand(String cmd) {
		sendToSocket("ImageControl\r\n" + cmd + " \r\n\r\n");
	}

	private void sendRotate(int degree) {
		sendToSocket("ImageControl\r\nrotate " + degree + "\r\n\r\n");
	}

	// The floats are formatted by string concatenation, e.g. "scale 1.5 0.25 0.5".
	private void sendScale(float scale, float polX, float polY) {
		String msg = "ImageControl\r\nscale " + scale + " " + polX + " " + polY
				+ "\r\n\r\n";
		sendToSocket(msg);
	}

	private void sendTranslate(float scale, float posX, float posY) {
		String msg = "ImageControl\r\ntranslate " + scale + " " + posX
				+ " " + posY + "\r\n\r\n";
		sendToSocket(msg);
	}

	// Registers with EventBus, which onDestroy undoes. If there is no data file it calls finish,
	// yet onCreate still runs initViews, and the adapter stays empty.
	private void initFromIntent() {
		EventBus.getDefault().register(this);
		proDevice = getApplicationContext().getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE).getBoolean("device_feature_pro", false);
		imageCache = ThumbnailCache.getInstance(getApplicationContext());
		contextApp = (ContextApp) getApplication();
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		if(contextApp.getDataFile()==null){
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		titleView = findViewById(R.id.tv_image_title);
		File file = contextApp.getDataFile();
		if(file!=null)
			titleView.setText(file.getName());
		gallery = findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		leftButton = findViewById(R.id.l_left);
		leftButton.setOnClickListener(this);
		upturnButton = findViewById(R.id.l_upturn);
		upturnButton.setOnClickListener(this);
		rightButton = findViewById(R.id.l_right);
		rightButton.setOnClickListener(this);
		playButton = findViewById(R.id.l_play);
		playButton.setOnClickListener(this);
		stopButton = findViewById(R.id.l_stop);
		stopButton.setOnClickListener(this);
		closeButton = findViewById(R.id.ll_close);
		closeButton.setOnClickListener(this);
		stopButton.setVisibility(View.GONE);
		adapter = new FileGalleryAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		// The selection event that follows reaches onItemSelected with firstSelection still true,
		// so the file opens without delay.
		int index = adapter.indexOfFile(file);
		gallery.setSelection(index);
	}

	private void openFile(File file) {
		String path = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? StorageUtils.primaryPath : externalDir;

		// Same cache name as in getView, plus "DCIM$Camera" is lowercased to "dcim$camera".
		String cachePath = path+(proDevice? "/.esharecache/1080p/" : "/.esharecache/720p/")+ file.getAbsolutePath().replace(externalDir, "").replace("/", "$").replace("DCIM$Camera", "dcim$camera");
		File cacheFile = new File(cachePath);
		// When the cached copy exists, it is sent and becomes the app's data file. Otherwise the
		// original is sent and the cache is asked to build the copy.
		if(cacheFile.exists()) {
			contextApp.setDataFile(cacheFile);
			file = cacheFile;
		}
		else if(proDevice)
			imageCache.cache1080p(file);
		else
			imageCache.cache720p(file);
		String fName = file.getAbsolutePath();
		Log.d("devlog","Imagecontrol openFile, fName="+fName+",lastpath="+prevPath+",nextpath="+nextPath);
		// Sends the encoded path, the MIME type and the encoded neighbour paths as they stand in
		// the fields at the time of the call.
		String cmd = "Open " + PathEncoder.encode(fName) + " "
				+ MimeTypes.getMimeType(fName)+" "+ PathEncoder.encode(prevPath)+" "+PathEncoder.encode(nextPath);
		String msg = "Openfile\r\n" + cmd + "\r\n\r\n";
		sendToSocket(msg);
	}

	// Writes on the caller's thread, which may be the main thread; onCreate's permissive
	// StrictMode policy allows this.
	private void sendToSocket(String msg) {
		// May run before initFromIntent has set contextApp, for example when finish is called
		// early.
		if(contextApp==null)
			contextApp = (ContextApp) getApplication();
		Socket controlSocket = contextApp.getControlSocket();
		// missedReplies is reset after a successful write or an unchecked failure, but not after an
		// IOException, which is only logged.
		if (controlSocket != null) {
			try {
				try {
					controlSocket.getOutputStream().write(msg.getBytes());
					controlSocket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			} catch (Throwable e) {
				GlobalState.missedReplies=0;
				throw e;
			}
			GlobalState.missedReplies=0;
		}
	}

	// Runs on an executor thread. Each round posts message 2 (advance and open), sends "play" and
	// waits 5 s. It continues only if the latest poller reply names the current file and ends with
	// "$". A pinch or user selection stops it, and so does an interrupt (a later Play, or the
	// screen's end).
	private void autoPlayLoop() {
		// playing is cleared by any button click, any selection, the poller, or finish.
		while (playing) {
			if (gallery.pinching||userSelecting) {
				handler.sendEmptyMessage(1);
				playing = false;
				break;
			}
			try {
				// Message 2 is handled on the main thread in its own time, while "play" goes
				// straight out from this thread.
				handler.sendEmptyMessage(2);
				sendCommand("play");
				Thread.sleep(5000);

				if (!finishing) {
					String fileName = ((File) adapter.getItem(currentIndex)).getName();
					// Example: if the current file is "a.jpg", a reply containing "a.jpg" and
					// ending in "$" keeps the loop going; a null reply or a mismatch stops it.
					if((currentPosReply!=null)&&(currentPosReply.contains(fileName))&&(currentPosReply.endsWith("$"))){
						//播放未结束时，继续正常的自动播放
					}else{
						handler.sendEmptyMessage(1);
						playing = false;
						break;
					}
				}
			} catch (InterruptedException e) {
				Log.e("devlog","InterruptedException happen....");
				e.printStackTrace();
				break;
			}
		}
	}

	// Opened by a long press. Yes sends "theme"; the dialog is not shown if the activity is
	// already finishing.
	private void showDesktopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips)
				.setMessage(String.format(getString(R.string.photo_desktop)))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendCommand("theme");
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		AlertDialog ad = builder.create();
		if(!isFinishing())
			ad.show();
	}

	@Override
	public void onTranslate(float scale, float posX, float posY) {
		sendTranslate(scale, posX, posY);
	}

	@Override
	public void onScale(float scale, float polX, float polY) {
		sendScale(scale, polX, polY);
	}

	@Override
	public void onDesktopRequest() {
		showDesktopDialog();
	}

	// Called on every two-finger move; it only restores the Play button, whatever the argument.
	@Override
	public void onGalleryIdle(Boolean pinching) {
		handler.sendEmptyMessage(1);
	}

	// EventBus codes 1 and 10 close this screen; any other code is ignored.
	@Subscribe
	public void eventRecv(EventMessage event){
		int what = event.getCode();
		switch (what){
			case 1:
			case 10:
				finish();
				break;
		}
	}

	@Override
	public void finish() {
		// Set first so that the poller's loop condition fails and autoPlayLoop skips its reply
		// check.
		finishing = true;
		if(ControlRequestManager.getInstance()!=null)
			ControlRequestManager.getInstance().stopWatch();
		if(!finishedFromService){
			// Sent twice, 100 ms apart, on the caller's thread. finish can run more than once
			// (close button, events, onAllowed), and each call sends them again.
			sendCommand("finish");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendCommand("finish");
		}

		playing = false;
		super.finish();
		// Event codes 5 and 0 are not handled by eventRecv here, so they do not call finish again.
		// Errors while closing the socket are ignored.
		if(closeSocketOnFinish){
			EventBus.getDefault().post(new EventMessage(5));
			Socket controlSocket = contextApp.getControlSocket();
			if (controlSocket != null) {
				try {
					controlSocket.getInputStream().close();
					controlSocket.getOutputStream().close();
					controlSocket.close();
				} catch (Exception e) {
				}
			}
			EventBus.getDefault().post(new EventMessage(0));
		}
	}
	
	@Override
	public void onClick(View v) {
		if(TimeUtils.isThrottled())
			return;
		int degree = 0;
		// Cleared for every click, so Play is the only button that leaves autoplay running.
		playing = false;
		switch (v.getId()) {
		case R.id.l_left:
			// Rotation angles: left 270, upturn 180, right 90. Each rotates the local view and
			// sends the same angle.
			degree = 270;
			break;
		case R.id.l_upturn:
			degree = 180;
			break;
		case R.id.l_right:
			degree = 90;
			break;
		case R.id.l_play: {
			// playThread is assigned only once its task is running, so only a loop that has
			// already started can be interrupted here.
			if (playThread != null && playThread.isAlive()) {
				playThread.interrupt();
				playThread = null;
			}
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			playing = true;
			playStarted = true;
			gallery.scrolling=gallery.pinching=false;
			userSelecting = false;
			// The pool is created lazily. After onDestroy shuts it down, isShutdown prevents any
			// new tasks.
			if (executor == null) {
				executor = Executors.newCachedThreadPool();
			}
			if(!executor.isShutdown()){
				// Assigning poller before the new task starts makes any older poller leave its
				// loop.
				executor.execute(poller = new PositionPoller());
				executor.execute(new Runnable() {

					@Override
					public void run() {
						playThread = Thread.currentThread();
						autoPlayLoop();
					}
				});
			}
			break;
		}
		case R.id.ll_close:
			finish();
			break;
		case R.id.l_stop:
			handler.sendEmptyMessage(1);
			break;
		default:
			break;
		}
		if (degree > 0) {
			View selected = gallery.getSelectedView();
			if(selected instanceof ZoomImageView){
				ZoomImageView iv = (ZoomImageView) selected;
				iv.rotateBy(degree);
			}
			sendRotate(degree);
		}
		// Every button except Play brings back the Play button.
		if(!playing)
			handler.sendEmptyMessage(1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Allows the socket writes done on the main thread by sendToSocket.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		super.onCreate(savedInstanceState);

		if(ControlRequestManager.getInstance()!=null){
			ControlRequestManager.getInstance().setAllowedListener(new ControlRequestManager.ControlAllowedListener() {
				@Override
				public void onAllowed() {
					finishedFromService = true;
					finish();
				}
			});
		}

		setContentView(R.layout.imageview);
		// Must come before initViews, because the adapter built there reads contextApp and the
		// intent flags.
		initFromIntent();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Together with shutdownNow, which interrupts the sleeps in both loops, this ends the
		// background tasks.
		finishing = true;
		try {
			if (executor != null)
				executor.shutdownNow();
		} catch (Exception e) {
			if (executor != null)
				executor.shutdownNow();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		userSelecting = true;
		playing = false;
		// The first selection after Play moves one step in the direction of the last swipe, past
		// the end wrapping to 0 and below 0 held at 0. Example: 5 files, index 4, leftward swipe
		// gives 5, which becomes 0. setSelection then produces a normal selection.
		if(playStarted){
			playStarted = false;
			handler.sendEmptyMessage(1);
			if(gallery.swipedRight)
				currentIndex--;
			else
				currentIndex++;

			if(currentIndex<0)
				currentIndex = 0;
			if(currentIndex>=adapter.getCount())
				currentIndex =0;
			gallery.setSelection(currentIndex);
			return;
		}
		if(position>0){
			File lastFile = (File) adapter.getItem(position-1);
			prevPath = lastFile.getAbsolutePath();
		}else
			prevPath="";
		if(position<adapter.fileList.size()-1){
			File nextFile = (File) adapter.getItem(position+1);
			nextPath = nextFile.getAbsolutePath();
		}else
			nextPath="";
		currentIndex = position;

		if(firstSelection){
			firstSelection = false;
			handler.sendEmptyMessage(3);
		}else{
			// Dropping the pending open means that only the last of several quick selections is
			// sent.
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, 550);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
