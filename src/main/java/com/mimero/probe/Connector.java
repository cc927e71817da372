package com.mimero.probe;

public class Connector
{
    protected Device device;
    protected boolean running = false;
    protected int tick = 0;
    protected SocketClient imageSocket;
    protected SocketClient statusSocket;
    protected PollThread pollThread = null;
    protected boolean connected = false;

    public Connector() {}
    public Connector(Device device)
    {
        this.device = device;
    }
    /**
     * running is set before the thread starts, so the first loop check sees true.
     */
    public void start()
    {
        pollThread = new PollThread();
        running = true;
        pollThread.start();
    }

    /**
     * Only this method sets connected to true, and only disconnect clears it. Once both sockets
     * report connected, the image socket gets timeout 0 and the status socket gets 1000. The
     * device is told only when the flag actually changes.
     */
    public void checkConnection(SocketClient socket)
    {
        boolean value = connected;
        if (statusSocket.isConnected() && imageSocket.isConnected())
            connected = true;
        if (connected) {
            imageSocket.setTimeout(0);
            statusSocket.setTimeout(1000);
        }
        if (value != connected)
            device.onConnectionChanged(connected);
    }
    /**
     * A read buffer longer than length is trimmed to length. A length of zero or less becomes
     * null, so no handler runs but the timeout is still reset. The sockets are told apart by
     * status: 2 is the image socket and 3 is the status socket.
     */
    public void dispatch(SocketClient socket, byte[] buffer, int length)
    {
        if (length > 0) {
            if (buffer.length > length) {
                byte[] data = new byte[length];
                System.arraycopy(buffer, 0, data, 0, length);
                buffer = data;
            }
        }
        else buffer = null;
        if (socket.status == imageSocket.status) {
            if (buffer != null && device != null)
                device.handleData(buffer);
            socket.setTimeout(0);
        }
        else {
            if ((buffer != null) && (device != null))
                device.handleAlert(buffer);
            socket.setTimeout(2000);
        }
    }
    /**
     * Clears the flag and closes the sockets. The poll thread exits after its current tick and
     * sleep.
     */
    public void stop()
    {
        running = false;
        pollThread = null;
        if (imageSocket != null)
            imageSocket.disconnect();
        if (statusSocket != null)
            statusSocket.disconnect();
    }
    /**
     * Only the image socket is closed here.
     */
    public void disconnect(SocketClient socket)
    {
        boolean lastState = connected;
        connected = false;
        if (imageSocket.isConnected()) {
            imageSocket.disconnect();
        }
        if (lastState != connected) {
            device.onConnectionChanged(connected);
        }
    }

    /**
     * Runs every 100 ms on the poll thread. While disconnected, it retries on every 10th tick,
     * about once a second. While connected, every tick sends a keep-alive and then any command the
     * device builds.
     */
    protected void onTick()
    {
        tick++;
        if (!isConnected()) {
            if (tick % 10 == 0) {
                connectSockets();
            }
        }
        else {
            sendKeepAlive();
            if (device != null) {
                byte[] buffer = device.buildCommand(tick);
                if (buffer != null)
                    statusSocket.send(buffer, 1000);
            }
        }
    }
    protected void sendKeepAlive()
    {
        // The keep-alive is four zero bytes.
        byte[] buffer = new byte[4];
        imageSocket.send(buffer, 1000);
    }
    public synchronized boolean isConnected()
    {
        return this.connected;
    }
    protected void connectSockets()
    {
        if (imageSocket == null) {
            imageSocket = new SocketClient(this);
            imageSocket.status = 2;
        }
        if (statusSocket == null) {
            statusSocket = new SocketClient(this);
            statusSocket.status = 3;
        }
        if (!imageSocket.isConnected())
            imageSocket.connect(System.getProperty("probe.address", "192.168.1.1"), 5002, 990);
        if (!statusSocket.isConnected())
            statusSocket.connect(System.getProperty("probe.address", "192.168.1.1"), 5003, 990);
    }

    protected class PollThread extends Thread
    {
        @Override
        public void run()
        {
            while (running) {
                onTick();
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }// end of PollThread
}
