/*
 * Loads the remote device's installed-app list over the shared control socket, parses it into
 * AppInfo records and caches the raw reply and the peer's IP address in two files under
 * StorageUtils.primaryPath. load tries the cache first. The cache counts only when the saved IP
 * matches the socket's current host address and the stored bytes pass isValid. Otherwise an
 * AppInfoFetcher thread drains the socket, sends the request and reads the length-prefixed reply
 * into buffer and apps. The listener hears of each finished load, on the fetcher thread for
 * network loads, and stop raises the volatile stopped flag the fetcher checks before calling back
 * or retrying.
 */
package com.belnenex.clientv2.tvremote;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalletia.escreen.storage.StorageUtils;
import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.GlobalState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AppInfoLoader {

	public interface AppsLoadListener {
		void onAppsLoaded();
	}

	/**
	 * One parsed record; parseApps sets every field before adding it, so listed apps always have a
	 * non-null icon array, possibly empty.
	 */
	public class AppInfo {
		public String name = "";
		public String packageName = "";
		public int flags = 1;
		public byte[] icon = null;
	}

	/**
	 * Collects the raw reply as it arrives; its first four bytes give the total length the read
	 * loop waits for.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Filled by parseApps and copied directly by AppListAdapter; cleared by reset and at the start
	 * of each socket read.
	 */
	public  ArrayList< AppInfo > apps = new ArrayList< AppInfo >();
	/**
	 * Volatile because stop sets it on the caller's thread while the fetcher thread reads it.
	 */
	private volatile boolean stopped;
	private AppInfoFetcher fetcher;

	public AppInfoLoader() {

		// Both cache files live in this directory, so it is created here; if storage is not
		// mounted, later file writes throw and are only logged.
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			File dir = new File(StorageUtils.primaryPath);
			if ( !dir.exists() ) {
				dir.mkdirs();
			}
		}
	}

	/**
	 * Marks the control link busy before starting; within this class only stop clears the flag.
	 * Replaces fetcher, so a retry started from run becomes the thread stop interrupts.
	 */
	private void startFetcher( Socket socket ) {
		try {
			GlobalState.controlLinkBusy = true;
			fetcher = new AppInfoFetcher( socket );
			fetcher.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads and discards input until a read fails, at the latest after 500 ms of silence, or the
	 * stream ends, so the next reply starts at its length header. The timeout stays at 500 ms
	 * afterwards.
	 */
	private void drainSocket(Socket socket) {
		if ( socket != null ) {
			byte[] bytes = new byte[1024];
			try {
				while (true) {
					socket.setSoTimeout(500);
					if (socket.getInputStream().read(bytes) == -1) {
						break;
					}
				}
			} catch( IOException  e ) {

			}
		}
	}

	// Little-endian 32-bit integer
	public static int readInt(byte[] b, int offset ) {
		int v = (b[ offset + 3 ] & 0xff) << 24
				| (b[ offset + 2 ] & 0xff) << 16
				| (b[ offset + 1 ] & 0xff) << 8
				| b[ offset ] & 0xff;
		return v;
	}

	/**
	 * True only when an IP file exists, its text equals the current host address (case ignored),
	 * and the data file holds a reply whose header matches its length; on success apps is filled
	 * from the file.
	 */
	private boolean tryLoadCached(Socket socket) {
		byte[] savedIp = readIpFile();
		if (savedIp != null) {
			String previousIP = new String( savedIp );
			String curIP = socket.getInetAddress().getHostAddress();
			if (!curIP.equalsIgnoreCase(previousIP)) {
				return false;
			}
			byte[] info = readAppsFile();
			if ( info != null && isValid( info ) ) {
				parseApps(info);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads chunks until the byte count reaches the length in the first four bytes or the stream
	 * ends, then accepts the reply only if that length equals the buffer size exactly. Example:
	 * header 300 with chunks of 200 and 100 stops after the second read. A valid reply is parsed
	 * and written to both cache files; an exception or size mismatch returns false and leaves the
	 * cache files as they were.
	 */
	private boolean readAppsFromSocket(Socket socket) {
		byte[] socketBuffer = new byte[ 4096 ];
		int read = 0;
		int size = 0;
		buffer.reset();
		apps.clear();
		try {
			do {
				size = socket.getInputStream().read( socketBuffer );
				if ( size == -1) {
					break;
				}
				buffer.write( socketBuffer, 0, size );
				read = read + size;
			} while ((read < readInt(buffer.toByteArray(), 0)));
		} catch (Exception e) {
			Log.e("devuser", "exception happened");
			e.printStackTrace();
			return false;
		}
		if (isValid(buffer.toByteArray())) {
			parseApps(buffer.toByteArray());
			writeAppsFile(buffer.toByteArray());
			writeIpFile(socket.getInetAddress().getHostAddress().getBytes());
			return true;
		}
		return false;
	}

	/**
	 * The length header counts its own four bytes, so a bare header of 4 is a valid empty list,
	 * and any extra or missing bytes make a reply invalid.
	 */
	public boolean isValid( byte[] result ) {
		if ( result.length < 4 ) {
			return false;
		}
		int validSize = readInt( result, 0 );
		return validSize == result.length;
	}

	public void reset() {
		buffer.reset();
		apps.clear();
	}

	/**
	 * Removing only the IP file is enough, since tryLoadCached needs it before it reads the data
	 * file.
	 */
	void deleteCache() {
		File file = new File(StorageUtils.primaryPath, "AppsInfoIp");
		if ( file.exists() ) {
			file.delete();
		}
	}

	/**
	 * True when b[offset, offset+len) lies inside b. Comparing len with b.length - offset avoids
	 * int overflow: offset 8 and len 0x7fffffff on a 20-byte array gives 12 < len, where offset +
	 * len would wrap negative. Negative lengths read from the data are rejected as well.
	 */
	private static boolean hasBytes( byte[] b, int offset, int len ) {
		return offset >= 0 && len >= 0 && offset <= b.length && len <= b.length - offset;
	}

	/**
	 * Walks records from offset 4 up to the header length, each made of five length-prefixed
	 * fields: name, package name, version, flags and icon. Parsing stops at the first field that
	 * would run past the array, keeping records already added; apps is appended to, not cleared.
	 */
	public void parseApps( byte[] result ) {
		if ( !hasBytes( result, 0, 4 ) ) {
			return;
		}
		int validSize = readInt( result, 0 );
		int curOff = 4;
		while (curOff < validSize) {
			AppInfo app = new AppInfo();
			if ( !hasBytes( result, curOff, 4 ) ) {
				break;
			}
			int lenTmp = readInt( result, curOff );
			curOff += 4;
			if ( !hasBytes( result, curOff, lenTmp ) ) {
				break;
			}
			byte[] nameTmp = new byte[lenTmp];
			System.arraycopy( result, curOff, nameTmp, 0, lenTmp );
			curOff += lenTmp;
			app.name = new String(nameTmp);

			if ( !hasBytes( result, curOff, 4 ) ) {
				break;
			}
			lenTmp = readInt( result, curOff );
			curOff += 4;
			if ( !hasBytes( result, curOff, lenTmp ) ) {
				break;
			}
			byte[] packageNameTmp = new byte[lenTmp];
			System.arraycopy( result, curOff, packageNameTmp, 0, lenTmp );
			curOff += lenTmp;
			app.packageName = new String(packageNameTmp);

			if ( !hasBytes( result, curOff, 4 ) ) {
				break;
			}
			lenTmp = readInt( result, curOff );
			curOff += 4;
			if ( !hasBytes( result, curOff, lenTmp ) ) {
				break;
			}
			byte[] versionTmp = new byte[lenTmp];
			System.arraycopy( result, curOff, versionTmp, 0, lenTmp );
			curOff += lenTmp;
			new String(versionTmp);
			if ( !hasBytes( result, curOff, 4 ) ) {
				break;
			}
			lenTmp = readInt( result, curOff );
			curOff += 4;
			// The flags field may be longer than four bytes; only its first four form the value,
			// and curOff then skips the whole declared length.
			if ( !hasBytes( result, curOff, lenTmp ) || !hasBytes( result, curOff, 4 ) ) {
				break;
			}
			app.flags = readInt( result, curOff );
			curOff += lenTmp;
			if ( !hasBytes( result, curOff, 4 ) ) {
				break;
			}
			lenTmp = readInt( result, curOff );
			curOff += 4;
			if ( !hasBytes( result, curOff, lenTmp ) ) {
				break;
			}
			byte[] IcondataTmp = new byte[lenTmp];
			System.arraycopy( result, curOff, IcondataTmp, 0, lenTmp );
			curOff += lenTmp;
			app.icon = IcondataTmp;
			apps.add(app);
		}
	}

	/**
	 * Returns the whole data file, or null when it is absent or reading throws.
	 */
	public byte[] readAppsFile() {
		byte[] info = null;
		File file = new File(StorageUtils.primaryPath, "AppsInfoData");
		if ( file.exists() ) {
			try {
				int len = (int) file.length();
				byte[] data = new byte[len];
				FileInputStream stream = new FileInputStream( file );
				stream.read( data, 0, len );
				stream.close();
				info = data;
			} catch (Exception e) {
				Log.e("devuser", "Create File Failed!\n");
			}
		}
		return info;
	}

	public byte[] readIpFile() {
		byte[] info = null;
		File file = new File(StorageUtils.primaryPath, "AppsInfoIp");
		if ( file.exists() ) {
			try {
				int len = (int) file.length();
				byte[] data = new byte[len];
				FileInputStream stream = new FileInputStream(file);
				stream.read( data, 0, len );
				stream.close();
				info = data;
			} catch (Exception e) {
				Log.e("devuser", "Create File Failed!\n");
			}
		}
		return info;
	}

	private AppsLoadListener listener;

	public void setListener(AppsLoadListener l) {
		listener = l;
	}

	/**
	 * Returns at once without a control socket. A valid cache completes a local load immediately,
	 * with the listener called on this thread; in every other case, including a cache hit when
	 * local is false, a fetcher starts and its reply replaces the list.
	 */
	void load(Context context, boolean local) {
		ContextApp app = ((ContextApp) context.getApplicationContext());
		Socket socket = app.getControlSocket();
		if (socket == null) {
			return;
		}
		stopped = false;
		reset();
		if (tryLoadCached(socket) ) {
			if (local ) {
				if (listener != null) { listener.onAppsLoaded(); }
				return;
			}
		}
		startFetcher( socket );
	}

	class AppInfoFetcher extends Thread {

		Socket socket;

		AppInfoFetcher( Socket socket ) {
			this.socket = socket;
		}

		@Override
		public void run() {
			// Clears leftover bytes so the reply read below begins with its length header.
			drainSocket(socket);
			int counts = 1;
			// Request layout: command line, a count line, then an empty line ending the message.
			final String sendString = "GETAPPINFOSEVNET\r\n" + counts + "\r\n" + "\r\n";
			if (socket != null) {
				try {
					// The 3 s timeout bounds each read of the reply; a timeout throws inside
					// readAppsFromSocket and yields false.
					socket.setSoTimeout(3000);
					socket.getOutputStream().write(sendString.getBytes());
					socket.getOutputStream().flush();
		        } catch (IOException e) {
					e.printStackTrace();
				}

				// A failed read starts a new fetcher on the same socket unless stop was called, so
				// attempts repeat until one succeeds or stop is called.
				if (readAppsFromSocket(socket)) {
					if (stopped) {
						return;
					}

					if (listener != null ) {
						listener.onAppsLoaded();
					}
				} else {
					Log.e("castclient", "loading the apps info error,try again");
					if (stopped) {
						return;
					}
					startFetcher(socket);
				}

				try {
					// Restores the 500 ms timeout that drainSocket also leaves behind.
					socket.setSoTimeout(500);
				} catch (SocketException e) {
				}
			}
		}

	}

	/**
	 * Clears the busy flag, blocks further callbacks and retries through stopped, and drops the
	 * current fetcher reference.
	 */
	void stop() {
		GlobalState.controlLinkBusy = false;
		stopped = true;
		if (fetcher != null) {
			fetcher.interrupt();
			fetcher = null;
		}
	}

	/**
	 * Stores the host address text that tryLoadCached compares on the next load; FileOutputStream
	 * truncates any older content.
	 */
	public void writeIpFile( byte[] info ) {
		File file = new File(StorageUtils.primaryPath, "AppsInfoIp");
		try {
			if ( !file.exists() ) {
				file.createNewFile();
			}
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(info);
			stream.close();
		} catch (Exception e) {
			Log.e("devuser", "Create File:" + StorageUtils.primaryPath + "AppsInfoIp" + " Failed!\n");
		}
	}

	public void writeAppsFile( byte[] info ) {
		File file = new File(StorageUtils.primaryPath, "AppsInfoData");
		try {
			if ( !file.exists() ) {
				file.createNewFile();
			}
			FileOutputStream stream = new FileOutputStream( file );
			stream.write(info);
			stream.close();
		} catch (Exception e) {
			Log.e("devuser", "Create File Failed!\n");
		}
	}
}
