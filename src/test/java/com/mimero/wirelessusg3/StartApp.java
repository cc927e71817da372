package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.mimero.probestub.ProbeStandIn;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "Start"): the host's part only. It starts the probe stand-in on this machine,
 * runs MainActivity in Robolectric, joins the shadow Wi-Fi to a listed model's network name, keeps
 * the app live for a few seconds (pressing freeze once, as the probe connects frozen) and writes a
 * screenshot of the window, drawn in native graphics mode. Skipped unless -Dstart=true;
 * -Dstart.ssid, .lines, .extra, .gainSteps, .seconds, .qualifiers and .png change the network name,
 * the stand-in's line count, extra rows and gain steps, the time, the screen and the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Assume.assumeTrue(Boolean.getBoolean("start"));
        ProbeStandIn probe = new ProbeStandIn(Integer.getInteger("start.lines", 160), Integer.getInteger("start.extra", 0),
                Boolean.getBoolean("start.gainSteps"), "127.0.0.1", new int[]{5001, 5002, 5003});
        probe.start();
        try
        {
            RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w411dp-h731dp-port-xhdpi"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(System.getProperty("start.ssid", "SL-1S AA"));
            shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

            // The probe connects frozen; a second after it is connected (its set-up ends on the
            // socket thread) the freeze button starts live imaging, as a user would, and the app
            // then runs for start.seconds.
            long end = System.currentTimeMillis() + 15000, connected = 0;
            boolean pressed = false;
            while (System.currentTimeMillis() < end)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                if (connected == 0 && activity.probeConnected)
                    connected = System.currentTimeMillis();
                if (!pressed && connected > 0 && System.currentTimeMillis() > connected + 1000)
                {
                    activity.findViewById(R.id.button_frezz).performClick();
                    pressed = true;
                    end = System.currentTimeMillis() + Integer.getInteger("start.seconds", 5) * 1000L;
                }
            }

            Bitmap shot = MainActivity.captureView(activity.getWindow().getDecorView());
            File png = new File(System.getProperty("start.png", "target/start.png"));
            FileOutputStream out = new FileOutputStream(png);
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Start: " + (probe.isLive() ? "live" : "not live") + ", screenshot " + png.getAbsolutePath());
        }
        finally
        {
            probe.stop();
        }
    }
}
