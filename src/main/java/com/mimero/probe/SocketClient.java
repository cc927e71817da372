package com.mimero.probe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Owns one TCP connection whose connect, writes and reads all run on an IoThread; events go to the
 * Connector given at construction.
 */
public class SocketClient {

	protected Connector listener;
	protected String host;
	protected OutputStream output;
	protected InputStream input;
	protected Socket socket;
	protected volatile IoThread ioThread;
	protected int port;
	protected int timeoutMs;
	public int status;
	protected byte[] pending = new byte[0];

	public SocketClient(Connector cb) {
		listener = cb;
		status = 0;
		socket = null;
	}

	/**
	 * Must be called after connect, since ioThread is null before it; until this runs, the
	 * IoThread only flushes writes and sleeps. A socket still being opened takes the timeout
	 * once it is connected.
	 */
	public void setTimeout(int timeoutMs) {
		ioThread.applyTimeout(timeoutMs);
	}

	/**
	 * The previous IoThread is stopped and a connected socket is closed first; that thread then
	 * leaves the socket fields and the listener to the new one.
	 */
	public void connect(String host, int port, int timeoutMs) {
		if (ioThread != null) {
			ioThread.interrupt();
			ioThread = null;
		}
		if(socket != null && socket.isConnected()) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		this.host = host;
		this.port = port;
		this.timeoutMs = timeoutMs;
		// The socket is opened on the new thread, so isConnected can still be false right after
		// this returns.
		ioThread = new IoThread();
		ioThread.start();
	}

	/**
	 * After disconnect there is no thread, and the data is dropped.
	 */
	public void send(byte[] data, int length) {
		IoThread thread = ioThread;
		if (thread != null)
			thread.enqueue(data, length);
	}

	public synchronized boolean isConnected() {
		if(socket == null || socket.isClosed() || !socket.isConnected())
			return false;

		return true;
	}

	public void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		if (ioThread != null && ioThread.isAlive()) {
			ioThread.interrupt();
			ioThread = null;
		}

		listener.disconnect(this);
	}

	public class IoThread extends Thread {

		protected byte[] readBuffer;
		protected byte[] writeBuffer = new byte[8192];
		protected int writeLength = 0;
		protected boolean readEnabled;
		protected int readTimeout;

		public void applyTimeout(int timeoutMs) {

			readTimeout = timeoutMs;
			if (socket != null) {
				try {
					socket.setSoTimeout(timeoutMs);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			readEnabled = true;
		}

		/**
		 * Data that would not fit is dropped whole, so at most 8191 bytes are ever queued.
		 */
		public synchronized void enqueue(byte[] data, int length) {
			if(data.length + writeLength < writeBuffer.length) {
				System.arraycopy(data, 0, writeBuffer, writeLength, data.length);
				writeLength += data.length;
			}
		}

		@Override
		public void run() {

			int bytesAvailable;
			readBuffer = new byte[14000];
			// connect

			socket = new Socket();
			InetSocketAddress address = new InetSocketAddress(host, port);
			try {
				// On failure the socket is left null, so the loop below exits at once.
				socket.connect(address, timeoutMs);
			} catch (Exception e1) {
				e1.printStackTrace();
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				socket = null;
			}

			if (socket != null && socket.isConnected()) {
				listener.checkConnection(SocketClient.this);
				
				try {
					input = socket.getInputStream();
					output = socket.getOutputStream();
					socket.setSoTimeout(readTimeout);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			while (!isInterrupted()) {

				if (socket == null || !socket.isConnected()) {
					break;
				}

				if (output != null && writeLength > 0) {
					// Queued bytes are copied and the count cleared under enqueue's lock before the
					// write, so enqueue can keep adding meanwhile.
					byte[] writeData;
					synchronized (this) {
						writeData = new byte[writeLength];
						System.arraycopy(writeBuffer, 0, writeData, 0, writeLength);
						writeLength = 0;
					}

					try {
						if(output != null)
							output.write(writeData);
					} catch (IOException e) {
						try {
							socket.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						if (ioThread == this)
							disconnect();
						break;
					}
				}

				// Set by applyTimeout; a read that times out throws, so it ends the connection
				// like any other read failure, and so does the end of the stream.
				if (readEnabled) {
					try {
						if (input != null) {
							bytesAvailable = input.read(readBuffer);
							if (bytesAvailable < 0)
								throw new IOException("closed by peer");
							if (bytesAvailable > 0) {
								listener.dispatch(SocketClient.this,
										readBuffer, bytesAvailable);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						if (ioThread == this)
							disconnect();
						break;
					}
				}
				else {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (ioThread == this)
				socket = null;
		}
	}

}
