/*
 * Shows the progress of a copy that runs on the server, for the file or folder path passed in the
 * "saveFile" extra. onCreate shows that item's name and starts a poller thread. After a 1 s delay,
 * the poller sends a copypos request on the app's control socket every 500 ms. It parses each
 * reply and posts codes to the handler, which updates the views or shows toasts on the UI thread.
 * The finished flag, set by finish and onDestroy, ends the poller. While it runs, the poller holds
 * GlobalState.controlLinkBusy set and clears it when it exits.
 */
package com.belnenex.clientv2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class CopyFileActivity extends Activity{
	private ContextApp		app;
	private boolean			finished;
	private TextView		fileNameView;
	private TextView		progressText;
	private ProgressBar		progressBar;
	private int				progress;
	private String			fileName;
	private String			response;
	private boolean			isSingleFile;
	
	/**
	 * Created on the UI thread, so the poller posts codes here instead of touching views. Code 1
	 * refreshes the percent, 2 also shows the new fileName, and 3, 4 and 5 are the toasts for
	 * status T, E and SD.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 1:
				progressText.setText(progress+"%");
				progressBar.setProgress(progress);
				break;
			case 2:
				fileNameView.setText(fileName);
				progressText.setText(progress+"%");
				progressBar.setProgress(progress);
				break;
			case 3:
				Toast.makeText(
						CopyFileActivity.this,
						fileName+getString(R.string.save_file)+Environment.getExternalStorageDirectory().getAbsolutePath()+"/Upload",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(
						CopyFileActivity.this,
						getString(R.string.save_file)+fileName+getString(R.string.error),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(
						CopyFileActivity.this,
						fileName+getString(R.string.save_file)+getString(R.string.server_space),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};

	/**
	 * Writes a three-line request ended by a blank line, then keeps what a single read returns, up
	 * to 1024 bytes. With no control socket it returns null, so the poller's contains call throws
	 * and that round is skipped.
	 */
	private String requestCopyStatus()throws IOException{
		String response = null;
		if(app.getControlSocket()!=null){
			StringBuilder sb = new StringBuilder();
			sb.append("CopyControl\r\n");
			sb.append("copypos \r\n");
			sb.append("\r\n");
			app.getControlSocket().getOutputStream().write(sb.toString().getBytes());
			app.getControlSocket().getOutputStream().flush();
			byte[] rspByte = new byte[1024];
			int len = app.getControlSocket().getInputStream().read(rspByte);
			response = new String(rspByte, 0, len);			
		}
		return response;
	}
	
	/**
	 * Setting finished before finishing makes the poller loop stop. The poller itself calls this
	 * after a status has repeated three times.
	 */
	public void finish(){
		finished = true;
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		
		app = (ContextApp)getApplication();
		fileNameView = findViewById(R.id.textview);
		progressText = findViewById(R.id.textpro);
		progressBar = findViewById(R.id.progress);
		progressBar.setMax(100);
		File downloadingFile = new File(getIntent().getStringExtra("saveFile"));

        fileName = downloadingFile.getName();
        // A missing item finishes at once. The poller still starts but sees finished, so it only
        // clears controlLinkBusy.
        if(downloadingFile.exists()){
        	fileNameView.setText(fileName);
        }else{
        	finish();
        }
        
        // Only a directory copy uses the name field of each reply. A single file keeps its own
        // name.
        if(downloadingFile.isDirectory()){
        	isSingleFile = false;
        }else
        	isSingleFile = true;
        	
        new Thread(new CopyProgressPoller()).start();
	}
	
	private class CopyProgressPoller implements Runnable{

		public void run() {
			int lastProgress = 0;
			int lastTimeoutCount = 0;
			int lastSdCount = 0;
			int lastErrorCount = 0;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			while (!finished) {
				try {
					// Keeps the heartbeat off the control link while the copy is polled, as
					// AppInfoLoader does.
					GlobalState.controlLinkBusy = true;
					Thread.sleep(500);
					response = requestCopyStatus();
					// Example reply "getCopyProgress\r\nfoo.txt\r\n42\r\nT": msgs[1] is the name
					// foo.txt, msgs[2] the percent 42 and msgs[3] the status T. Any text before
					// the marker is dropped. A non-numeric percent or fewer than four fields
					// throws, and the round is skipped.
					if (response.contains("getCopyProgress")) {
						response = response.substring(response.indexOf("getCopyProgress"));
						String[] msgs = response.split("\r\n");
						progress = Integer.valueOf(msgs[2]);
						if (isSingleFile == true) {
							// An update is posted only while progress is above lastProgress.
							// lastProgress is stored only when progress is not above it.
							if (lastProgress < progress)
								handler.sendEmptyMessage(1);
							else
								lastProgress = progress;
						}else if (fileName == msgs[1]) {
							if (lastProgress < progress)
								handler.sendEmptyMessage(1);
							else
								lastProgress = progress;
						}else if (fileName != msgs[1] && fileName != "") {
							fileName = msgs[1];
							if (lastProgress < progress) {
								handler.sendEmptyMessage(2);
							}else {
								lastProgress = progress;
							}
						}
						// Each failure status must arrive three polls in a row. At counts 0 and 1
						// the count only increments; at 2 the message is sent and finish is
						// called. Any other status resets that count to 0.
						if (msgs[3].equals("E")) {
							if (lastErrorCount >= 2) {
								handler.sendEmptyMessage(4);
								finish();
							}
							lastErrorCount++;
						}else
							lastErrorCount = 0;
						if (msgs[3].equals("SD")) {
							if (lastSdCount >= 2) {
								handler.sendEmptyMessage(5);
								finish();
							}
							lastSdCount++;
						}else
							lastSdCount = 0;
						if (msgs[3].equals("T")) {
							if (lastTimeoutCount >= 2) {
								handler.sendEmptyMessage(3);
								finish();
							}
							lastTimeoutCount++;
						}else
							lastTimeoutCount = 0;
					}
				}catch (Exception e) {

				}
			}
			// Reached only once finished is set, freeing the control link for the heartbeat.
			GlobalState.controlLinkBusy = false;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// After the toast the default handling runs, which for back finishes the activity and so
		// stops the poller.
		case KeyEvent.KEYCODE_BACK:
			Toast.makeText(this, getString(R.string.interrupt), Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// A screen destroyed without finish, as on rotation, stops its poller too.
	@Override
	protected void onDestroy() {
		finished = true;
		super.onDestroy();
	}

	
}
