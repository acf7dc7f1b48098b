/*
 * Rebuilds frames from fragmented type-1 packets, each a 44-byte big-endian header followed by a
 * payload, and passes each assembled frame to a FrameListener. Fragments go into one static buffer
 * shared by all instances, while lastFragmentIndex tracks progress through the current frame. A
 * frame is emitted when its last fragment arrives or when fragment 0 of the next frame arrives
 * first. The buffer is reset right after the callback, so listeners must consume its bytes during
 * onFrame.
 */
package com.belnenex.clientv2.tvremote;

import java.io.ByteArrayOutputStream;

public class PacketAssembler {
	private static final ByteArrayOutputStream packet = new ByteArrayOutputStream( 500 * 1024 );
	private FrameListener callback = null;
	private int lastFragmentIndex = 0;
	private int frameSize = 0;
	private boolean checkFrame = true;
	private int frameNumber = 0;

	/**
	 * Big-endian: bytes 00 00 01 02 give 258.
	 */
	public static int readInt(byte[] src, int offset) {
		return  ((src[offset + 3 ] & 0xFF))
						| ((src[offset + 2 ] << 8) & 0xFF00)
						| ((src[offset + 1 ] << 24) >>> 8)
						| (src[offset       ] << 24);
	}

	public static long readLong(byte[] b, int pos) { 
		 long rtn = 0; 	 
		 for (int i = pos; i < pos + 8; ++i) { 
			 rtn <<= 8; 
			 rtn ^= (long) b[i] & 0xFF; 
		 } 
		 return rtn; 
	}

	public void setFrameListener(FrameListener l) {
		callback = l;
	}

	public void processPacket( String debug, byte[] src) {
		int isKeyFrameForLitexx = 0;
		if ( src == null || src.length < 44 ) {
			return;
		}
		int type = readInt( src, 0 );
		int magic = readInt( src, 4 );
		long srcTimestamp = readLong( src, 8 );
		int totalSz = readInt( src, 16 );
		int theFragmentIndex = readInt( src, 20 );
		int nFragments = readInt( src, 24 );
		long timestamp = readLong( src, 28 );
		int size = readInt( src, 36 );
		int guessFrameSeqNo = readInt( src, 40 );
		// The payload length at offset 36 must fit in the bytes after the header.
		if ( size < 0 || size > src.length - 44 ) {
			return;
		}
		switch ( type ) {
		case 1:
			// Final fragment: indices run 0 to nFragments, so with nFragments 2 the packets 0, 1
			// and 2 are appended and the one with index 2 emits the frame.
			if (((lastFragmentIndex > 0) && (lastFragmentIndex < nFragments)) && (nFragments == theFragmentIndex)){
				lastFragmentIndex = 0;
				packet.write(src, 44, size);
				if ( checkFrame && totalSz == packet.size() ) {
					isKeyFrameForLitexx = 1;
				}
				if (callback != null) { callback.onFrame( frameNumber, packet, isKeyFrameForLitexx == 1, debug ); }
				checkFrame = true;
				packet.reset();
			} else if (theFragmentIndex == 0 && lastFragmentIndex == 0) {
				packet.write(src, 44, size);
			} else if (theFragmentIndex > 0 && theFragmentIndex == lastFragmentIndex + 1) {
				lastFragmentIndex = theFragmentIndex;
				packet.write(src, 44, size);
			} else if ( theFragmentIndex == 0 && lastFragmentIndex > 0) {
				lastFragmentIndex = theFragmentIndex;
				// Flagged as key frame when the collected bytes exceed the previous packet's total
				// size by more than 2500.
				if (checkFrame && frameSize - packet.size() < - 2500)
					isKeyFrameForLitexx = 1;
				if (callback != null) { callback.onFrame( frameNumber, packet, isKeyFrameForLitexx == 1, debug ); }
				checkFrame = true;
				packet.reset();
				packet.write(src, 44, size);
			} else {
				// Any other index drops this payload and clears checkFrame, so the frame being
				// built is not flagged as key frame.
				lastFragmentIndex = theFragmentIndex;
				checkFrame = false;
			}
			// Updated after each packet, so a frame emitted on the next frame's fragment 0 reports
			// the previous packet's sequence number.
			frameSize = totalSz;
			frameNumber = guessFrameSeqNo;
			break;
		}
	}
	
	public interface FrameListener {
		void onFrame(int seqNo, ByteArrayOutputStream packet, boolean isKeyFrame, String debug );
	}

}
