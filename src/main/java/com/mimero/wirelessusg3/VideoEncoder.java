/*
 * Turns a sequence of bitmaps into an H.264 MP4 file in the WirelessUSG folder of external
 * storage. start launches a new EncodeTask on the thread-pool executor, and the background thread
 * requests each frame through publishProgress. On the UI thread, pushFrame gets the bitmap from
 * the callback's captureFrame and hands it over through a one-slot buffer. The worker converts
 * each bitmap to planar or semi-planar YUV, queues it into a MediaCodec encoder and drains the
 * output into a MediaMuxer. When the task ends, the file path goes to MainActivity.scanFile and
 * the callback receives onVideoSaved("DONE").
 */
package com.mimero.wirelessusg3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoEncoder {
    /**
     * Created lazily in getInstance, which is synchronized so concurrent first calls get the same
     * object.
     */
    private static VideoEncoder instance;
    /**
     * Each EncodeTask reads this for frame capture and for the completion notice, so all tasks
     * share it.
     */
    protected MainActivity.VideoSaveListener callback;

    public static synchronized VideoEncoder getInstance() {
        if (instance == null) {
            instance = new VideoEncoder();
        }
        return instance;
    }

    private VideoEncoder() {

    }

    /**
     * Each call builds a fresh task with its own frame buffer and output file. On the thread pool,
     * several encodings can run at once, all using the same callback.
     */
    public void start(Context c ,int frameCount, int w, int h) {
        EncodeTask task = new EncodeTask();
        task.setup(c, frameCount, w, h);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        Log.d("INFO", "end in start()");
    }

    public void setCallback(MainActivity.VideoSaveListener callback) {
        this.callback = callback;
    }

    /**
     * A raw AsyncTask whose overridden callbacks forward to typed helpers. doInBackground calls
     * encodeInBackground on the worker thread, while onProgressUpdate calls pushFrame and
     * onPostExecute calls onEncodeFinished on the UI thread.
     */
    private class EncodeTask extends AsyncTask {
        /**
         * One-slot hand-off: the UI thread puts and the encoder thread takes. Callers hold this
         * object's monitor around take and put and use wait/notifyAll on it, so at most one frame
         * is pending.
         */
        public class BitmapBuffer {
            private Bitmap bitmap = null;
            /**
             * Emptying the slot lets the wait loop in pushFrame proceed.
             */
            public Bitmap take() {
                Bitmap tmp = bitmap;
                bitmap = null;
                return tmp;
            }

            public void put(Bitmap bmp) {
                bitmap = bmp;
            }

            public synchronized boolean hasBitmap() {
                return  bitmap != null;
            }
        }

        /**
         * Created in setup; its monitor guards the slot and carries the wait/notify signals in
         * both directions.
         */
        private BitmapBuffer bitmapBuffer;
        private Context context;
        private int frameCount;
        /**
         * Stays -1 until setup sets the frame size. bitrate stays -1 until encode computes
         * width*height*2, e.g. 614400 for 640x480.
         */
        private int width = -1;
        private int height = -1;
        private int bitrate = -1;
        private File encodedFile = null;
        /**
         * Copied from frameCount in encode; feedEncoder sends end of stream once frame reaches it.
         */
        private int totalFrames;
        private File outputFile;
        /**
         * Y, U and V values for each gray level, indexed by the shared R=G=B value and filled once
         * by initColorTables.
         */
        protected int[] yTable = new int[256];
        protected int[] uTable = new int[256];
        protected int[] vTable = new int[256];
        protected boolean tablesReady = false;

        private MediaCodec encoder;
        private MediaMuxer muxer;
        private int outputTrack;
        /**
         * Track index returned by addTrack; valid only once muxerStarted is true.
         */
        private int muxerTrack;
        /**
         * Set when the encoder reports its output format. Sample writes require it, and a second
         * format change throws.
         */
        private boolean muxerStarted;

        /**
         * Returns the first color format the codec lists for the type that is YUV420 planar or
         * semi-planar, or 0 if it lists neither.
         */
        private int findColorFormat(MediaCodecInfo codecInfo,
                                    String mimeTypeVideo) {
            int colorFormat = 0;
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo
                    .getCapabilitiesForType(mimeTypeVideo);
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int format = capabilities.colorFormats[i];
                if (isSupportedColorFormat(format)) {
                    colorFormat = format;
                    break;
                }
            }
            return colorFormat;
        }

        /**
         * Scans the codec list in order and returns the first encoder whose supported types match
         * case-insensitively, or null.
         */
        private MediaCodecInfo findEncoder(String mimeType) {
            for (int i = 0, numCodecs = MediaCodecList.getCodecCount(); i < numCodecs; ++i) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length; ++j) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return info;
                    }
                }
            }
            return null;
        }


        /**
         * Blocks the encoder thread until the UI thread supplies this frame, then converts it into
         * yuv.
         */
        private void loadFrame(int frame, int colorFormat, byte[] yuv) {
            Bitmap bmpSrc = null;
            // Schedules pushFrame(frame) on the UI thread; the wait below pairs each request with
            // its bitmap.
            publishProgress(new Integer[]{frame});
            synchronized (bitmapBuffer) {
                try {
                    // Loops because wait can return before the slot is filled.
                    while (!bitmapBuffer.hasBitmap()) {
                        Log.d("INFO", "wait for pop.");
                        bitmapBuffer.wait();
                    }
                    Log.d("INFO", "popBitmap: " + frame);
                    bmpSrc = bitmapBuffer.take();
                    // Wakes pushFrame if it is waiting for the slot to empty.
                    bitmapBuffer.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Only the first frame fills the tables; later calls return at once.
            initColorTables();
            Log.d("INFO", "Color Format: " + colorFormat);

            Log.d("VVV", "mWidth: " + width + " mHeight: " + height);
            Log.d("VVV", "Bmp: " + bmpSrc.getWidth() + " x " + bmpSrc.getHeight());
            // The array follows the bitmap's size, but the converters index it by width*height. A
            // bitmap with fewer pixels than that throws, and feedEncoder then queues a zero-filled
            // frame.
            int[] argb = new int[bmpSrc.getWidth() * bmpSrc.getHeight()];
            bmpSrc.getPixels(argb, 0, bmpSrc.getWidth(), 0, 0,
                    bmpSrc.getWidth(), bmpSrc.getHeight());
            // Only the two formats that isSupportedColorFormat accepts are converted here.
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                convertToSemiPlanar(argb, width, height, yuv);
            } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                convertToPlanar(argb, width, height, yuv);
            }
        }

        /**
         * Moves every ready encoded buffer into the muxer. Without endOfStream it returns as soon
         * as the codec has nothing ready within 10 ms. With endOfStream it keeps polling until a
         * buffer carries the end-of-stream flag.
         */
        private void drainEncoder(boolean endOfStream,
                                  MediaCodec.BufferInfo bufferInfo) {
            final int TIMEOUT_USEC = 10000;
            if (endOfStream) {
                try {
                    // Errors from this call are ignored; the empty end-of-stream input buffer
                    // queued by feedEncoder also ends the stream.
                    encoder.signalEndOfInputStream();
                } catch (Exception e) {
                }
            }
            // Output buffers are looked up by index in this array, so it is refetched when the
            // codec reports they changed.
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            while (true) {
                int encoderStatus = encoder
                        .dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    // A track can be added only from the codec's actual output format, which is
                    // reported before the first encoded sample, so the muxer starts here.
                    muxerTrack = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;

                } else if (encoderStatus < 0) {
                    // other negative status codes are ignored
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer "
                                + encoderStatus + " was null");
                    }

                    // Codec-config data already travels in the output format given to the muxer,
                    // so these buffers are dropped by zeroing their size.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {

                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        // adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(bufferInfo.offset);
                        // Restricts the buffer to this sample's bytes as described by bufferInfo.
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            muxer.writeSampleData(muxerTrack,
                                    encodedData, bufferInfo);
                        } catch (Exception e) {
                            // A failed write is logged and the sample skipped; draining continues.
                            Log.i("INFO", "Too many frames");
                        }
                    }

                    // Every dequeued output buffer must go back to the codec, or it runs out of
                    // buffers to fill.
                    encoder.releaseOutputBuffer(encoderStatus, false);

                    // The end-of-stream buffer is the last one, so draining stops.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }

                }
            }

        }

        // //////
        // Convert the pixels from RGB to semi planar YCC, the output buffer
        // assumed to be large enough
        // //////
        private void convertToSemiPlanar(int[] argb, int w, int h,
                                         byte[] yuvArray) {
            // Semi-planar layout: a Y plane of w*h bytes, then a U,V byte pair for each pixel at
            // an even column and even row, so yuvArray needs w*h*3/2 bytes. For w=4, h=2, Y fills
            // bytes 0..7, and pixels (0,0) and (2,0) give the pairs at 8..11.
            int frameSize = w * h;
            int yIndex = 0;
            int uvIndex = frameSize;
            int index = 0;
            int a, R, G, B, Y, U, V;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {

                    a = (argb[index] & 0xff000000) >> 24; // a is not used
                    // obviously
                    R = (argb[index] & 0xff0000) >> 16;
                    G = (argb[index] & 0xff00) >> 8;
                    B = (argb[index] & 0xff) >> 0;
                    boolean isGray;
                    // Gray pixels take precomputed table values; colored ones are computed below.
                    if (R == G && G == B)
                        isGray = true;
                    else
                        isGray = false;

                    // ////////
                    // well known RGB to YUV algorithm
                    // //////
                    if (isGray) {
                        Y = yTable[R];
                    } else {
                        // Integer luma with offset 16; white (255,255,255) gives
                        // ((220*255+128)>>8)+16 = 235.
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        // Clamping keeps the value within a byte before the cast.
                        if (Y < 0)
                            Y = 0;
                        if (Y > 255)
                            Y = 255;
                    }

                    // ////
                    // A plane of Y followed by interleaved U and V samples, each
                    // sampled by a factor of 2
                    // meaning for every 4 Y pixels there are 1 U and 1 V. Note
                    // the sampling is every other
                    // pixel AND every other scanline.
                    // ///
                    yuvArray[yIndex++] = (byte) Y;
                    // One chroma pair per 2x2 block, taken from the block's top-left pixel.
                    if ((i % 2 == 0) && (j % 2 == 0)) {
                        if (isGray) {
                            U = uTable[R];
                            V = vTable[R];
                        } else {
                            U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                            if (U < 0)
                                U = 0;
                            if (U > 255)
                                U = 255;

                            V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                            if (V < 0)
                                V = 0;
                            if (V > 255)
                                V = 255;
                        }

                        // U comes first, then V, interleaved after the Y plane.
                        yuvArray[uvIndex++] = (byte) U;
                        yuvArray[uvIndex++] = (byte) V;
                    }
                    index++;
                }
            }
        }

        /**
         * Accepts only the two layouts that loadFrame can fill.
         */
        private boolean isSupportedColorFormat(int colorFormat) {
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Feeds frames 0..totalFrames-1 into the codec, then an empty end-of-stream buffer,
         * draining after each queue. Returns true once the final drain finishes.
         */
        @SuppressLint("InlinedApi")
        private boolean feedEncoder(MediaCodec e, int colorFormat) {
            boolean encoderDone = false;
            // Never set to true here, so each per-frame drain returns as soon as no output is
            // ready.
            boolean endOfStream = false;
            int frame = 0;

            final int TIMEOUT_USEC = 10000;

            ByteBuffer[] inputBuffers = e.getInputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // One YUV420 frame: w*h luma bytes plus half that again for chroma, e.g. 460800 bytes
            // for 640x480. The same array is reused for every frame.
            byte[] yuv = new byte[width * height * 3 / 2];
            while (!encoderDone) {
                // once we are done encoding the image we pass an empty
                // buffer with BUFFER_FLAG_END_OF_STREAM
                int inputBufIndex = e.dequeueInputBuffer(TIMEOUT_USEC);


                // A negative index means no input buffer freed up within 10 ms; the loop retries
                // without advancing frame.
                if (inputBufIndex >= 0) {
                    long presentationTime = computePresentationTime(frame);

                    // check if this is the last frame
                    // and pass an empty buffer with flag BUFFER_FLAG_END_OF_STREAM
                    if (frame >= totalFrames) {
                        // Queues a zero-length buffer flagged end-of-stream, then a full drain
                        // that polls until the muxer has the last sample.
                        e.queueInputBuffer(inputBufIndex, 0, 0, presentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        drainEncoder(true, bufferInfo);
                        encoderDone = true;

                    } else {
                        try {
                            loadFrame(frame, colorFormat, yuv);
                        } catch (Exception o) {
                            // A failure to load or convert still queues a frame, zero-filled, so
                            // frame numbering and timestamps stay in step.
                            o.printStackTrace();
                            Log.i("INFO", "meet a different type of image");
                            Arrays.fill(yuv, (byte) 0);
                        }
                        final ByteBuffer buffer = inputBuffers[inputBufIndex];
                        // clear resets position and limit before the whole array is copied in.
                        buffer.clear();
                        buffer.put(yuv);
                        e.queueInputBuffer(inputBufIndex, 0, yuv.length, presentationTime, 0);
                        drainEncoder(endOfStream, bufferInfo);

                    }
                    // Advances only after an input buffer was actually used.
                    frame++;
                }
            }
            return true;
        }

        // 10 frames per second, in microseconds
        private long computePresentationTime(int frameIndex) {
            // Frame n is shown at 132 + n*100000 µs, e.g. frame 3 at 300132, in step with the
            // frame rate of 10 set in encodeVideo.
            return  132 +  frameIndex * 1000000L / 10L;


        }

        /**
         * Planar layout: a Y plane of w*h bytes, a U plane starting at w*h and a V plane starting
         * at w*h + w*h/4. U is sampled at even column and even row, V at even column and odd row.
         * For a 4x4 frame, U uses (0,0),(2,0),(0,2),(2,2) and V uses (0,1),(2,1),(0,3),(2,3).
         */
        private void convertToPlanar(int[] argb, int w, int h, byte[] yuv) {

            final int frameSize = w * h;
            int yIndex = 0;
            int uIndex = frameSize;
            int vIndex = frameSize + (w * h) / 4;
            int a, R, G, B, Y, U, V;
            int index = 0;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {

                    a = (argb[index] & 0xff000000) >> 24;
                    R = (argb[index] & 0xff0000) >> 16;
                    G = (argb[index] & 0xff00) >> 8;
                    B = (argb[index] & 0xff) >> 0;
                    boolean isGray;
                    if (R == G && G == B)
                        isGray = true;
                    else
                        isGray = false;

                    // ////////
                    // well known RGB to YUV algorithm
                    // //////
                    if (isGray) {
                        Y = yTable[R];
                    } else {
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        if (Y < 0)
                            Y = 0;
                        if (Y > 255)
                            Y = 255;
                    }

                    // ////
                    // I420(YUV420p) YYYYYYYY UU VV =>YUV420P
                    // for every 4 Y pixels there are 1 V and 1 U. Note
                    // the sampling is every other
                    // pixel AND every other scanline.
                    // ///
                    yuv[yIndex++] = (byte) Y;
                    if ((i % 2 == 0) && (j % 2 == 0)) {
                        if (isGray)
                            U = uTable[R];
                        else {
                            U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                            if (U < 0)
                                U = 0;
                            if (U > 255)
                                U = 255;
                        }

                        yuv[uIndex++] = (byte) U;
                    } else {
                        if ((i % 2 == 0) && (j % 2 != 0)) {
                            if (isGray)
                                V = vTable[R];
                            else {
                                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                                if (V < 0)
                                    V = 0;
                                if (V > 255)
                                    V = 255;
                            }
                            yuv[vIndex++] = (byte) V;
                        }
                    }

                    index++;
                }
            }

        }

        /**
         * For gray inputs R=G=B=i the luma coefficients sum to 220, giving Y =
         * ((220*i+128)>>8)+16, e.g. 235 for i=255. The U and V coefficients sum to 0, so both are
         * always 128.
         */
        private void initColorTables() {
            int y, u, v;
            if (!tablesReady)
                for (int i = 0; i < 256; i++) {
                    y = ((66 * i + 129 * i + 25 * i + 128) >> 8) + 16;
                    if (y < 0)
                        y = 0;
                    if (y > 255)
                        y = 255;

                    u = ((-38 * i - 74 * i + 112 * i + 128) >> 8) + 128;
                    if (u < 0)
                        u = 0;
                    if (u > 255)
                        u = 255;

                    v = ((112 * i - 94 * i - 18 * i + 128) >> 8) + 128;
                    if (v < 0)
                        v = 0;
                    if (v > 255)
                        v = 255;

                    yTable[i] = y;
                    uTable[i] = u;
                    vTable[i] = v;
                }
            // Later calls skip the loop; the tables belong to this task only.
            tablesReady = true;
        }



        protected Void encodeInBackground(Void... voids) {
            // With zero or fewer frames nothing is encoded, but onPostExecute still runs and
            // reports completion.
            if (this.frameCount > 0) {
                encode();
            }
            return null;
        }

        public void encode() {
            // encodeVideo reads totalFrames, encodedFile and bitrate, so they are set first.
            this.totalFrames = this.frameCount;
            this.encodedFile = this.outputFile;
            this.bitrate = this.width * this.height * 2;
            try {
                encodeVideo();
            } catch (Exception o) {
                // Encoding exceptions are logged and swallowed here, so onPostExecute still
                // reports DONE.
                o.printStackTrace();
                Log.d("INFO", "Ecode end.");
            }
        }

        /**
         * Must run before the task executes: the worker thread reads these fields, and the buffer
         * must exist before the first frame request.
         */
        public void setup(Context context, int frameCount, int width, int height) {
            this.context = context;
            this.frameCount = frameCount;
            this.width = width;
            this.height = height;
            this.bitmapBuffer = new BitmapBuffer();
        }

        /**
         * Runs on the UI thread after doInBackground returns, including after a skipped or failed
         * encode.
         */
        protected void onEncodeFinished(Void nothing) {
            MainActivity.instance.scanFile(outputFile.getAbsolutePath());

            if (callback != null) {
                callback.onVideoSaved("DONE");
            }
        }

        /**
         * Runs on the UI thread. captureFrame is called before the lock is taken, and a callback
         * must have been set. It waits while the previous bitmap is still in the slot.
         */
        protected void pushFrame(Integer... frameIndex) {
            Bitmap bitmap = callback.captureFrame(frameIndex[0], width, height);
            synchronized (bitmapBuffer)  {
                try {
                    while (bitmapBuffer.hasBitmap()) {
                        Log.d("INFO", "wait for push.");
                        bitmapBuffer.wait();
                    }
                    Log.d("INFO", "push " + frameIndex[0] );
                    bitmapBuffer.put(bitmap);
                    // Wakes the encoder thread waiting in loadFrame.
                    bitmapBuffer.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("INFO", " " + frameIndex[0]);
        }

        /**
         * Sets up the AVC encoder and the MP4 muxer and runs feedEncoder; finally stops and
         * releases both whatever path is taken. Returns false when no AVC encoder exists or the
         * muxer cannot be created.
         */
        @SuppressLint("InlinedApi")
        public boolean encodeVideo() throws IOException {

            this.outputTrack = -1;
            int colorFormat;
            try {
                MediaCodecInfo codecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (codecInfo == null) {
                    Log.e("INFO", "Unable to find an appropriate codec for "
                            + MediaFormat.MIMETYPE_VIDEO_AVC);
                    return false;
                }
                Log.d("INFO", "Found Codec: " + codecInfo.getName());
                // This default is kept only if findColorFormat throws.
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; // default

                try {
                    colorFormat = findColorFormat(codecInfo, MediaFormat.MIMETYPE_VIDEO_AVC);
                } catch (Exception o) {
                }
                Log.d("INFO", "COLOR FORMAT: " + colorFormat);

                MediaFormat format = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);


                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
                // A frame rate of 10 matches computePresentationTime. The key-frame interval is in
                // seconds, so there is one key frame every 10 seconds.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

                this.encoder = MediaCodec.createByCodecName(codecInfo.getName());
                this.encoder.configure(format, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The encoder starts before the muxer exists; drainEncoder starts the muxer only
                // once the output format is known.
                this.encoder.start();
                // This is the file that onPreExecute created on the UI thread.
                String outputPath = this.encodedFile.getAbsolutePath();


                try {
                    this.muxer = new MediaMuxer(outputPath,
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }


                return feedEncoder(this.encoder, colorFormat);

            } finally {
                // Cleanup runs whether feedEncoder returned or threw.
                if (this.encoder != null) {
                    this.encoder.stop();
                    this.encoder.release();
                }
                if (this.muxer != null) {
                    this.muxer.stop();
                    this.muxer.release();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Worker thread; the params array is the empty Void array passed by start.
            return encodeInBackground((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // UI thread; values holds the frame index that loadFrame passed to publishProgress.
            pushFrame((Integer[]) values);
        }

        @Override
        protected void onPostExecute(Object o) {
            onEncodeFinished((Void) o);
        }

        /**
         * Runs on the UI thread before doInBackground and must set outputFile, because encode
         * copies it. The file goes in WirelessUSG under the external storage root, named by the
         * current time in milliseconds plus .mp4.
         */
        @Override
        protected void onPreExecute() {
            File moviesDirSD = new File(Environment.getExternalStorageDirectory(), "WirelessUSG");
            if (!moviesDirSD.exists()) {
                moviesDirSD.mkdir();
            }
            String filename = System.currentTimeMillis() + ".mp4";
            outputFile = new File(moviesDirSD, filename);
            try {
                // A failure here is only logged; the muxer later opens the path on its own.
                outputFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("INFO", "file Generate Failed.");
            }
            Log.d("INFO", "file Generate Yet.");
        }
    }
}
