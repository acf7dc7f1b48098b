/*
 * Splits a message body into chunks of up to 1400 bytes, writes a 44-byte big-endian header before
 * each chunk in a caller-supplied buffer, and hands each packet to the listener.
 */
package com.zalletia.escreen.storage;

import java.io.ByteArrayOutputStream;

public class PacketSender {
	private PacketListener listener;
	private ByteArrayOutputStream bo = new ByteArrayOutputStream();

	/**
	 * Writes value big-endian into four bytes from position; the caller must leave room in the
	 * array.
	 */
	public static void writeInt(byte[] bufer, int position, int value) {
		bufer[position++] = (byte) ((value >> 24) & 0xff);
		bufer[position++] = (byte) ((value >> 16) & 0xff);
		bufer[position++] = (byte) ((value >> 8) & 0xff);
		bufer[position++] = (byte) ((value) & 0xff);
	}

	public static void writeLong(byte[] bufer, int position, long value) {
		bufer[position++] = (byte) ((value >> 56) & 0xFF);
		bufer[position++] = (byte) ((value >> 48) & 0xFF);
		bufer[position++] = (byte) ((value >> 40) & 0xFF);
		bufer[position++] = (byte) ((value >> 32) & 0xFF);
		bufer[position++] = (byte) ((value >> 24) & 0xFF);
		bufer[position++] = (byte) ((value >> 16) & 0xFF);
		bufer[position++] = (byte) ((value >> 8) & 0xFF);
		bufer[position++] = (byte) ((value) & 0xFF);
	}

	public interface PacketListener {
		public void onPacket(byte[] packet);
	}

	/**
	 * packetBodyBuf must hold at least 1444 bytes and is reused for every chunk, so the listener
	 * gets the same array each time, overwritten by the next call, at its full length. Example: a
	 * 3000-byte body gives chunkCount 2, left 200 and lastChunk 2, sent as indices 0, 1 and 2 with
	 * lengths 1400, 1400 and 200; a 2800-byte body gives lastChunk 1. An empty body sends nothing.
	 */
	public void sendChunks(int commandId, long sessionId, long channelId, int nextSegment, byte[] packetBodyBuf, byte[] bodyData) {
		int chunkLen = 1400;
		int chunkCount = bodyData.length / chunkLen;
		int left = bodyData.length % chunkLen;
		int lastChunk = (left > 0) ? chunkCount : (chunkCount - 1);
		int i;
		//完整的块
		for (i = 0; i < chunkCount; i++) {
			//包头布局(共44字节):
			//0: 固定为1
			//4: commandId
			//8: channelId, 8字节
			//16: 数据总长度, 4字节
			//20: 当前块索引, 4字节
			//24: 最大块索引, 4字节
			//28: sessionId, 8字节
			//36: 当前块长度, 4字节
			//40: nextSegment
			//44: 块数据
			writeInt(packetBodyBuf, 0, 1);
			writeInt(packetBodyBuf, 4, commandId);
			writeLong(packetBodyBuf, 8, channelId);
			writeInt(packetBodyBuf, 16, bodyData.length);
			writeInt(packetBodyBuf, 20, i);
			writeInt(packetBodyBuf, 24, lastChunk);
			writeLong(packetBodyBuf, 28, sessionId);
			writeInt(packetBodyBuf, 36, chunkLen);
			writeInt(packetBodyBuf, 40, nextSegment);
			System.arraycopy(bodyData, i * chunkLen, packetBodyBuf, 44, chunkLen);
			if (listener != null)
				listener.onPacket(packetBodyBuf);
		}
		// The trailing partial chunk takes index chunkCount and carries only left bytes.
		if (left > 0) {
			writeInt(packetBodyBuf, 0, 1);
			writeInt(packetBodyBuf, 4, commandId);
			writeLong(packetBodyBuf, 8, channelId);
			writeInt(packetBodyBuf, 16, bodyData.length);
			writeInt(packetBodyBuf, 20, chunkCount);
			writeInt(packetBodyBuf, 24, lastChunk);
			writeLong(packetBodyBuf, 28, sessionId);
			writeInt(packetBodyBuf, 36, left);
			writeInt(packetBodyBuf, 40, nextSegment);
			System.arraycopy(bodyData, chunkCount * chunkLen, packetBodyBuf, 44, left);
			if (listener != null)
				listener.onPacket(packetBodyBuf);
		}
	}

	public void setListener(PacketListener listener) {
		this.listener = listener;
	}
}
