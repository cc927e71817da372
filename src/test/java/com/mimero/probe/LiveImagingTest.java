package com.mimero.probe;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mimero.probestub.ProbeStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live path as MainActivity joins it, against the probe stand-in on loopback: the network
 * name gives the examination and its controller, which connects; the freeze button (toggleFreeze)
 * starts and stops live frames; gain up (gainUp) and the depth swipe reach the probe and come
 * back in its status, which the frames carry as gain and depthLevel.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveImagingTest {
    // MainActivity's supported models.
    private static final String[] MODELS = {"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SS-1", "SS-2", "SS-1A", "SS-1S",
        "SS-2S", "SS-3S", "SC-1S", "SC-2S", "SL-1", "SL-2", "SL-3", "SL-1S", "SL-2S", "SL-3S", "SL-3V", "SL-2C",
        "SS-3C", "SX-1", "SL-2T", "SL-3T", "-"};

    static class Listener extends MessageListener {
        Examination exam;
        boolean connected;
        boolean live;
        ScanFrame2 frame;
        int frames;

        @Override
        public void onExaminationChanged(Examination exam) { this.exam = exam; }
        @Override
        public void onStateChanged(boolean value) { connected = value; }
        @Override
        public void onModeChanged(boolean beamOn) { live = beamOn; }
        @Override
        public void onDataReceived(ScanFrame2 data) { frame = data; frames++; }
    }

    /** As surefire does: the app reaches the stand-in on loopback, never the probe's address. */
    @Before
    public void onLoopback() {
        System.setProperty("probe.address", "127.0.0.1");
    }

    @Test
    public void eachControllerFamilyConnectsStreamsFreezesAndSetsGainAndDepth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProbeManager manager = ProbeManager.getInstance(context);
        Listener listener = new Listener();
        joinWifi(manager, "");
        manager.setSupportedModels(MODELS);
        manager.addHandler(listener);
        manager.setMonitoring(true);
        try {
            // One listed model of each family: ScanConfig, ProbeController, AdvancedImagingSettings.
            for (String name : new String[]{"SV-1 AA", "SL-1 AA", "SL-3V AA"}) {
                runProbe(manager, listener, name);
            }
        } finally {
            manager.setMonitoring(false);
            manager.removeHandler(listener);
        }
    }

    private void runProbe(ProbeManager manager, final Listener listener, final String name) throws Exception {
        joinWifi(manager, name);
        await(name + " examination", () -> listener.exam != null && name.equals(listener.exam.rawCommand));
        final Device device = manager.getController();
        FrameBuffer buffer = device.params;
        final ProbeStandIn probe = new ProbeStandIn(buffer.lineCount, buffer.extraLines,
            device instanceof AdvancedImagingSettings, "127.0.0.1", new int[]{5001, 5002, 5003});
        probe.start();
        try {
            await(name + " connected", () -> listener.connected && probe.isConnected());
            // On connecting, the controller restores its stored gain and depth level and asks
            // the probe to freeze for its first 8 ticks.
            Thread.sleep(1000);

            // The probe starts frozen: the freeze button starts live frames of the model's size.
            final int size = buffer.lineCount * 512;
            final int before = listener.frames;
            device.toggleFreeze();
            await(name + " live frames", () -> listener.live && listener.frames > before + 2);
            assertEquals(size, listener.frame.payload.length);

            final int gain = probe.getGain();
            device.gainUp();
            await(name + " gain up", () -> probe.getGain() > gain && listener.frame.gain == probe.getGain());

            // GeneralView's swipes call onClose and onReset: ProbeController steps the depth level
            // up on onClose and down on onReset, the others the other way round.
            final int next = probe.getDepthLevel() > 0 ? probe.getDepthLevel() - 1 : 1;
            if ((device instanceof ProbeController) == (next < probe.getDepthLevel()))
                device.onReset();
            else
                device.onClose();
            await(name + " depth", () -> probe.getDepthLevel() == next && listener.frame.depthLevel == next);

            device.toggleFreeze();
            await(name + " frozen", () -> !listener.live && !probe.isLive());
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            int frozen = listener.frames;
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertEquals(name + " frames while frozen", frozen, listener.frames);

            device.toggleFreeze();
            await(name + " live again", () -> listener.live && listener.frames > frozen + 2);
        } finally {
            // Leaving the network stops the controller; then the probe goes away.
            joinWifi(manager, "");
            await(name + " left", () -> listener.exam == null);
            probe.stop();
        }
        await(name + " disconnected", () -> !listener.connected);
    }

    /**
     * A probe that closes its ends (the app's reads give -1) is seen as gone, so the poll thread
     * connects again; stopping the connector closes the app's ends.
     */
    @Test
    public void connectionsThatTheProbeClosesAreMadeAgain() throws Exception {
        ServerSocket image = listen(5002);
        ServerSocket status = listen(5003);
        Connector connector = new Connector(new Device());
        connector.start();
        try {
            image.accept().close();
            status.accept().close();
            Socket imageEnd = image.accept();
            Socket statusEnd = status.accept();
            connector.stop();
            imageEnd.setSoTimeout(500);
            statusEnd.setSoTimeout(500);
            assertEquals(-1, imageEnd.getInputStream().read());
            assertEquals(-1, statusEnd.getInputStream().read());
        } finally {
            connector.stop();
            image.close();
            status.close();
        }
    }

    /**
     * A connection made again while the old one is blocked in a read, with its timeout set at
     * once, is the one that stays: it reads what the probe sends and nothing reports it gone.
     */
    @Test
    public void aConnectionMadeAgainWhileTheOldOneReadsCarriesData() throws Exception {
        ServerSocket server = listen(5003);
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final int[] disconnects = {0};
        final SocketClient client = new SocketClient(new Connector() {
            @Override
            public void checkConnection(SocketClient socket) {}
            @Override
            public void dispatch(SocketClient socket, byte[] buffer, int length) {
                received.write(buffer, 0, length);
            }
            @Override
            public void disconnect(SocketClient socket) { disconnects[0]++; }
        });
        try {
            client.connect("127.0.0.1", 5003, 990);
            Socket first = server.accept();
            await("first connected", client::isConnected);
            client.setTimeout(0);
            Thread.sleep(100);

            client.connect("127.0.0.1", 5003, 990);
            client.setTimeout(0);
            Socket second = server.accept();
            second.getOutputStream().write(new byte[]{1, 2, 3});
            await("data on the new connection", () -> received.size() == 3);
            Thread.sleep(300);
            assertTrue(client.isConnected());
            assertEquals(0, disconnects[0]);
            first.close();
            second.close();
        } finally {
            client.disconnect();
            server.close();
        }
    }

    /** A socket that only writes, as the control socket does, is reported gone once a write fails. */
    @Test
    public void aWriteOnlyConnectionWhoseWriteFailsIsReportedGone() throws Exception {
        ServerSocket server = listen(5001);
        final int[] disconnects = {0};
        SocketClient client = new SocketClient(new Connector() {
            @Override
            public void checkConnection(SocketClient socket) {}
            @Override
            public void disconnect(SocketClient socket) { disconnects[0]++; }
        });
        try {
            client.connect("127.0.0.1", 5001, 990);
            server.accept().close();
            await("write failure reported", () -> {
                client.send(new byte[4], 0);
                return disconnects[0] == 1;
            });
            client.send(new byte[4], 0);
        } finally {
            server.close();
        }
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        server.setSoTimeout(3000);
        return server;
    }

    /** The host's part: the Wi-Fi network that the phone has joined. */
    private static void joinWifi(ProbeManager manager, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) manager.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Runs the main looper, where ProbeManager's messages arrive, until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
