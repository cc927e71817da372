/*
 * Stand-in for the Wi-Fi ultrasound probe device, which is not rebuilt here. It speaks the wire
 * protocol that com.mimero.probe defines (Connector, ProbeConnection, SocketClient, FrameBuffer,
 * ScanConfig, ProbeController, ImagingSettings, AdvancedImagingSettings, FrameProcessor,
 * ScanlineBuffer) on this machine, so that the app can be run and tested against it; it uses no
 * class of the app and no Android class.
 *
 * Ports (defaults): 5002 sends image packets to the app and takes its keep-alives; 5003 sends
 * status to the app and takes its command bundle; 5001 takes the commands of ProbeController's
 * write-only control socket. Every frame is drawn from a small synthetic scene (speckled tissue,
 * a fascia layer, a cyst, point reflectors, a flow for the Doppler modes) under the gain, depth
 * level, TGC and image settings that the app has sent.
 *
 * On its own: java -cp target/classes com.mimero.probestub.ProbeStandIn <lines> <extraRows>
 *     [--gain-steps] [--bind <address>] [--ports <control>,<image>,<status>]
 * with the model's line count and extra rows (32 on the Doppler models, which the extra rows are
 * sent to only in colour, power Doppler and PW modes); --gain-steps for the models whose
 * controller is AdvancedImagingSettings, which send gain up/down steps instead of a gain.
 */
