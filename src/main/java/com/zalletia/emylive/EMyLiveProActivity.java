/*
 * Shows a full-screen camera preview, streams its frames as JPEGs over UDP to a remote device, and
 * can save one still to storage. onCreate sets up the Wi-Fi lock, the wake-up queue, the packet
 * listener and the views, then resumeCamera opens a camera and startStreaming opens the connection
 * hub, the UDP socket and a CaptureThread. The preview callback keeps replacing previewImage with
 * the newest frame, and CaptureThread compresses it and passes it to PacketSender, falling back to
 * a bundled standby image. Taps, pinches, the accelerometer and the orientation listener drive
 * focus, zoom and the rotation sent with each frame. A capture writes the JPEG and queues UI
 * messages that send the file to the remote side and then finish the activity.
 */
package com.zalletia.emylive;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.socket.ConnectionHub;
import com.zalletia.escreen.storage.DoneListener;
import com.zalletia.escreen.storage.PacketSender;
import com.zalletia.escreen.storage.ProgressListener;
import com.zalletia.escreen.storage.StorageUtils;
import com.zalletia.escreen.storage.WifiStateReceiver;
import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.GlobalState;
import com.belnenex.clientv2.MimeTypes;
import com.belnenex.clientv2.PathEncoder;
import com.belnenex.clientv2.R;
import com.belnenex.clientv2.ThumbnailCache;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.FeatureFlags;
import com.belnenex.util.FileUtils;

import app.control.ControlRequestManager;
import base.bus.event.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The camera, audioThread, udpSocket, captureThread and connectionHub are static, so a new
 * instance can see what an earlier one left running. resumeCamera and startStreaming use this to
 * stop a previous capture thread and connection hub before starting their own.
 */
