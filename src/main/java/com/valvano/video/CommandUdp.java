/*
 * Runs UDP messaging for the device. A background thread binds port 9199, hands each datagram not
 * sent from the local IP to the callback, and closes the socket once isRun is cleared. Outgoing
 * packets go through a queue that a separate sender thread drains to port 9002, by default at the
 * LkConfig.broadcastIp address. stop() closes the sender and clears isRun, and a start() before
 * the receive loop exits reuses that socket. sendTime and recvTime record whether sent traffic
 * gets answered, which isConnect() reads.
 */
package com.valvano.video;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.valvano.matrix.LkApplication;
import com.valvano.video.command.Command;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;

public class CommandUdp {
	public static int MULTICAST_PORT = 9199;
	private static final int SEND_UDP_PORT = 9002;
	private static final String TAG = "CommandUdp";

	private DatagramSocket udpSocket = null;
	private DatagramSocket udpSocketSender = null;
	
	private MsgUdp.OnRecvMsg mCallback;
	public volatile boolean isRun = true;
	InetAddress udpAddress ;
	int timeOutCount = 0;
	public void start() {
		start(mCallback);
	}

	/**
	 * Time of the first send since the last received packet; 0 means nothing is waiting for an
	 * answer.
	 */
	public long sendTime = 0;
	public long recvTime = 0;
	public long startTime = 0;

	public void start(final MsgUdp.OnRecvMsg callback) {
		isRun = true;
		timeOutCount = 0;
		mCallback = callback;
		startTime = System.currentTimeMillis();
		createUdp(callback);
	}

	private void createUdp(final MsgUdp.OnRecvMsg callback) {
		if (udpSocket != null) {
			// The last start's receive loop is still open and goes on, as isRun is set again;
			// only the sender that stop() closed is made again.
			if (udpSocketSender == null) {
				try {
					udpSocketSender = new DatagramSocket(null);
					udpSocketSender.setBroadcast(true);
					udpSocketSender.setSoTimeout(1000);
					udpSocketSender.setReuseAddress(true);
				} catch (IOException e) {
					Log.i(TAG, "sender socketexception", e);
				}
				sendThread();
			}
			return;
		}
		new Thread() {
			public void run() {
				super.run();
				try {
					// A multicast lock makes the Wi-Fi stack pass broadcast and multicast packets
					// to this app.
					WifiManager wifi = (WifiManager) LkApplication.Companion.getINSTANCE().getSystemService(Context.WIFI_SERVICE);
					WifiManager.MulticastLock lock = wifi.createMulticastLock("udp-broadcast-lock");
					lock.acquire();
					udpSocket = new DatagramSocket(MULTICAST_PORT);
					udpSocket.setBroadcast(true);
					// The 100 ms receive timeout lets the loop recheck isRun even when no packets
					// arrive.
					udpSocket.setSoTimeout(100);
					udpSocket.setReuseAddress(true);

					udpSocketSender = new DatagramSocket(null);
					udpSocketSender.setBroadcast(true);
					udpSocketSender.setSoTimeout(1000);
					udpSocketSender.setReuseAddress(true);

					udpAddress =  InetAddress.getByName(LkConfig.broadcastIp);
					System.out.println("udpAddress:"+udpAddress.getHostAddress());
				} catch (Exception e) {
					Log.i(TAG, "constructor socketexception", e);
					return;

				}
				
				
				String localIp = UdpUtil.Companion.getNativeIpAddress();
				if (localIp != null) {
					Command.Companion.setLocalIp(localIp);
				}
				Log.i(TAG, "start ");
				// Datagrams longer than 40 KB are cut to the buffer size.
				byte[] buf = new byte[40 * 1024];
				
				sendThread();
				
				DatagramPacket pack = new DatagramPacket(buf, buf.length);

				while (isRun && udpSocket != null && !udpSocket.isClosed()) {
					try {
						if (null != udpSocket) {
							udpSocket.receive(pack);
							if (pack.getLength() > 0) {
								String ip = pack.getAddress().getHostAddress();

								// skip packets sent by this device itself
								if (ip.equals(localIp)) {
									continue;
								}
								// Copies the bytes so the callback owns an array that the next
								// receive does not overwrite.
								byte[] msg = new byte[pack.getLength()];
								System.arraycopy(pack.getData(), 0, msg, 0, pack.getLength());

								// Any received packet counts as an answer: the send timer resets
								// and recvTime records the arrival.
								sendTime = 0;
								recvTime = System.currentTimeMillis();
								if (callback != null){
									callback.onRecvMsg(msg, ip);

								}
							
							} else {
								Log.i(TAG, "receive msg length 0");
							}
						} else {
							break;
						}
					} catch (SocketTimeoutException e) {

					} catch (IOException e) {
						Log.e(TAG, "run IOException " + this, e);
					}

				}
				// Closing and clearing the socket here lets the next start() bind a fresh one.
				if (udpSocket != null) {
					udpSocket.close();
					udpSocket = null;
				}
			}
		}.start();
	}

	public synchronized void stop() {
		timeOutCount = 0;
		if (udpSocketSender != null && !udpSocketSender.isClosed()) {
			Log.i(TAG, "sendSocket colse");
			udpSocketSender.close();
			udpSocketSender = null;
		}

		// The receive loop sees this within one 100 ms timeout and closes the receiving socket
		// itself.
		isRun = false;

	}

	/**
	 * True while the receiver runs; otherwise true until 3 s pass after an unanswered send, so a
	 * send at t with no reply since gives false from t+3 s on.
	 */
	public boolean isConnect() {
		if (udpSocket != null && isRun) {
			return true;
		}
		if (sendTime == 0) {
			return true;
		}
		return System.currentTimeMillis() - sendTime < 3 * 1000;
	}
	LinkedBlockingQueue<DatagramPacket> queue = new LinkedBlockingQueue<DatagramPacket>();
	private void sendThread() {
		new Thread() {
			public void run() {
				super.run();
				DatagramPacket packet;
				while (isRun) {
					try {
						// Blocks until a packet is queued; send errors are dropped silently.
						packet = queue.take();
						if (packet != null) {
							udpSocketSender.send(packet);
							
						}
					} catch (Exception e) {

					}
				}
			}
		}.start();
	}
	
	
	public void send(byte[] msg) {
		send(msg, udpAddress);
	}
 
	/**
	 * An unresolvable host name drops the message.
	 */
	public void send(byte[] data, String ip) {
		try {
			send(data, InetAddress.getByName(ip));
		} catch (UnknownHostException e) {
		}
	}

	public void send(byte[] data, InetAddress address) {
		// Only the first send after a receive sets the timer, so isConnect measures from the
		// oldest unanswered send.
		if (sendTime == 0) {
			sendTime = System.currentTimeMillis();
		}

		// Packets sent while no sender socket exists are dropped, not queued.
		if (udpSocketSender != null) {
			queue.add(new DatagramPacket(data, data.length, address, SEND_UDP_PORT));
		}
	}
	
	/**
	 * Sends at once on the caller's thread to udpAddress at the given port, skipping both the
	 * queue and the send timer.
	 */
	public void send(byte[] data, int port) {
		try {
			if (udpSocketSender != null) {
				udpSocketSender.send(new DatagramPacket(data, data.length, udpAddress, port));
			}
		} catch (IOException e) {
		}
	}
	

}
