/*
 * Service that watches the control socket held in ContextApp and drops the connection when the
 * server stops answering. onStartCommand resets the state, interrupts any earlier heartbeat
 * thread, fetches the server features on a separate thread and starts a new heartbeat loop. Every
 * 3 s the loop probes with CheckACK or getFeatures and counts misses in GlobalState.missedReplies.
 * It posts handler message 1 to disconnect. EventBus events trigger one-shot writes on the same
 * socket, the Wi-Fi check and stop requests. The loop skips probing while
 * GlobalState.controlLinkBusy is set.
 */
package com.belnenex.clientv2;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import base.bus.event.EventMessage;

import com.belnenex.util.FeatureFlags;
import com.belnenex.util.DialogUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressLint("HandlerLeak")
public class HeartBeatServer extends Service {
	private ContextApp app;
	private Thread heartBeatThread;
	/**
	 * Starts true and is cleared only in onStartCommand. The loop, requestFeatures, event 7 and
	 * the disconnect handler set it true to end the loop.
	 */
	private boolean stopped = true;
	private int threadCount = 0;
	// 为 true 时心跳先发 CheckACK，返回空则改用 getFeatures
	private boolean useAckProbe;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the main thread. Message 0 checks Wi-Fi and escalates to 1 when it is off. Message 1
	 * toasts, clears the control connection, posts EventMessage(1) and stops the service.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(!isWifiOn())
					handler.sendEmptyMessage(1);
				break;
			case 1:
				DialogUtil.makeToast(
						getApplicationContext(),
						getString(R.string.disconnect_server),
						Toast.LENGTH_SHORT)
						.show();
				// The mirror-stop broadcast is sent only on API 21 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//lollipop
					sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
				}
				app.setControlConnection(null,"",0);
				EventBus.getDefault().post(new EventMessage(1));
				stopped = true;
				stopSelf();
				break;
			}
		}

	};

	private void sendScreenCapFinish(){
		Thread screencapFinishThread = new Thread(new Runnable() {
			
			public void run() {
				if (app.getControlSocket() != null) {
					try{
						app.getControlSocket().getOutputStream().write("ScreenCap\r\nfinish\r\n\r\n".getBytes());
						app.getControlSocket().getOutputStream().flush();
					}catch(IOException e){
						e.printStackTrace();		
					}
				}				
			}
		});
		screencapFinishThread.start();
	}

	/** 发送 CheckACK 心跳，返回响应内容，无数据时返回空串 */
	private String sendCheckAck(Socket socket) throws IOException {
		socket.getOutputStream().write("CheckACK\r\nlive\r\n\r\n".getBytes());
		socket.getOutputStream().flush();
		byte[] rspBytes = new byte[1024];
		int len = socket.getInputStream().read(rspBytes);
		if (len > 0) {
			return new String(rspBytes, 0, len);
		}
		return "";
	}

	/** 最多请求三次服务端功能列表，成功后保存到 ContextApp */
	private void requestFeatures() {
		if (app.getControlSocket() != null) {
			for (int i = 0; i < 3; i++) {
				try {
					app.getControlSocket().setSoTimeout(800);
					StringBuilder sb = new StringBuilder();
					sb.append("getFeatures\r\n");
					sb.append(Build.MODEL!=null?Build.MODEL:"BelneNexClient").append("\r\n");
					sb.append("\r\n");
					app.getControlSocket().getOutputStream().write(sb.toString().getBytes());
					app.getControlSocket().getOutputStream().flush();
					byte[] rspBytes = new byte[1024];
					int len = app.getControlSocket().getInputStream().read(rspBytes);
					if (len > 0) {
						String response = new String(rspBytes, 0, len);
						if (response.startsWith("server_features:")) {
							app.setDeviceInfo(response.replace("server_features:", ""));
							if (FeatureFlags.isHeartBeatDisabled()) {
								stopped = true;
							}
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the same getFeatures request once on the given socket, with no retry and no timeout
	 * change. Returns the raw reply, or "" when nothing was read.
	 */
	private String requestFeaturesOn(Socket socket)throws IOException{
		StringBuilder sb = new StringBuilder();
		sb.append("getFeatures\r\n");
		sb.append(Build.MODEL!=null?Build.MODEL:"BelneNexClient").append("\r\n");
		sb.append("\r\n");
		socket.getOutputStream().write(sb.toString().getBytes());
		socket.getOutputStream().flush();
		byte[] rspBytes = new byte[1024];
		int len = socket.getInputStream().read(rspBytes);
		if (len > 0) {
			return new String(rspBytes, 0, len);
		}
		return "";
	}
	
	private boolean isWifiOn(){
		boolean isWiFiOn = false;
		final WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			isWiFiOn = wifiManager.isWifiEnabled();
		}

		return isWiFiOn;
	}

	private void sendMediaControlFinish() {
		Thread mediacontrolFinishThread = new Thread(new Runnable() {
			
			public void run() {
				if (app.getControlSocket() != null) {
					try{
						app.getControlSocket().getOutputStream().write("MediaControl\r\nfinish \r\n\r\n".getBytes());
						app.getControlSocket().getOutputStream().flush();
					}catch(IOException e){
						e.printStackTrace();		
					}			
				}			
			}
		});
		mediacontrolFinishThread.start();
		
	}
	
	/**
	 * Each write runs on its own thread, so the event poster never blocks on the socket. cmd is
	 * written as given, with no line endings added.
	 */
	private void sendCommand(final String cmd) {
		Thread controlThread = new Thread(new Runnable() {
			
			public void run() {
				if (app.getControlSocket() != null) {
					try{
						app.getControlSocket().getOutputStream().write(cmd.getBytes());
						app.getControlSocket().getOutputStream().flush();
					}catch(IOException e){
						e.printStackTrace();		
					}
				}
			}
		});
		controlThread.start();
		
	}
	
	/**
	 * Event 2 and 3 send the media and screen-cap finish commands, and 6 sends the event data
	 * unchanged. 17 runs the Wi-Fi check after 1 s. 7 ends the heartbeat loop but keeps the
	 * service, and 5 stops the service.
	 */
	@Subscribe
	public void eventRecv(EventMessage msg) {
		switch (msg.getType()) {
		case 2:
			sendMediaControlFinish();
			break;
		case 17:
			handler.sendEmptyMessageDelayed(0, 1000);
			break;
		case 5:
			stopSelf();
			break;
		case 7:
			stopped = true;
			break;
		case 6:
			sendCommand(msg.getData());
			break;
		case 3:
			sendScreenCapFinish();
			break;

		default:
			break;
		}		
	}
	
	public void startHeartBeat() {
		// Becomes true after the first non-empty reply. From then on, exceptions count toward
		// missedReplies instead of fails.
		AtomicBoolean ok = new AtomicBoolean(false);

		heartBeatThread = new Thread(() -> {

			long lastTime = System.currentTimeMillis();
			Thread currentThread = Thread.currentThread();
			int fails = 0;

			// The identity check ends an old loop once stopHeartBeat nulls the field or a restart
			// replaces it. It is needed because an interrupt during sleep is caught below, which
			// clears the interrupt flag.
			while (!stopped && heartBeatThread == currentThread && !currentThread.isInterrupted()) {

				try {
					long currentTime = System.currentTimeMillis();
					// Probes at most every 3000 ms and never while controlLinkBusy is set. Otherwise the
					// loop sleeps 1 s between checks.
					if (currentTime - lastTime >= 3000 && !GlobalState.controlLinkBusy) {
						lastTime = currentTime;

						if (app != null) {
							Socket socket = app.getControlSocket();
							if (socket != null) {
								try {
									// useAckProbe, once cleared here or in the catch, comes back
									// only through onStartCommand.
									String rspStrings = "";

									// 先尝试 CheckACK
									if (useAckProbe) {
										rspStrings = sendCheckAck(socket);
										// 无响应时改用 getFeatures
										if (TextUtils.isEmpty(rspStrings)) {
											useAckProbe = false;
											rspStrings = requestFeaturesOn(socket);
										}
									} else {
										rspStrings = requestFeaturesOn(socket);
										// getFeatures 也无响应则停止心跳, before any reply; after one,
										// an empty reply is a miss and counts below.
										if (TextUtils.isEmpty(rspStrings) && !ok.get()) {
											stopped = true;
										}
									}

									if (!TextUtils.isEmpty(rspStrings)) {
										ok.set(true);
										GlobalState.missedReplies = 0;
									} else {
										GlobalState.missedReplies++;
									}

									// Four consecutive empty replies (missedReplies 4) trigger the
									// disconnect. The exception path triggers at 3.
									if (GlobalState.missedReplies > 3) {
										handler.sendEmptyMessage(1);
									}
								} catch (Exception e) {
									e.printStackTrace();
									if (ok.get()) {
										GlobalState.missedReplies++;
										if (GlobalState.missedReplies >= 3) {
											// 先移除尚未处理的断开消息再发送
											handler.removeMessages(1);
											handler.sendEmptyMessage(1);
										}
									} else {
										if (useAckProbe) {
											useAckProbe = false;// 出现异常则改用 getFeatures
										}
										// Before any reply, exceptions count as fails. The fourth
										// one (fails 4 > 3) ends the loop without sending the
										// disconnect message.
										fails++;
										if (fails > 3) {
											stopped = true;
										}
									}
								}
							}
						}
					} else {
						// No sleep once stopped, so the loop exits at its next check.
						if(!stopped)
							Thread.sleep(1000);
					}
				} catch (Exception e) {
					// This catch also takes the InterruptedException from sleep, so the loop
					// re-checks its conditions instead of ending the thread.
					e.printStackTrace();
					Log.e("miao","exception  heart beat");

				}
			}

		});
		// threadCount only grows, so the threads are named "heart 0", "heart 1" and so on.
		heartBeatThread.setName("heart "+threadCount++);
		heartBeatThread.start();
	}

	/**
	 * 中断当前心跳线程。
	 */
	public void stopHeartBeat() {
		if (heartBeatThread != null) {
			// Nulling the field makes the old loop fail its identity check even when the interrupt
			// is swallowed.
			heartBeatThread.interrupt();
			heartBeatThread = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Paired with unregister in onDestroy, so events arrive only while the service exists.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		Log.e("miao","heartbeat onDestroy!!!");
		stopped = true;
		EventBus.getDefault().unregister(this);
		stopHeartBeat();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags,int startId) {

		Log.d("miao","heartBeat onStart");

		// stopped must be cleared before startHeartBeat, since it starts true and would end the
		// loop at once. The earlier thread is stopped first so that only the new loop matches
		// heartBeatThread. requestFeatures runs on its own thread alongside the loop, using the
		// same socket.
		app = (ContextApp) getApplication();
		stopped = false;
		useAckProbe = true;

		stopHeartBeat();
		new Thread(() -> {
			requestFeatures();
		}).start();
		startHeartBeat();
		return super.onStartCommand(intent, flags, startId);
	}
	
}
