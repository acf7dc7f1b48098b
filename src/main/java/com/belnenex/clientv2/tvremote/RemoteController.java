/*
 * Turns local input and commands into text messages for the remote device, each a command name and
 * fields separated by CRLF and ended by an empty line. Most are written straight to the ContextApp
 * control socket and skipped when there is none; a few are passed to MsgPassService by Intent.
 * Touch and slide coordinates are multiplied by scaleX and scaleY, which initScale or setScale
 * derive from the remote and local screen sizes. Move events of several kinds share one throttle
 * timestamp.
 */
package com.belnenex.clientv2.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;

import com.zalletia.escreen.storage.DensityUtil;
import com.zalletia.escreen.storage.Logger;
import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.GlobalState;
import com.belnenex.clientv2.MimeTypes;
import com.belnenex.clientv2.PathEncoder;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi") public class RemoteController {
	private ContextApp app;
	private Context context;
	/**
	 * Set only by the first instance constructed; later constructions leave it unchanged.
	 */
	private static RemoteController instance;
	/**
	 * Shared by sendAirMouse, sendGyroscope, sendSlide and sendTouch, so a move sent by one delays
	 * moves of the others.
	 */
	private long lastSendTime = 0;
	/**
	 * Moves arriving within this many ms of the last sent move are dropped; other actions are
	 * always sent and leave lastSendTime unchanged.
	 */
	private int minIntervalMs = 55;
	float scaleX = 1f;
	float scaleY = 1f;
	/**
	 * Remote screen size used for scaling; stays 1280x720 unless initScale's probe replaces it.
	 */
	int remoteWidth = 1280;
	int remoteHeight = 720;
	public static boolean enabled;
	/**
	 * Decremented by every probe attempt and never reset in this class, so all probes together get
	 * at most three attempts.
	 */
	private int retryCount = 3;
	/**
	 * Value 1 selects mirror touch messages in sendTouch; set by switchMode.
	 */
	private int mode = 0;
	/**
	 * Its monitor serializes the probe threads started by initScale.
	 */
	private final Lock lock = new ReentrantLock();

	public RemoteController(ContextApp app) {
		if (instance == null) {
			instance = this;
		}
		this.app = app;
		context = app.getApplicationContext();
	}

	/**
	 * Hands the command text to MsgPassService as the Intent extra "command" instead of writing to
	 * the socket here.
	 */
	private void sendCommand(String command) {
		Intent intent = new Intent(context, MsgPassService.class);
		intent.putExtra("command", command);
		context.startService(intent);
	}

	public void uninstallApp(String packageName) {
		sendCommand("uninstallApp\r\n" + packageName + "\r\n" + "\r\n");
	}

	public void sendAirMouse(float x, float y, int action) {
		Socket socket = app.getControlSocket();
		// Example: with the last move sent at 1000 ms, a move at 1055 ms is dropped and one at
		// 1056 ms is sent.
		if (action == MotionEvent.ACTION_MOVE) {
			if ((System.currentTimeMillis() - lastSendTime) <= minIntervalMs) {
				return;
			}
			lastSendTime = System.currentTimeMillis();
		}
		if (socket != null) {
			try {
				String command = "AIRMOUSEEVNET" + "\r\n" + x + "\r\n" + y + "\r\n" + action
						+ "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads until a read fails, at the latest after 500 ms without input, or the stream ends,
	 * leaving the timeout at 500 ms.
	 */
	void drainSocket() {
		if (null != app.getControlSocket()) {
			byte[] bytes = new byte[1024];
			while (true) {
				try {
					app.getControlSocket().setSoTimeout(500);
					if (app.getControlSocket().getInputStream().read(bytes) == -1) {
						break;
					}
				} catch (IOException e) {
					break;
				}
			}
		}
	}

	/**
	 * The pattern accepts only digits, but it also matches the empty string.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;

		} else {
			return false;
		}
	}

	public void openFile(File f) {
		String path = f.getAbsolutePath();
		// The encoded path and its MIME type share one line after the command line, separated by a
		// space.
		String send = "Openfile" + "\r\n" + "Open " + PathEncoder.encode(path) + " " + MimeTypes.getMimeType(path)
				+ "\r\n" + "\r\n";
		Logger.error("send: " + send);
		sendCommand(send);
	}

	public void saveFile(File f) {
		String path = f.getAbsolutePath();
		String send = "Savefile" + "\r\n" + "Save " + PathEncoder.encode(path) + " "
				+ MimeTypes.getMimeType(path) + "\r\n" + "\r\n";
		sendCommand(send);

	}

	public void sendClear(boolean clear) {
		sendCommand("CLEAR\r\n" + clear + "\r\n\r\n");
	}

	public void sendContent(String content, int index) {
		StringBuilder builder = new StringBuilder();
		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				builder.append("CONTENT\r\n").append(index).append("\r\n").append(content)
						.append("\r\n").append("\r\n");
				String command = builder.toString();
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendDraw(int type) {
		Log.d("TAG", "sendDRAW=" + type);
		StringBuilder builder = new StringBuilder();
		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				builder.append("DRAW\r\n").append(type).append("\r\n").append("\r\n");
				String string = builder.toString();
				socket.getOutputStream().write(string.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void sendEraser(boolean eraser) {
		sendCommand("ERASER\r\n" + eraser + "\r\n\r\n");
	}

	public void sendGyroscope(float x, float y, int action) {
		Socket socket = app.getControlSocket();
		if (action == MotionEvent.ACTION_MOVE) {
			if ((System.currentTimeMillis() - lastSendTime) <= minIntervalMs) {
				return;
			}
			lastSendTime = System.currentTimeMillis();
		}
		if (socket != null) {
			try {
				String command = "GYROSCOPEEVENT" + "\r\n" + x + "\r\n" + y + "\r\n" + action
						+ "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendKey(int key) {
		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				String command = "KEYEVENT" + "\r\n" + key + "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendMouseEnable(int enable) {
		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				String string = "MOUSEENABLEEVENT" + "\r\n" + enable + "\r\n" + "\r\n";
				socket.getOutputStream().write(string.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendPaint(MotionEvent event, int displayWidth, int displayHeight) {
		int action = event.getAction();
		// Maps display coordinates to the remote resolution: with remoteWidth 1280, x 540 on a
		// 1080-wide display becomes 640.
		float x = event.getX() * remoteWidth / displayWidth;
		float y = event.getY() * remoteHeight / displayHeight;

		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				os.write(("PAINT_MSG\r\n" + action + " " + x + " " + y + "\r\n" + "\r\n")
						.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void sendPenStyle(int color, int size) {
		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				os.write(("PEN_STYLE" + "\r\n" + color + "\r\n" + size + "\r\n" + "\r\n")
						.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendSlide(MotionEvent event, int power) {
		StringBuilder builder = new StringBuilder();
		int action = event.getAction();
		builder.append("SLIDEEVENT").append("\r\n");
		builder.append(power);

		if (action == MotionEvent.ACTION_MOVE) {
			if ((System.currentTimeMillis() - lastSendTime) <= minIntervalMs) {
				return;
			}
			lastSendTime = System.currentTimeMillis();
		}

		// Points go out as [={x,y}={x,y}], one scaled pair per pointer; two pointers at (100,200)
		// and (300,400) with scale 0.5 give [={50.0,100.0}={150.0,200.0}].
		builder.append("\r\n").append(action).append("\r\n");
		builder.append("[");
		for (int i = 0; i < event.getPointerCount(); i++) {
			builder.append("={").append(event.getX(i) * scaleX).append(",")
					.append(event.getY(i) * scaleY).append("}");
		}
		builder.append("]\r\n").append("\r\n");
		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				String string = builder.toString();
				socket.getOutputStream().write(string.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void startApp(String packageName) {
		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				String str = "STARTAPPEVNET" + "\r\n" + packageName + "\r\n" + "\r\n";
				socket.getOutputStream().write(str.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The mode is stored before sending, so sendTouch uses it even when there is no socket or the
	 * write fails.
	 */
	public void switchMode(int newMode) {
		mode = newMode;
		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				String string = "SWICHEVENT" + "\r\n" + newMode + "\r\n" + "\r\n";
				socket.getOutputStream().write(string.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendTouchLog(MotionEvent event) {
		StringBuilder builder = new StringBuilder();
		builder.append("TOUCHLOGNPRESS").append("\r\n");
		builder.append("[");
		builder.append("={").append(event.getX() * scaleX).append(",").append(event.getY() * scaleY)
				.append("}");
		builder.append("]\r\n").append("\r\n");

		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				String string = builder.toString();
				socket.getOutputStream().write(string.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendTouch(MotionEvent event) {
		StringBuilder builder = new StringBuilder();
		int action = event.getAction();
		// Mirror mode changes the command name and throttles moves to 40 ms; in other modes
		// sendTouch sends every move.
		if (mode == 1) {
			builder.append("MIRRORTOUCHEVENT").append("\r\n");
			builder.append(action);
		} else {
			builder.append("TOUCHEVENT").append("\r\n");
			builder.append(action);
		}

		if (action == MotionEvent.ACTION_MOVE && mode == 1) {
			if ((System.currentTimeMillis() - lastSendTime) <= 40) {
				return;
			}
			lastSendTime = System.currentTimeMillis();
		}

		builder.append("\r\n");
		builder.append("[");
		for (int i = 0; i < event.getPointerCount(); i++) {
			builder.append("={").append(event.getX(i) * scaleX).append(",")
					.append(event.getY(i) * scaleY).append("}");
		}
		builder.append("]\r\n").append("\r\n");

		try {
			Socket socket = app.getControlSocket();
			if (socket != null) {
				String string = builder.toString();
				socket.getOutputStream().write(string.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scale = factor × remote size ÷ local size; factor 1, remoteWidth 1280 and width 1920 give
	 * scaleX about 0.667.
	 */
	public void setScale(float scalefactorX, float scalefactorY, int width, int height) {
		scaleX = scalefactorX;
		scaleY = scalefactorY;
		scaleX = scaleX * remoteWidth / width;
		scaleY = scaleY * remoteHeight / height;
	}

	public void initScale(float scalefactorX, float scalefactorY, Activity activity) {
		// The usable width adds the navigation bar size to the screen width.
		GlobalState.maxWidth = DeviceUtil.getScreenWidth(activity) + DensityUtil.getNavigationBarSize(activity);
		GlobalState.maxHeight = DeviceUtil.getScreenHeight(activity);
		scaleX = scalefactorX;
		scaleY = scalefactorY;
		// Probes only while a remote size is not positive; the thread computes the scales when it
		// ends, so until then scaleX and scaleY hold the raw factors.
		if (remoteWidth <= 0 || remoteHeight <= 0) {
			new Thread() {
				@Override
				public void run() {
					synchronized (lock) {
						// Leaves if another probe already filled either size.
						if (remoteWidth > 0 || remoteHeight > 0)
							return;
						int width = 0;
						int height = 0;
						width = GlobalState.maxWidth;
						height = GlobalState.maxHeight;
						while (retryCount-- > 0) {
							try {
								// Draining first makes the read below return this request's reply
								// rather than stale bytes.
								drainSocket();
								Socket socket = app.getControlSocket();
								if (socket == null) {
									continue;
								}

								socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
								socket.getOutputStream().flush();

								byte[] bytes = new byte[64];
								// Reads up to 64 bytes once and expects width and height as the
								// first two CRLF-separated fields; a non-numeric first field or a
								// parse failure moves on to the next attempt.
								if (socket.getInputStream().read(bytes) <= 0)
									continue;
								String str = new String(bytes);
								String sizes[] = str.split("\r\n");
								try {
									if (isNumeric(sizes[0])) {
										remoteWidth = Integer.parseInt(sizes[0]);
										remoteHeight = Integer.parseInt(sizes[1]);
										break;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// When all attempts fail, falls back to 1280x720 so the scales below do
						// not become zero.
						if (remoteWidth == 0 || remoteHeight == 0) {
							remoteWidth = 1280;
							remoteHeight = 720;
						}

						scaleX = scaleX * remoteWidth / width;
						scaleY = scaleY * remoteHeight / height;

					}
				}
			}.start();
		} else {
			int width = GlobalState.maxWidth;
			int height = GlobalState.maxHeight;
			// use the longer side as width
			if (width < height) {
				int tmp = height;
				height = width;
				width = tmp;
			}
			// A portrait 1080x2340 screen becomes width 2340, height 1080, so with remote 1280x720
			// and factor 1, scaleX is about 0.547 and scaleY about 0.667.
			scaleX = scaleX * remoteWidth / width;
			scaleY = scaleY * remoteHeight / height;
			Log.e("devuser", "width:" + width + "height:" + height + "ScalefactorX:"+scaleX +"ScalefactorY" + scaleY );
		}
	}

	/**
	 * Goes through MsgPassService as a MediaControl command whose body line is setVolume followed
	 * by the number.
	 */
	public void setVolume(int newVolume) {
		sendCommand("MediaControl\r\n" + "setVolume " + newVolume + "\r\n" + "\r\n");
	}
}