package com.mimero.probestub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProbeStandIn {
    protected static final byte[] SYNC = {0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0};
    protected static final int PACKET_SIZE = 525;
    protected static final int SAMPLES = 512;
    protected static final int FRAME_MS = 100;
    protected static final int STATUS_MS = 200;
    // The PW extra rows: a 4096-byte header of audio, then 128-byte spectral lines.
    protected static final int PW_HEADER = 4096;
    protected static final int PW_BINS = 128;
    protected static final int PW_LINES_PER_FRAME = 12;
    protected static final int AUDIO_SAMPLES = PW_HEADER / 2;
    protected static final double AUDIO_RATE = AUDIO_SAMPLES * 1000.0 / FRAME_MS;
    // Depth shown at each depth level and width of the array, mm.
    protected static final double[] DEPTH_MM = {40, 60, 90, 120};
    protected static final double WIDTH_MM = 40;
    // Point reflectors as {lateral offset from the centre, depth}, mm.
    protected static final double[][] REFLECTORS = {{-10, 15}, {8, 28}, {-4, 52}, {10, 75}, {0, 105}};

    protected final int lineCount;
    protected final int extraRows;
    protected final boolean gainSteps;
    protected final String bindAddress;
    protected final int[] ports;
    protected boolean verbose;

    protected volatile boolean running;
    protected final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    protected final List<Socket> clients = new CopyOnWriteArrayList<>();
    protected final List<Socket> imageClients = new CopyOnWriteArrayList<>();
    protected final List<Socket> statusClients = new CopyOnWriteArrayList<>();
    protected final List<Thread> threads = new CopyOnWriteArrayList<>();
    protected double audioPhase;
    protected String lastStatus = "";

    // What the app's commands set.
    protected volatile boolean live;
    protected volatile int gain = 68;
    protected volatile int depthLevel;
    protected volatile int mode;
    protected volatile int channel;
    protected volatile int[] tgc = new int[8];
    protected volatile int steering;
    protected volatile int dynamicRange = 70;
    protected volatile boolean harmonic;
    protected volatile int focusPos = 2;
    protected volatile boolean powerMode;
    protected volatile int windowStart = 100;
    protected volatile int windowLength = 80;
    protected volatile int[] rangeTable = new int[16];
    protected volatile int gateLine;
    protected volatile int gateCentre = 200;
    protected volatile int gateSize = 16;

    public ProbeStandIn(int lineCount, int extraRows) {
        this(lineCount, extraRows, false, "127.0.0.1", new int[]{5001, 5002, 5003});
    }

    /**
     * gainSteps reads byte 3 of the app's 5A A5 command as AdvancedImagingSettings sends it (5A one
     * step up, 55 one step down, else no change) instead of an absolute gain. ports are control,
     * image and status, in that order.
     */
    public ProbeStandIn(int lineCount, int extraRows, boolean gainSteps, String bindAddress, int[] ports) {
        this.lineCount = lineCount;
        this.extraRows = extraRows;
        this.gainSteps = gainSteps;
        this.bindAddress = bindAddress;
        this.ports = ports;
        for (int i = 0; i < 16; i++) {
            rangeTable[i] = lineCount / 2 - 16 + i * 2;
        }
    }

    public void start() throws IOException {
        running = true;
        try {
            final ServerSocket control = open(ports[0]);
            final ServerSocket image = open(ports[1]);
            final ServerSocket status = open(ports[2]);
            spawn(() -> listen(control, null));
            spawn(() -> listen(image, imageClients));
            spawn(() -> listen(status, statusClients));
        } catch (IOException e) {
            stop();
            throw e;
        }
        spawn(this::streamFrames);
        spawn(this::sendStatus);
    }

    /**
     * Closes the listening sockets and resets every connection, so that the app's blocked reads
     * fail at once.
     */
    public void stop() {
        running = false;
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (Socket client : clients) {
            close(client);
        }
        for (Thread thread : threads) {
            thread.interrupt();
        }
        servers.clear();
        threads.clear();
    }

    public boolean isConnected() { return !imageClients.isEmpty() && !statusClients.isEmpty(); }
    public boolean isLive() { return live; }
    /** Gain in dB, 30..105. */
    public int getGain() { return gain; }
    public int getDepthLevel() { return depthLevel; }
    /** Mode bits of the status command: 0 B-mode, 2 colour or power Doppler, 3 PW. */
    public int getMode() { return mode; }
    /** Whether the last window command chose power Doppler rather than colour. */
    public boolean isPowerMode() { return powerMode; }
    public int getChannel() { return channel; }
    public int[] getTgc() { return tgc.clone(); }
    public int getSteering() { return steering; }
    public int getDynamicRange() { return dynamicRange; }
    public boolean isHarmonic() { return harmonic; }
    public int getFocusPos() { return focusPos; }
    /** Colour box along the line, in samples. */
    public int getWindowStart() { return windowStart; }
    public int getWindowLength() { return windowLength; }
    /** Colour box across the lines. */
    public int getRangeStart() { return rangeTable[0]; }
    public int getRangeEnd() { return rangeTable[15]; }
    /** PW gate: its scan line, and its centre and size in samples. */
    public int getGateLine() { return gateLine; }
    public int getGateCentre() { return gateCentre; }
    public int getGateSize() { return gateSize; }

    protected ServerSocket open(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
        servers.add(server);
        return server;
    }

    protected void spawn(Runnable task) {
        Thread thread = new Thread(task, "ProbeStandIn");
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    protected void listen(ServerSocket server, List<Socket> outputs) {
        while (running) {
            try {
                final Socket client = server.accept();
                client.setTcpNoDelay(true);
                clients.add(client);
                if (outputs != null) {
                    outputs.add(client);
                }
                log("connected on " + server.getLocalPort());
                spawn(() -> readCommands(client));
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    protected void close(Socket client) {
        clients.remove(client);
        imageClients.remove(client);
        statusClients.remove(client);
        try {
            client.setSoLinger(true, 0);
            client.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Every socket is read the same way: whole commands are applied, a part of one waits for the
     * next read, and bytes that start no command (the keep-alive zeros on 5002) are skipped.
     */
    protected void readCommands(Socket client) {
        byte[] buffer = new byte[4096];
        int length = 0;
        try {
            InputStream input = client.getInputStream();
            int count;
            while ((count = input.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
                int pos = 0;
                while (pos + 1 < length) {
                    int size = commandSize(buffer[pos], buffer[pos + 1]);
                    if (size == 0) {
                        pos++;
                    } else if (pos + size > length) {
                        break;
                    } else {
                        apply(Arrays.copyOfRange(buffer, pos, pos + size));
                        pos += size;
                    }
                }
                System.arraycopy(buffer, pos, buffer, 0, length - pos);
                length -= pos;
            }
        } catch (IOException e) {
            // connection ended
        }
        close(client);
    }

    protected static int commandSize(byte first, byte second) {
        switch (((first & 0xFF) << 8) | (second & 0xFF)) {
            case 0x5AA5:
            case 0x5CC5:
                return 4;
            case 0x5EE5:
            case 0x5FF5:
            case 0x5995:
                return 16;
            case 0x5885:
                return 32;
            default:
                return 0;
        }
    }

    protected void apply(byte[] c) {
        if (c[0] != 0x5A) {
            log("command " + hex(c));
        }
        switch (c[0]) {
            case 0x5A:
                applyStatus(c[2] & 0xFF, c[3] & 0x7F);
                break;
            case 0x5C:
                // Wi-Fi channel; byte 3 repeats it, or is 0 on 5 GHz probes.
                channel = c[2] & 0xFF;
                break;
            case 0x5E:
                int[] curve = new int[8];
                for (int i = 0; i < 8; i++) {
                    curve[i] = c[4 + i] & 0xFF;
                }
                tgc = curve;
                break;
            case 0x5F:
                if (checksum(c) == 0) {
                    steering = c[5] & 0xFF;
                    dynamicRange = c[6] & 0xFF;
                    harmonic = c[10] != 0;
                    focusPos = c[11] & 0xFF;
                }
                break;
            case 0x58:
                // The checksum covers bytes 0..15; bytes 16..31 are the range table.
                if (checksum(c) == 0) {
                    windowStart = ((c[4] & 0xFF) + 2) * 2;
                    windowLength = ((c[5] & 0xFF) - 4) * 2;
                    powerMode = c[8] == 1;
                    int[] table = new int[16];
                    for (int i = 0; i < 16; i++) {
                        table[i] = c[16 + i] & 0xFF;
                    }
                    rangeTable = table;
                }
                break;
            case 0x59:
                if (checksum(c) == 0) {
                    gateLine = c[4] & 0xFF;
                    gateCentre = (c[6] & 0xFF) * 2;
                    gateSize = c[7] & 0xFF;
                }
                break;
        }
    }

    /**
     * Byte 2: bit 7 live, bits 2-3 mode, bits 0-1 depth level. Byte 3: the gain, 0..127 over
     * 30..105 dB, or a step (see gainSteps).
     */
    protected void applyStatus(int b2, int b3) {
        live = (b2 & 0x80) != 0;
        mode = (b2 >> 2) & 3;
        depthLevel = b2 & 3;
        if (!gainSteps) {
            gain = (int) (b3 / 127.0 * 75.0 + 30.0 + 0.5);
        } else if (b3 == 0x5A || b3 == 0x55) {
            // One step of the 6-bit gain that the AB BA status reports.
            int step = Math.max(0, Math.min(63, gainCode(63) + (b3 == 0x5A ? 1 : -1)));
            gain = (int) (step / 63.0 * 75.0 + 30.0 + 0.5);
        }
        String status = (live ? "live" : "frozen") + ", gain " + gain + ", depth level " + depthLevel + ", mode " + mode;
        if (!status.equals(lastStatus)) {
            lastStatus = status;
            log(status);
        }
    }

    protected int gainCode(int max) {
        return (int) ((gain - 30.0) / 75.0 * max + 0.5);
    }

    /**
     * Both status forms in one write: ScanConfig and ProbeController read the 5A A5 form at the
     * start of a read, AdvancedImagingSettings the last AB BA form with 12 bytes to the end.
     */
    protected byte[] buildStatus() {
        byte liveBit = (byte) (live ? 0x80 : 0);
        return new byte[]{0x5A, (byte) 0xA5, (byte) (liveBit | depthLevel), (byte) gainCode(127),
            (byte) 0xAB, (byte) 0xBA, liveBit, 0, (byte) gainCode(63), (byte) depthLevel,
            (byte) (harmonic ? 1 : 0), (byte) dynamicRange, 0, 0, 0, 0};
    }

    protected void sendStatus() {
        while (running) {
            send(statusClients, buildStatus());
            pause(STATUS_MS);
        }
    }

    protected void streamFrames() {
        long frameNo = 0;
        while (running) {
            long next = System.currentTimeMillis() + FRAME_MS;
            if (live && !imageClients.isEmpty()) {
                send(imageClients, buildFrame(frameNo++));
            }
            pause(next - System.currentTimeMillis());
        }
    }

    protected void send(List<Socket> outputs, byte[] data) {
        for (Socket client : outputs) {
            try {
                client.getOutputStream().write(data);
            } catch (IOException e) {
                close(client);
            }
        }
    }

    protected void pause(long ms) {
        try {
            Thread.sleep(Math.max(ms, 1));
        } catch (InterruptedException e) {
            // stop
        }
    }

    /**
     * One frame of 525-byte packets: the lines, then in colour, power and PW modes the extra rows.
     * Byte 8 (frame id / flags) stays 0: no biopsy frame, no compound value.
     */
    protected byte[] buildFrame(long frameNo) {
        int frameMode = mode;
        int rows = lineCount + (frameMode >= 2 ? extraRows : 0);
        byte[] extra = rows > lineCount ? (frameMode == 3 ? pwRows(frameNo) : colorRows(frameNo)) : null;
        byte[] frame = new byte[rows * PACKET_SIZE];
        for (int row = 0; row < rows; row++) {
            int pos = row * PACKET_SIZE;
            System.arraycopy(SYNC, 0, frame, pos, SYNC.length);
            frame[pos + 9] = (byte) row;
            if (row < lineCount) {
                drawLine(row, frame, pos + 10, frameNo);
            } else {
                System.arraycopy(extra, (row - lineCount) * SAMPLES, frame, pos + 10, SAMPLES);
            }
        }
        return frame;
    }

    /**
     * Log-compresses the scene's echo along one line over the dynamic range, after gain, depth
     * attenuation, the TGC zone (1/8 dB a step) and a small gain around the focus.
     */
    protected void drawLine(int line, byte[] out, int offset, long frameNo) {
        double mmPerSample = DEPTH_MM[depthLevel] / SAMPLES;
        double lateral = ((line + 0.5) / lineCount - 0.5) * WIDTH_MM;
        // The tissue moves a little, as with breathing.
        double shift = 0.8 * Math.sin(frameNo * FRAME_MS / 4000.0 * 2 * Math.PI);
        double range = dynamicRange >= 20 ? dynamicRange : 60;
        double focus = 15.0 * (focusPos + 1);
        int[] curve = tgc;
        for (int s = 0; s < SAMPLES; s++) {
            double depth = s * mmPerSample;
            double db = 20 * Math.log10(echo(line, lateral, depth + shift) + 1e-4) + (gain - 90)
                - 0.2 * depth + curve[s * 8 / SAMPLES] / 8.0 + 3 * Math.exp(-sq((depth - focus) / 10));
            out[offset + s] = (byte) Math.max(0, Math.min(255, (int) (255 * (1 + db / range))));
        }
    }

    /**
     * Linear echo amplitude at a point: speckle fixed to the tissue, a fascia layer at 6 mm, a
     * cyst (clearer with harmonic imaging) and point reflectors.
     */
    protected double echo(int line, double x, double depth) {
        double e = speckle(line, (int) (depth * 4));
        if (sq(x - 6) + sq(depth - 35) < 49) {
            e *= harmonic ? 0.005 : 0.03;
        }
        e += 0.4 * Math.exp(-sq(depth - 6) / 0.3);
        for (double[] p : REFLECTORS) {
            e += 2.0 * Math.exp(-sq((x - p[0]) / 0.8) - sq((depth - p[1]) / 0.4));
        }
        return e;
    }

    /**
     * Colour or power Doppler rows: 16 rows, one for each line of the range table, of samples
     * along the line; a flow region moves across the box and pulses, signed velocity for colour,
     * unsigned power for power Doppler. The rest of the extra rows stay 0.
     */
    protected byte[] colorRows(long frameNo) {
        byte[] rows = new byte[Math.max(extraRows, 16) * SAMPLES];
        double t = frameNo * FRAME_MS / 1000.0;
        int start = windowStart;
        int length = Math.max(windowLength, 16);
        double centreRow = 7.5 + 5 * Math.sin(t * Math.PI);
        double centre = start + length / 2.0;
        double radius = Math.max(length / 4.0, 4);
        double flow = velocity(t);
        for (int r = 0; r < 16; r++) {
            for (int s = start; s <= start + length && s < SAMPLES; s++) {
                double d = sq((r - centreRow) / 3.0) + sq((s - centre) / radius);
                if (d < 1) {
                    double v = (1 - d) * flow;
                    rows[r * SAMPLES + s] = (byte) (powerMode ? 60 + 190 * v : 10 + 110 * v);
                }
            }
        }
        return rows;
    }

    /**
     * PW rows: a 4096-byte header of 16-bit little-endian audio (2048 samples over the frame's
     * time, so AUDIO_RATE Hz) of the Doppler shift at the gate, then PW_LINES_PER_FRAME new
     * spectral lines of 128 bins (zero velocity at bin 64; values kept below FF), then a line of
     * FF bytes that ends the new lines for ScanlineBuffer.
     */
    protected byte[] pwRows(long frameNo) {
        byte[] rows = new byte[Math.max(extraRows * SAMPLES, PW_HEADER + (PW_LINES_PER_FRAME + 1) * PW_BINS)];
        for (int i = 0; i < AUDIO_SAMPLES; i++) {
            double v = velocity((frameNo + i / (double) AUDIO_SAMPLES) * FRAME_MS / 1000.0);
            audioPhase += 2 * Math.PI * (150 + 1500 * v) / AUDIO_RATE;
            short sample = (short) (9000 * v * Math.sin(audioPhase));
            rows[2 * i] = (byte) sample;
            rows[2 * i + 1] = (byte) (sample >> 8);
        }
        // A wider gate mixes in slower flow, so the spectrum fills down towards the baseline.
        double spread = Math.min(gateSize, 96) / 128.0;
        for (int k = 0; k < PW_LINES_PER_FRAME; k++) {
            double v = velocity((frameNo + k / (double) PW_LINES_PER_FRAME) * FRAME_MS / 1000.0);
            int top = 64 + (int) (v * 60);
            int bottom = 64 + (int) (v * 60 * (1 - spread));
            int pos = PW_HEADER + k * PW_BINS;
            for (int bin = 0; bin < PW_BINS; bin++) {
                int noise = (int) (speckle((int) frameNo * PW_LINES_PER_FRAME + k, bin) * 200);
                int value = (bin >= bottom && bin <= top ? 150 : 5) + noise;
                rows[pos + bin] = (byte) Math.min(value, 0xFE);
            }
        }
        int end = PW_HEADER + PW_LINES_PER_FRAME * PW_BINS;
        Arrays.fill(rows, end, end + PW_BINS, (byte) 0xFF);
        return rows;
    }

    /**
     * Pulsing flow, 0.25..1, with a systolic peak once a second.
     */
    protected static double velocity(double t) {
        double phase = t - Math.floor(t);
        return 0.25 + 0.75 * Math.exp(-sq((phase - 0.15) / 0.07));
    }

    /**
     * Rayleigh-distributed speckle, the same for the same two numbers.
     */
    protected static double speckle(int a, int b) {
        int h = a * 73856093 ^ b * 19349663;
        h ^= h >>> 13;
        h *= 0x5BD1E995;
        h ^= h >>> 15;
        double u = ((h & 0xFFFFFF) + 1) / 16777217.0;
        return 0.05 * Math.sqrt(-2 * Math.log(u));
    }

    protected static double sq(double v) {
        return v * v;
    }

    /**
     * Sum of bytes 0..15 mod 256; the app makes it 0.
     */
    protected static int checksum(byte[] c) {
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += c[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    protected static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X ", b & 0xFF));
        }
        return text.toString().trim();
    }

    protected void log(String text) {
        if (verbose) {
            System.out.println(text);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ProbeStandIn <lines> <extraRows> [--gain-steps] [--bind <address>]"
                + " [--ports <control>,<image>,<status>]");
            System.exit(2);
        }
        boolean gainSteps = false;
        String bind = "127.0.0.1";
        int[] ports = {5001, 5002, 5003};
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--gain-steps")) {
                gainSteps = true;
            } else if (args[i].equals("--bind") && i + 1 < args.length) {
                bind = args[++i];
            } else if (args[i].equals("--ports") && i + 1 < args.length) {
                String[] values = args[++i].split(",");
                for (int j = 0; j < 3; j++) {
                    ports[j] = Integer.parseInt(values[j].trim());
                }
            }
        }
        ProbeStandIn probe = new ProbeStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), gainSteps, bind, ports);
        probe.verbose = true;
        probe.start();
        System.out.println("probe stand-in on " + bind + " ports " + ports[0] + ", " + ports[1] + ", " + ports[2]);
        // Its threads are daemons, so the process lives as long as this one sleeps.
        Thread.sleep(Long.MAX_VALUE);
    }
}
