/*
 * Reassembles length-prefixed packets from USB reads of any size and queues each complete one for
 * pop. The first two bytes give the total packet length, header included, little-endian, at most
 * MAX; insert gathers chunks in onePacket until that length is reached, queues a copy and resets.
 * A chunk spanning two packets is split and its rest inserted again.
 */
package com.calbelia.android.sdk.common.communication.usbsocket;

import android.util.Log;

public class UsbPacketChecker {
	static final int MAX = 256;
	int length;
	int tail;
	byte[] onePacket = new byte[MAX];

	private static final String TAG = "Devon at UsbPacketChecker";
	
	UsbCommandQueue respQueue = new UsbCommandQueue();

	public UsbPacketChecker() {
		clean();
	}
	
	public void insert(byte[] data, int size){
		// getLength rereads the header already copied into onePacket, so a packet in progress
		// keeps its length across calls; after clean it reads 0 and the new chunk must start a
		// packet.
		length = getLength();
		
		if(length == 0){
			if(!setLength(data, size)){
				return;
			}
		}
			
		Log.d(TAG, "waiting for a length of: "+Integer.toString(length));
		
		// Example: a header of 0x0A 0x00 gives length 10; a 4-byte chunk lands here leaving tail
		// at 4, and a following 6-byte chunk completes the packet in the next branch.
		if(length > tail + size){
			//add the data to the buffer
			System.arraycopy(data, 0, onePacket, tail, size);
			tail += size;
			Log.d(TAG, "already inserted: "+tail);
			
		}else if (length == tail + size){
			//fill the whole packet 
			System.arraycopy(data, 0, onePacket, tail, size);
			byte[] packet = new byte[length];
			System.arraycopy(onePacket, 0, packet, 0, packet.length);			
			respQueue.put(packet);
			Log.d(TAG, "already inserted: "+(tail+size));
			
			Log.d("Devon", "inserting a new packet to queue, actual size: "+respQueue.size());
			
			clean();
		}else {
			//there are bytes to complete the packet and more (from another packet);
			int partialLength = length - tail;
			
			System.arraycopy(data, 0, onePacket, tail, partialLength);
			byte[] packet = new byte[length];
			System.arraycopy(onePacket, 0, packet, 0, packet.length);
			
			respQueue.put(packet);
			Log.d(TAG, "already inserted: "+(tail+partialLength));
			Log.d("Devon", "inserting a blended packet to queue, actual size: "+respQueue.size());
			
			clean();
			//probably the remaining bytes form another packet, so call a new insert();
			int newRemainingBytes = size - partialLength;
			Log.d(TAG, "inserting in next packet: "+newRemainingBytes);			
			byte[] newBytes = new byte[newRemainingBytes];
			System.arraycopy(data, partialLength, newBytes, 0, newBytes.length);
			this.insert(newBytes, newRemainingBytes);
		}
		
	
	}
	
	private int getLength() {
		length = (onePacket[1] & 0xFF) << 8 | (onePacket[0] & 0xFF);
		return length;
	}

	private boolean setLength(byte[] packet, int size) {
		if(size >= 2){
		length = (packet[1] & 0xFF) << 8 | (packet[0] & 0xFF);
		}else{
		length = (packet[0] & 0xFF);
		}
		
		// A zero or oversized length discards the whole chunk, and nothing is buffered.
		if(length > MAX || length == 0 ){
			Log.d(TAG, "Received an invalid length value: "+length);
			return false;
		}
		Log.d(TAG, "setting a length of: "+Integer.toString(length));
		return true;
	}

	public byte[] getOnePacket() {
		// Returns the partial packet gathered so far and discards it.
		byte[] deliver = new byte[tail];
		System.arraycopy(onePacket, 0, deliver, 0, tail);
		clean();
		return deliver;
	}
	
	
	public boolean isEmpty(){
		return respQueue.isEmpty();
	}
	
	public byte[] pop(){
		return respQueue.getNext();
	}
	
	private void clean() {
		Log.d("Devon", "Cleaning packetChecker variables");
		tail = 0;
		length = 0;
		onePacket[0] = 0;
		onePacket[1] = 0;

	}

}