public class EMyLiveProActivity extends Activity
		implements
			OnClickListener,
			DoneListener,
			ProgressListener,
			OnTouchListener, SensorEventListener {

	/**
	 * Every path that releases the camera (surfaceDestroyed, both camera switches, releaseCamera)
	 * also sets it to null, and most callers test for null before use.
	 */
	private static Camera camera;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private WifiManager.WifiLock mWifiLock;

	/**
	 * Created with capacity 10 in onCreate. onProgress offers into it, and CaptureThread polls it
	 * only as a wait that can end early and ignores the values, so offers made while it is full
	 * are dropped.
	 */
	private BlockingQueue<Integer> frameQueue;
	private boolean flashOn;

	private static AudioThread audioThread;

	private static DatagramSocket udpSocket;
	private static CaptureThread captureThread;
	
	/**
	 * Written on the UI thread by requestCapture and resumeCamera, and read and cleared by
	 * CaptureThread.
	 */
	private volatile boolean capturePending;
	
	/**
	 * Null before the first frame and after surfaceDestroyed. While it is null, getPreviewJpeg
	 * returns null and CaptureThread sends the standby image.
	 */
	private YuvImage previewImage;
	/**
	 * Start at 320x240 until configurePreview stores the chosen preview size. They must match the
	 * real frame size, because each YuvImage and the JPEG crop rectangle are built from them.
	 */
	private int previewWidth = 320;
	private int previewHeight = 240;
	private InetAddress remoteAddress;
	private int jpegQuality = 70;
	private PacketSender packetSender = new PacketSender();

	private ContextApp app;
	private static ConnectionHub connectionHub;
	/**
	 * True means the next resumeCamera should start streaming. startStreaming clears it just
	 * before starting a CaptureThread, and both finish and the end of CaptureThread.run set it
	 * again.
	 */
	private volatile boolean needConnect = true;
	private WifiStateReceiver receiver;
	private boolean voiceEnabled;
	private boolean frontCamera;
	
	private int rotation = 0;		
	private RotationListener orientationListener;
	/**
	 * Camera index read by CaptureThread on each frame and by applyDisplayOrientation. It is
	 * volatile because camera switches happen on the UI thread.
	 */
	private volatile int cameraId = 0;
	/**
	 * Scratch buffer passed to sendChunks. Its 1450 bytes match the datagram length used in the
	 * packet listener.
	 */
	private byte[] packetBuffer = new byte[1450];
	
	private ImageView speakerButton;
	private ImageView lightButton;
	private ImageView switchButton;
	private ImageView saveButton;
	
	private TextView zoomText;
		
	/**
	 * Set to 3 on the UI thread when the camera is switched and counted down by CaptureThread.
	 */
	private volatile int skipFrames = 0;	
	private int lastOrientation = 0;
			
	private View rootLayout;
	/**
	 * When true, finish skips posting the close events. It is only set in uiHandler case 1 while
	 * FeatureFlags is enabled.
	 */
	private boolean imageSaved = false;
	
	/**
	 * CaptureThread posts case 0 at once and case 1 after 120 ms, and both run on the main looper.
	 * So the auth command and toast always come before the open-file command, and finish (case 2)
	 * follows 100 ms after that.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				int port = app.getListenPort();
				// Sends the auth command with the app's listen port before the toast shows the
				// saved file name.
				sendAuth(port, "onelong");
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			case 1: {
				File file = new File((String) msg.obj);
				sendOpenFileCommand(file);
				FileUtils.scanFile(EMyLiveProActivity.this, file);
				if (FeatureFlags.isEnabled()) {
					imageSaved = true;
				}
				uiHandler.sendEmptyMessageDelayed(2, 100);
				break;
			}
			case 2:
				finish();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The command is two CRLF-terminated lines and a blank line. The second line is the external
	 * storage path, the port and path, separated by spaces. Nothing is sent when there is no
	 * control socket, and a write failure is only printed.
	 */
	private void sendAuth(int port, String path) {
		Socket socket = app.getControlSocket();
		if (socket != null) {
			String command = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + path + "\r\n\r\n";
			try {
				socket.getOutputStream().write(command.getBytes());
				app.getControlSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must run before resumeCamera, which writes to zoomText. storageDir and zoomLevel are
	 * declared further down but are set when the instance is built, so their values are ready here
	 * and zoomText starts at "× 1".
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initViews() {
		EventBus.getDefault().register(this);
		surfaceView = findViewById(R.id.cameraview);
		rootLayout = findViewById(R.id.root_view);

		surfaceView.setOnClickListener(this);
		surfaceView.setOnTouchListener(this);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		zoomText = findViewById(R.id.tv_camera_zoom);
		zoomText.setText("× " + (int) Math.round(zoomLevel));
		speakerButton = findViewById(R.id.speaker);
		lightButton = findViewById(R.id.light);
		switchButton = findViewById(R.id.switchover);
		saveButton = findViewById(R.id.image_save);
		findViewById(R.id.bottom_bar);
		speakerButton.setOnClickListener(this);
		lightButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// A path under /emulated/0 is rewritten to /sdcard. The non-scoped capture path later
		// builds file names from storageDir.
		if (storageDir.contains("/emulated/0")) {
			storageDir = "/sdcard";
		}
		
		// The belnenex_image folder is created only when external storage is mounted. The
		// non-scoped capture writes into it.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mediaDir = new File(storageDir + "/belnenex_image");
			if (!mediaDir.exists()) {
				mediaDir.mkdirs();
			}
		}	
		
		if (Camera.getNumberOfCameras() < 2) {
			switchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Compresses the whole current frame at jpegQuality. It returns null when no frame exists or
	 * when compression throws, and CaptureThread treats null as a signal to send the standby
	 * image.
	 */
	public byte[] getPreviewJpeg() {
		byte[] jpegData = null;
		if (previewImage != null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, previewWidth, previewHeight);			
			try {
				previewImage.compressToJpeg(rect, jpegQuality, byteStream);				
				jpegData = byteStream.toByteArray();
				byteStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jpegData;
	}

	/**
	 * Reads the raw resource again on each call. A read error gives null, and CaptureThread then
	 * skips that pass.
	 */
	public byte[] getStandbyJpeg() {
		return readStream(getResources().openRawResource(R.raw.emylive_standby));
	}

	/**
	 * Sizes the buffer from available(), reads it in one call and copies it through a
	 * ByteArrayOutputStream. It returns null if an IOException occurs and closes the input stream
	 * only on success.
	 */
	private byte[] readStream(InputStream inStream) {
		byte[] data = null;
		byte[] buffer;
		try {

			buffer = new byte[inStream.available()];
			inStream.read(buffer);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			outStream.write(buffer);
			data = outStream.toByteArray();
			outStream.close();
			inStream.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return data;
	}

	/**
	 * The preview is started in surfaceChanged, which follows creation with the real size, so
	 * surfaceCreated has nothing to do. surfaceDestroyed releases the camera and clears
	 * previewImage, so streaming falls back to the standby image.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Parameters and the display are set first, then restartPreview stops and starts the
			// preview so they take effect.
			configurePreview(width, height);
			restartPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			previewImage = null;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
	};

	/**
	 * Each frame is wrapped as NV21 with the current preview size. That is why previewWidth and
	 * previewHeight must match the size set on the camera.
	 */
	private PreviewCallback previewCallback = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {			
			previewImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);		
		}
	};

	/**
	 * Sets focusReady whether focusing succeeded or not. That ends the capture wait in
	 * CaptureThread and allows the next refocus triggered by the sensor.
	 */
	private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			focusReady = true;
		}
	};

	/**
	 * Upper bound for pinch zoom. When zoom is unsupported it is -1, so onTouch clamps zoomLevel
	 * to -1, and setZoomLevel then returns without changing anything.
	 */
	private int maxZoom = 1;

	/**
	 * Needs a non-null camera. It returns -1 when the camera reports no zoom support.
	 */
	private int getMaxZoom() {
		int zoomMax;
		Camera.Parameters cameraParams = camera.getParameters();
		if (cameraParams.isZoomSupported() == false) {
			zoomMax = -1;
		} else {
			zoomMax = cameraParams.getMaxZoom();
		}
		return zoomMax;
	}

	/**
	 * Does nothing when zoom is unsupported, and throws for levels outside 0 to getMaxZoom.
	 * onTouch clamps to maxZoom before calling, so values it passes stay in range.
	 */
	private void setZoomLevel(int zoomLevel) {
		Camera.Parameters cameraParams = camera.getParameters();
		if (cameraParams.isZoomSupported() == false) {
			return;
		} else {
			int max = cameraParams.getMaxZoom();
			if ((zoomLevel > max) || (zoomLevel < 0)) {
				throw new IllegalArgumentException();
			}
			cameraParams.setZoom(zoomLevel);
			camera.setParameters(cameraParams);

		}

	}

	/**
	 * First pass: among sizes whose width/height ratio is within 0.05 of the target, keep the one
	 * whose height is closest. For a 1280x720 target (ratio 1.778), 640x480 (1.333) is skipped,
	 * 1920x1080 differs by 360 and 1280x720 by 0, so 1280x720 wins. Ties keep the earlier size,
	 * because the test is strict.
	 */
	private Size chooseBestPreviewSize(List<Size> sizes, int desiredWidth, int desiredHeight) {

		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) desiredWidth / desiredHeight;
		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = desiredHeight;

		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Fallback when no size matches the ratio: take the size whose pixel count is closest to
		// the target's.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height * size.width - desiredWidth * desiredHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height * size.width - desiredWidth * desiredHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * The preview size is always chosen against a fixed 1280x720 target. The torch setting is
	 * reapplied from flashOn, so it survives a camera reopen.
	 */
	private void configurePreview(int width, int height) {
		if (camera != null && surfaceHolder.getSurface() != null) {
			try {

				camera.setPreviewDisplay(surfaceHolder);

			} catch (Throwable t) {
				Log.e("EMyLiveActivity", "Exception in setPreviewDisplay()", t);
			}

			Camera.Parameters cameraParams = camera.getParameters();
			// The chosen size is stored before setParameters. If that call fails, the catch reads
			// back the size the camera really kept.
			Size size = chooseBestPreviewSize(cameraParams.getSupportedPreviewSizes(), 1280, 720);
			previewHeight = size.height;			
			previewWidth = size.width;	
			cameraParams.setPreviewSize(size.width, size.height);					
			// Continuous-picture focus means autoFocusIfNeeded, which acts only for auto or macro
			// mode, starts no focus on this camera.
			if (frontCamera) {
				cameraParams.setExposureCompensation(0);

				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			if (flashOn) {
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}

			try {
				camera.setParameters(cameraParams);
			} catch (Exception e) {
				e.printStackTrace();
				// The camera kept its former parameters, so its frames keep their former size.
				previewHeight = camera.getParameters().getPreviewSize().height;
				previewWidth = camera.getParameters().getPreviewSize().width;
			}
			
			// Resizes the SurfaceView to the new preview aspect ratio.
			updatePreviewLayout();
		}
	}

	private boolean isAutoFocusSupported() {
		Camera.Parameters cameraParams = camera.getParameters();
		List<String> supportedModes = cameraParams.getSupportedFocusModes();
		return (supportedModes != null) && (supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO));
	}

	/**
	 * finish unregisters this activity before calling this, so the type-3 event reaches only other
	 * subscribers. eventRecv would ignore it anyway.
	 */
	private void postFinishEvent() {
		EventBus.getDefault().post(new EventMessage(3));
	}

	/**
	 * Each pass waits up to 60 ms on frameQueue, keeps the frame pacing, then does one of four
	 * things: sends the standby image, drops a frame after a switch, runs a capture, or sends the
	 * live frame with its rotation. The loop ends on requestStop, after a capture, or on an
	 * interrupt during the poll.
	 */
	class CaptureThread extends Thread {

		/**
		 * Set from the UI thread through requestStop, and by the thread itself after a capture.
		 */
		volatile boolean stopRequested;

		void requestStop() {
			stopRequested = true;
		}

		public void run() {

			// frameSeq starts at 0 for each new thread and goes up by one for each frame sent or
			// dropped.
			long prevFrameTime = System.currentTimeMillis();
			long frameSeq = 0;
			
			while (true) {

				if (stopRequested) {
					break;
				}

				try {	
					// The polled value is thrown away. onProgress offers only shorten this wait.
					frameQueue.poll(60, TimeUnit.MILLISECONDS);					
				} catch (InterruptedException e) {
					break;
				}
				
				long elapsed = System.currentTimeMillis() - prevFrameTime;
				// Example: 20 ms since the last frame gives a 25 ms sleep. Anything from 31 to 44
				// ms gets no sleep at all.
				if (elapsed <= 30) {
					// Keep at least 45 ms between frames
					long toSleep = 45 - elapsed;
					try {						
						// An interrupt here is swallowed, and the frame is still sent.
						Thread.sleep(toSleep);

					} catch (InterruptedException e) {
					}
				}

				prevFrameTime = System.currentTimeMillis();

				// Standby frames are always sent with rotation 0.
				int frameRotation = 0;
				byte[] data = getPreviewJpeg();
				if (data == null) {
					// Nothing available, send standby image
					byte[] stdby = getStandbyJpeg();
					if (stdby == null) {
						continue;
					}
					packetSender.sendChunks(0, System.currentTimeMillis(), frameSeq++, frameRotation, packetBuffer, stdby);
				} else {
					// Post-decrement. The three frames after a camera switch (skipFrames = 3) are
					// dropped, and frameSeq still advances, so the sequence shows a gap. After
					// that, skipFrames keeps going negative, which the > 0 test ignores.
					if (skipFrames-- > 0) {
						frameSeq++;
						continue;
					}
					// Capture path: wait for focusReady, pause 50 ms, grab a fresh JPEG, stop the
					// preview and write the JPEG to disk. The wait only ends when
					// autoFocusCallback sets focusReady (requestCapture sets it when autoFocus
					// fails) or the thread is interrupted. If no fresh frame is ready, a standby
					// image is sent and capturePending stays set, so the next pass tries again.
					if (capturePending) {
						// Wait for autofocus to finish before capturing the image
						while (focusReady == false) {
							try {
								frameQueue.poll(120, TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
								break;
							}
						}

						try {
							Thread.sleep(50);
						} catch (Exception e) {

						}

						byte[] frameData = getPreviewJpeg();
						if (frameData == null) {
							byte[] stdby = getStandbyJpeg();
							if (stdby != null) {
								packetSender.sendChunks(0, System.currentTimeMillis(), frameSeq++, 0, packetBuffer, stdby);
							}
							continue;
						}
						// Stopping the preview keeps the saved frame from being replaced, and
						// clearing capturePending makes sure the save runs only once.
						camera.stopPreview();
						capturePending = false;

						try {

							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
							long time = System.currentTimeMillis();
							String timeString = dateFormat.format(new Date(time));

							String fileName;
							// The name has one-second precision, so two captures in the same
							// second give the same path and the second write replaces the file.
							if (DeviceUtil.isScopedStorage()) {
								fileName = GlobalState.picturesDir + "/mylive-" + timeString + ".jpg";
							} else {
								fileName = storageDir + "/belnenex_image/mylive-" + timeString + ".jpg";
							}
							// try-with-resources closes the stream even if the write throws.
							try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
								outputStream.write(frameData);
							}
							File file = new File(fileName);
							ThumbnailCache.getInstance(getApplicationContext()).cache1080p(file);
							// The saved path goes to uiHandler as the message object for both
							// cases.
							Message msg = uiHandler.obtainMessage(0, fileName);
							uiHandler.sendMessage(msg);

							msg = uiHandler.obtainMessage(1, fileName);
							uiHandler.sendMessageDelayed(msg, 120);

						} catch (Exception e) {
							// Any failure while saving is only printed, and the thread still stops
							// after this pass.
							e.printStackTrace();
						}
						// The current frame is still sent, then the loop ends
						stopRequested = true;
					}
					
					long frameTime = System.currentTimeMillis();

					// Camera info is read again on each frame, so a camera switch changes the
					// rotation from the next frame on.
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, cameraInfo);
					int sensorOrientation = cameraInfo.orientation;

					// frameRotation is a rotation in degrees, always 0, 90, 180 or 270, since
					// rotation is a multiple of 90. With rotation 90: a back sensor at 0 gives
					// 270, a sensor at 90 gives 180, and a sensor at 270 gives 180. Any other
					// sensor orientation leaves 0.
					if (sensorOrientation == 0) {
						if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
							frameRotation = (360 - rotation) % 360;
						} else {
							frameRotation = rotation % 360;
						}
					} else if (sensorOrientation == 90) {
						frameRotation = (270 - rotation + 360) % 360;
					} else if (sensorOrientation == 180) {
						frameRotation = rotation % 360;
					} else if (sensorOrientation == 270) {
						frameRotation = (90 + rotation + 360) % 360;
					}

					packetSender.sendChunks(0, frameTime, frameSeq++, frameRotation, packetBuffer, data);

				}
			}

			// The next resumeCamera will start streaming again. Audio stops together with the
			// video stream.
			needConnect = true;
			
			if (audioThread != null) {
				audioThread.stopRecording();
				audioThread = null;
			}

		}
	}

	/**
	 * firstTouch makes the first two-finger move use a scale of 1, so the zoom starts from the
	 * current finger spacing.
	 */
	private boolean firstTouch  = true;
	/**
	 * False while an autofocus started here is still running. It is written from the UI thread and
	 * callbacks and read by CaptureThread during a capture.
	 */
	private boolean focusReady = true;
	private double lastDistance;
	/**
	 * Kept as a double so small pinch steps add up. The camera and the label get the rounded
	 * value.
	 */
	private double zoomLevel = 1;
	private double pinchScale = 1;

	/**
	 * flashOn is set even without a camera, so configurePreview applies the torch when a camera
	 * opens. A failing setParameters is only printed.
	 */
	private void turnFlashOn() {
		flashOn = true;
		if (camera != null) {
			Camera.Parameters cameraParams = camera.getParameters();
			cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				camera.setParameters(cameraParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void turnFlashOff() {
		flashOn = false;
		if (camera != null) {
			Camera.Parameters cameraParams = camera.getParameters();
			cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				camera.setParameters(cameraParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only one AudioThread runs at a time. Disabling stops it and sets it to null, so the next
	 * enable builds a fresh one to the device IP and view port.
	 */
	public void setVoiceEnabled(boolean enabled) {

		voiceEnabled = enabled;
		if (enabled) {
			if (audioThread == null) {
				audioThread = new AudioThread(app.getDeviceIp(), app.getViewPort());
				audioThread.start();
			}
			speakerButton.setImageResource(R.drawable.voice_open);
		} else {
			if (audioThread != null) {
				audioThread.stopRecording();
				audioThread = null;
			}
			speakerButton.setImageResource(R.drawable.voice_close);

		}
	}

	/**
	 * Opens the first front-facing camera that succeeds. If opening fails after the old camera was
	 * released, camera stays null and the loop tries the next front camera. With no front camera,
	 * the current camera and frontCamera stay as they were.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void openFrontCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		for (int camId = 0; camId < count; camId++) {
			Camera.getCameraInfo(camId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					camera = Camera.open(camId);
					if (camera != null) {
						maxZoom = getMaxZoom();
						zoomText.setText("× " + (int) Math.round(zoomLevel));
					}

					cameraId = camId;
					configurePreview(previewWidth, previewHeight);
					restartPreview();

					// frontCamera is set only after configurePreview has run, so that call still
					// takes the branch where frontCamera is false.
					frontCamera = true;
					return;

				} catch (RuntimeException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Distance between pointers 0 and 1. For example, offsets of 30 and 40 pixels give 50. The
	 * event must have at least two pointers.
	 */
	private double getFingerSpacing(MotionEvent event) {
		float x = Math.abs(event.getX(0) - event.getX(1));
		float y = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Opens the first back- or front-facing camera that succeeds. Open failures are swallowed, and
	 * camera stays null if none opens.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void openAnyCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();

		for (int camId = 0; camId < count; camId++) {
			Camera.getCameraInfo(camId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK || cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					camera = Camera.open(camId);
					if (camera != null) {
						maxZoom = getMaxZoom();
						zoomText.setText("× " + (int) Math.round(zoomLevel));
					}

					cameraId = camId;
					break;
				} catch (RuntimeException e) {

				}
			}
		}
	}

	/**
	 * With an unknown original value it always snaps. Otherwise it snaps only when the circular
	 * distance is at least 50 degrees, then rounds to the nearest multiple of 90. From 0, a
	 * reading of 80 gives 90, 300 gives 270, and 30 or 350 (distance 10) keep 0.
	 */
	public static int snapOrientation(int newOrientation, int origOrientation) {
		boolean snap = false;
		if (origOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			int dist = Math.abs(newOrientation - origOrientation);
			if (Math.min(dist, 360 - dist) >= 50) {
				snap = true;
			}
		} else {
			snap = true;
		}

		if (snap) {
			int roundedOrientation = (newOrientation + 45) / 90 * 90;
			return roundedOrientation % 360;
		} else {
			return origOrientation;
		}
	}

	/**
	 * Only auto and macro modes start a focus. In other modes no callback comes, and focusReady
	 * keeps whatever value the caller left.
	 */
	private void autoFocusIfNeeded() {

		if (camera == null)
			return;

		Camera.Parameters cameraParams = camera.getParameters();
		String focusMode = cameraParams.getFocusMode();
		if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
			camera.autoFocus(autoFocusCallback);
		}
	}

	
	/**
	 * Maps the Surface rotation constants to degrees. Any other value gives 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		return 0;
	}

	/**
	 * Returns the rotation angle of the camera with respect to the display.
	 *
	 * @param deviceRotation The current rotation of the display in degrees
	 * @param cameraId The camera index.
	 * @return The angle to display the camera image at.
	 */
	public static int getCameraRotation(int deviceRotation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees;
		// Front cameras add the device rotation and then mirror the result. A front sensor at 270
		// with device rotation 0 gives 90, and a back sensor at 90 with device rotation 90 gives
		// 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			degrees = (info.orientation + deviceRotation) % 360;
			degrees = (360 - degrees) % 360;
		} else {
			degrees = (info.orientation - deviceRotation + 360) % 360;
		}
		return degrees;
	}

	/**
	 * Does nothing without a camera. Otherwise it sets the preview turn from the current display
	 * rotation and cameraId.
	 */
	private void applyDisplayOrientation() {
		if (camera == null)
			return;

		int device = getDisplayRotation(this);
		int displayOrientation = getCameraRotation(device, cameraId);
		camera.setDisplayOrientation(displayOrientation);
	}

	/**
	 * The preview callback is attached again on each restart, because releasing or switching the
	 * camera clears it.
	 */
	private void restartPreview() {
		if (camera != null) {

			camera.stopPreview();
			camera.setPreviewCallback(previewCallback);
			try {
				applyDisplayOrientation();
				camera.startPreview();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs even without a camera, because autoFocusIfNeeded checks for null itself.
		autoFocusIfNeeded();
	}

	/**
	 * Set when the instance is built, before onCreate. initViews may rewrite it to /sdcard.
	 */
	private String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Baseline for onSensorChanged. It is taken from the first reading that gets past the time
	 * throttle.
	 */
	private boolean sensorInitialized;
	private float lastX, lastY, lastZ;

	private SensorManager sensorManager;
	private Sensor accelerometerSensor;

	/**
	 * Called back from outside through DoneListener, and simply closes the activity.
	 */
	@Override
	public void onDone() {
		finish();
	}

	/**
	 * The progress value only wakes CaptureThread early. startStreaming calls this with 0 to start
	 * the first pass.
	 */
	@Override
	public void onProgress(int progress) {

		frameQueue.offer(progress);

	}

	/**
	 * Only event types 1 and 10 close the activity. Other types are ignored.
	 */
	@Subscribe
	public void eventRecv(EventMessage msg) {		 
		if (msg.getType() == 1 
				|| msg.getType() == 10) {			
			finish();		
		}
	}

	/**
	 * Can run more than once, for example from onBackPressed and onStop. The receiver and Wi-Fi
	 * lock calls are wrapped so repeat calls do not throw.
	 */
	@Override
	public void finish() {

		EventBus.getDefault().unregister(this);
		needConnect = true;
		// requestStop only sets a flag, so the thread ends after its current pass.
		if (captureThread != null) {
			captureThread.requestStop();
		}
		if (audioThread != null) {
			audioThread.stopRecording();
			audioThread = null;
		}
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		
		try {
			mWifiLock.release();
		} catch (Exception e) {
		}
		if (ControlRequestManager.getInstance() != null) {
			ControlRequestManager.getInstance().stopWatch();
		}
		// When no image was saved, the two 300 ms pauses block the calling thread for about 600 ms
		// in total.
		if (!imageSaved) {
			// Post the close event twice, pausing after each post
			postFinishEvent();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				
			}
			postFinishEvent();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				
			}
		}			
		

		// The static connection hub is stopped here and restarted in the next startStreaming.
		if (connectionHub != null) {
			connectionHub.stop();
		}		
		super.finish();
	}

	/**
	 * Prefers a cached 1080p copy of the file. For a file /ext/DCIM/Camera/a.jpg with externalDir
	 * /ext, the path becomes base + "/.esharecache/1080p/$dcim$camera$a.jpg".
	 */
	private void sendOpenFileCommand(File localFile) {
		Socket socket = app.getControlSocket();
		if (socket == null) {
			return;
		}
		String storageDir;
		// Above API level 29 the cache base comes from StorageUtils.primaryPath, otherwise from
		// GlobalState.externalDir.
		if ((Build.VERSION.SDK_INT > 29)) {
			storageDir = StorageUtils.primaryPath;
		} else {
			storageDir = GlobalState.externalDir;
		}
		String outFile=storageDir + "/.esharecache/1080p/" + localFile.getAbsolutePath()
		.replace(GlobalState.externalDir, "")
		.replace("/", "$")
		.replace("DCIM$Camera", "dcim$camera");
		Log.d("miao","Imagecontrol openFile outFile = "+outFile);
		// When the cached copy exists, its path is sent and recorded with the app. Otherwise the
		// cache is asked to build one and the original path is sent.
		if (new File(outFile).exists()) {	
			localFile = new File(outFile);
			app.setDataFile(localFile);	
		} else {
			ThumbnailCache.getInstance(getApplicationContext()).cache1080p(localFile);
		}
		String absPath = localFile.getAbsolutePath();
		
		Log.d("miao", "EMyliveProActivity openFile, fName=" + absPath);
		String mimeType = MimeTypes.getMimeType(absPath);
		String command = "Openfile\r\n";
		// The open command carries the encoded path, the MIME type and two encoded empty fields,
		// and ends with a blank line.
		command +=  "Open " + PathEncoder.encode(absPath) + " " + mimeType + " " + PathEncoder.encode("") + " " + PathEncoder.encode("") + "\r\n\r\n";
		try {
			socket.getOutputStream().write(command.getBytes());
			socket.getOutputStream().flush();
		} catch (Exception e) {
			Log.e("EMyLiveActivity", "open file error=" + e.getMessage());
		}
	}

	/**
	 * capturePending is set even when there is no camera, and then focusReady keeps its current
	 * value.
	 */
	public void requestCapture() {
		if (camera != null) {

			try {

				Camera.Parameters cameraParams = camera.getParameters();
				cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				camera.setParameters(cameraParams);
				// Set to false before autofocus starts, so the callback's later true is not
				// overwritten.
				focusReady = false;
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				e.printStackTrace();
				// No focus callback will come, so the capture goes on without one.
				focusReady = true;
			}
		}

		capturePending = true;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Each click is handled on the UI thread. The speaker and save cases may hand off to
	 * PermissionHelper.
	 */
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {

		case R.id.speaker :			
			if (voiceEnabled) {
				PermissionHelper.setVoiceEnabledWithCheck(EMyLiveProActivity.this, false);
			} else {
				PermissionHelper.setVoiceEnabledWithCheck(EMyLiveProActivity.this, true);
			}
			break;
		case R.id.light :			
			if (flashOn) {
				turnFlashOff();
				lightButton.setImageResource(R.drawable.light_close);
			} else {
				turnFlashOn();
				lightButton.setImageResource(R.drawable.light_open);
			}
			break;
		case R.id.switchover :			
			// CaptureThread drops the next three live frames, so frames from the closing camera
			// are not sent.
			skipFrames = 3;
			if (frontCamera) {
				frontCamera = false;
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					flashOn = false;
					lightButton.setImageResource(R.drawable.light_close);
					// The no-argument Camera.open opens the first back-facing camera. Flash is
					// reset first, because the new camera starts without the torch.
					camera = Camera.open();
					if (camera != null) {
						maxZoom = getMaxZoom();
						zoomText.setText("× " + (int) Math.round(zoomLevel));
					}
					// cameraId takes the value of CAMERA_FACING_BACK, which is 0.
					cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

					configurePreview(previewWidth, previewHeight);
					restartPreview();

				} catch (Exception e) {
					e.printStackTrace();
					
				}

			} else {
				flashOn = false;
				lightButton.setImageResource(R.drawable.light_close);

				openFrontCamera();
			}
					
			break;
		case R.id.image_save:							
			// From API level 23, a capture starts at once only when both storage permissions are
			// granted.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ){
					requestCapture();
				} else {
					PermissionHelper.requestCaptureWithCheck(this);
				}
			}else{
				requestCapture();
			}
			break;
		// A tap on the preview switches to auto focus and starts one focus. focusReady is not
		// changed here.
		case R.id.cameraview :			
			if (camera != null) {
				try {
					Camera.Parameters cameraParams = camera.getParameters();
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					camera.setParameters(cameraParams);

					camera.autoFocus(autoFocusCallback);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			
			break;

		default :
			break;

		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A reading more than 44 degrees from lastOrientation is only stored, so a change counts once
	 * a following reading lands within 44 degrees of it. Example: with last 0, a reading of 90 is
	 * stored, then 92 passes and snapOrientation turns rotation from 0 to 90.
	 */
	private class RotationListener extends OrientationEventListener {

		public RotationListener(Context context, int rate) {

			super(context, rate);

		}

		@Override
		public void onOrientationChanged(int degree) {
			if (degree == OrientationEventListener.ORIENTATION_UNKNOWN) {

				return;
			}
			if (Math.abs(degree - lastOrientation) > 44) {

				lastOrientation = degree;
				return;
			}

			// rotation is always 0, 90, 180 or 270, as snapOrientation returns either one of those
			// or its input.
			rotation = snapOrientation(degree, rotation);
		}
	}

	/**
	 * Tries the default camera first and then any camera. With none it closes the activity.
	 * Streaming starts only when needConnect is set and a device IP is known.
	 */
	private void resumeCamera() {
		capturePending = false;
		
		if (DeviceUtil.hasSensor()) {
			sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
		}
		if (orientationListener != null) {
			orientationListener.enable();
		}
	
		if (camera == null) {
			try {
				camera = Camera.open();
				if (camera != null) {
					maxZoom = getMaxZoom();
					zoomText.setText("× " + (int) Math.round(zoomLevel));
				}

			} catch (Exception e) {
				
			}

		}

		if (camera == null) {
			try {
				openAnyCamera();
			} catch (Exception e) {
				
			}
		}

		if (camera != null) {

			if (isAutoFocusSupported()) {
				try {
					camera.autoFocus(autoFocusCallback);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}

		// finish later sets needConnect to true again.
		if (camera == null) {
			needConnect = false;
			finish();
			return;
		}

		// Any capture thread left by an earlier instance is stopped before the new one starts.
		if (needConnect) {
			if (app.getDeviceIp() != null) {
				if (captureThread != null) {
					captureThread.requestStop();
				}
				startStreaming();
			}
		}
	}

	/**
	 * Change, per axis, between two accepted accelerometer readings that triggers a refocus.
	 */
	private static final float DETECT_THRESHOLD_GRAVITY = .5f;

	private long lastSensorTime = 0;

	/**
	 * Accepts at most one reading every 3 seconds, and the very first event only starts the timer.
	 * A change above 0.5 on any axis, for example x going from 0.1 to 0.8, starts at most one
	 * autofocus, because all three checks share focusReady.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		if (currentUpdateTime - lastSensorTime < 1000 * 3) {
			return;
		}
		if (lastSensorTime == 0) {
			lastSensorTime = currentUpdateTime;
			return;
		}
		lastSensorTime = currentUpdateTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// The first accepted reading becomes its own baseline, so it never triggers a refocus.
		if (!sensorInitialized) {

			lastX = x;
			lastY = y;
			lastZ = z;
			sensorInitialized = true;
		}

		float dx = Math.abs(lastX - x);
		float dy = Math.abs(lastY - y);
		float dz = Math.abs(lastZ - z);

		if (dx > DETECT_THRESHOLD_GRAVITY) {
			if (focusReady) {				
				focusReady = false;
				autoFocusIfNeeded();
			}

		}

		if (dy > DETECT_THRESHOLD_GRAVITY) {
			if (focusReady) {				
				focusReady = false;
				autoFocusIfNeeded();
			}

		}

		if (dz > DETECT_THRESHOLD_GRAVITY) {
			if (focusReady) {				
				focusReady = false;
				autoFocusIfNeeded();
			}

		}

		lastX = x;
		lastY = y;
		lastZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	/**
	 * Returning false lets the view handle the event too, so a tap still reaches onClick. Example
	 * move: zoomLevel 2 with the spacing going from 200 to 250 gives a scale of 1.25, so 2.5,
	 * which rounds to 3 before clamping.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {  
        case MotionEvent.ACTION_DOWN: 
        	firstTouch = true;
        	break;
        case MotionEvent.ACTION_MOVE:        	
        	if (motionEvent.getPointerCount() == 2) {  
        		double spacing = getFingerSpacing(motionEvent);
        		
        		pinchScale = spacing/ lastDistance;        	
        		
        		if (firstTouch) {
        			pinchScale = 1;
        			firstTouch = false;
        		}
        		
        		lastDistance = spacing;  
        		zoomLevel = zoomLevel * pinchScale;
        		// Clamped to the range 1 to maxZoom, so setZoomLevel never throws for a supported
        		// camera.
        		if (zoomLevel > maxZoom) {
        			zoomLevel = maxZoom;
        		} else if (zoomLevel < 1) {
        			zoomLevel = 1;
        		}
        		if (camera != null) {
        			setZoomLevel((int) Math.round(zoomLevel));
        			zoomText.setText("× " + (int) Math.round(zoomLevel));
        		}
        	} 
        	break;
        case MotionEvent.ACTION_POINTER_DOWN:  
        	if (motionEvent.getPointerCount() == 2) {    
        		lastDistance = getFingerSpacing(motionEvent);     
        		
        		firstTouch = false;
        	}  
        	break;
		}
		return false;
	}
	
	/**
	 * Synchronized so two calls cannot build the socket and thread at the same time. The receiver
	 * registered here is unregistered in finish and releaseCamera.
	 */
	private synchronized void startStreaming() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(receiver, filter);		
		onProgress(0);
		if (connectionHub != null) {
			connectionHub.stop();
		}

		// A new hub is built each time, and it first sends the ScreenCap start command.
		connectionHub = new ConnectionHub(EMyLiveProActivity.this, app);
		connectionHub.send("ScreenCap\r\nstart\r\n\r\n".getBytes());

		if (voiceEnabled) {
			if (audioThread == null) {
				audioThread = new AudioThread(app.getDeviceIp(), app.getViewPort());
				audioThread.start();
			}
		}

		if (needConnect) {
			if (udpSocket != null) {
				udpSocket.disconnect();
				udpSocket.close();
			}

			try {
				// The socket gets a 64 KB send buffer. If creating it or resolving the address
				// fails, the error is swallowed and the field keeps its previous value.
				udpSocket = new DatagramSocket();
				udpSocket.setSendBufferSize(1024 * 64);
			} catch (SocketException e) {
			}

			try {
				remoteAddress = InetAddress.getByName(app.getDeviceIp());
			} catch (UnknownHostException e) {
			}
			// Cleared before the thread starts, so a second resumeCamera does not start another
			// one.
			needConnect = false;
			captureThread = new CaptureThread();
			captureThread.start();
		}
	}

	/**
	 * Sets things up in the order resumeCamera needs: application, Wi-Fi lock, queue, receiver,
	 * packet listener, views, orientation listener, and only then the camera and streaming.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll lifts the StrictMode limits on this thread, so socket writes from uiHandler
		// and startStreaming do not raise network-on-main-thread errors.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		        .permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// When the control manager reports that control is allowed, this activity closes.
		if (ControlRequestManager.getInstance() != null) {
			ControlRequestManager.getInstance().setAllowedListener(new ControlRequestManager.ControlAllowedListener() {
				
				@Override
				public void onAllowed() {
					finish();
					
				}
			});
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ecamera_pro);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);		
		if (DeviceUtil.hasSensor()) {
			accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 加速度传感器
		}
		app = (ContextApp) getApplication();
		mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock("belnenex:wifi mylive");
		if (!mWifiLock.isHeld()) {
			mWifiLock.acquire();
		}
		frameQueue = new ArrayBlockingQueue<Integer>(10);
		receiver = new WifiStateReceiver(this);
		packetSender.setListener(new PacketSender.PacketListener() {
			@Override
			public void onPacket(byte[] data) {
				// Each packet is sent as a 1450-byte datagram to port 48689 at remoteAddress. The
				// socket and address are read at send time, so startStreaming's new values apply
				// at once.
				DatagramPacket datagram = new DatagramPacket(data, 1450, remoteAddress, 48689);
				try {
					udpSocket.send(datagram);
					// A successful send resets the shared missed-reply counter.
					GlobalState.missedReplies = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		initViews();
		orientationListener = new RotationListener(this, 600000);
		resumeCamera();					
	}
	
	/**
	 * Releases the camera and sensors. The orientation listener is disabled again here, which
	 * covers the case where unregisterReceiver throws inside releaseCamera first.
	 */
	@Override
	protected void onDestroy() {
		releaseCamera();
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		if (DeviceUtil.hasSensor()) {
			sensorManager.unregisterListener(this);
		}
		// unregisterReceiver throws if finish already unregistered the receiver, and the catch
		// hides that.
		try {
			unregisterReceiver(receiver);
			if (orientationListener != null) {
				orientationListener.disable();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Leaving the foreground always closes the activity and its streaming.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}
	
	/**
	 * Fits the preview into rootLayout without changing its aspect ratio, comparing ratios by
	 * cross-multiplying. In a 2400x1080 root, a 1280x720 preview gets height 1080 and width 1920.
	 * In a 1080x1920 root, it gets width 1080 and height 607.
	 */
	private void updatePreviewLayout() {
		int w;
		int h;

		if (previewWidth * rootLayout.getHeight() < rootLayout.getWidth() * previewHeight) {
			w = (int) ((float) rootLayout.getHeight() / previewHeight * previewWidth);
			h = rootLayout.getHeight();
		} else {
			w = rootLayout.getWidth();
			h = (int) ((float) rootLayout.getWidth() / previewWidth * previewHeight);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);		

		surfaceView.setLayoutParams(lp);
		
	}
	
	/**
	 * The result is passed on to PermissionHelper, which handles the pending voice or capture
	 * request.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,String[] permissions,int[] grantResults
	) {
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(this,requestCode,grantResults);
	}
}
