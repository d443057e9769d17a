/*
 * Wraps a LinkedList as a first-in, first-out queue of byte arrays; getNext removes the oldest
 * entry and returns null when the queue is empty.
 */
package com.calbelia.android.sdk.common.communication.usbsocket;

import java.util.LinkedList;

public class UsbCommandQueue {

	private LinkedList<byte[]> commandQueue;

	//constructor
	public UsbCommandQueue() {
		commandQueue = new LinkedList<byte[]>();
	}
	
	//dequeue
	public byte[] getNext() {
		return commandQueue.poll();

	}
	//enqueue 
	public void put(byte[] command){
		commandQueue.addLast(command);
	} 
	
	//empty
	public boolean isEmpty(){
		return commandQueue.isEmpty();
	}
	
	public int size(){
		return commandQueue.size();
	}
}
