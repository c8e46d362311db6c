package com.solmerex.PSMirror;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BroadCast extends Thread{
	private String msg;
	byte[] buffer;
	private DatagramSocket udpSocket;
	private int port = 56322;
	
	public BroadCast(String msg){
		buffer = new byte[1024];
		this.msg = msg;
	}
	
	@Override
	public void run(){
		try {
			// The socket binds to the same port it sends to, so a second instance running at once
			// fails to bind, and that error only reaches the catch below.
			udpSocket = new DatagramSocket(port);
			DatagramPacket dataPacket = new DatagramPacket(buffer, 1024);
			// getBytes uses the platform default charset, so receivers must decode with the same
			// one.
			byte[] data = msg.getBytes();
			dataPacket.setData(data);
			dataPacket.setLength(data.length);
			dataPacket.setPort(port);
            InetAddress broadcastAddr = InetAddress.getByName("255.255.255.255");
            dataPacket.setAddress(broadcastAddr);
			udpSocket.send(dataPacket);
			sleep(1);
			udpSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (udpSocket != null) {
				udpSocket.close();
			}
		}
	}
}
