/*
 * Holds a probe's position, state and settings, and gives mostly empty default behaviour for the
 * hooks the connector and the UI call, such as data and alert handling, command building, channel,
 * depth and gain. Connection changes go to the callback only when one is set. Leaving state 1
 * clears the shared frame cache.
 */
package com.mimero.probe;

import java.io.Serializable;

import org.json.JSONObject;

public class Device implements Serializable
{
    /**
     * Null arrays count as empty, and if both are null or empty the result is null rather than an
     * empty array. For example, concat(null, {1, 2}) gives a new two-byte array {1, 2}.
     */
    protected static byte[] concat(byte[] first, byte[] second)
    {
        int len = (first != null) ? first.length : 0;
        if (second != null)
            len += second.length;
        if (len <= 0)
            return null;
        byte[] result = new byte[len];
        int l = 0;
        if (first != null) {
            System.arraycopy(first, 0, result, l, first.length);
            l += first.length;
        }
        if (second != null) {
            System.arraycopy(second, 0, result, l, second.length);
            l += second.length;
        }
        return result;
    }
    public ProbeManager callback;
    public Examination config;
    public FrameBuffer params;
    protected int position = 0;
    protected int state = 0;
    public int getDepthLevel()
    {
        return 0;
    }
    public Device() {}
    public int getPosition()
    {
        return position;
    }
    public int getState()
    {
        return this.state;
    }
    public void setState(int value)
    {
        // Setting the current value again returns here, so the frame cache is not cleared.
        if (this.state == value)
            return;
        // The old state is checked before it is overwritten: going from 1 to any other value
        // clears the cache, and going into state 1 does not.
        if (this.state == 1)
            FrameCache.getInstance().clear();
        this.state = value;
    }
    public void onConnectionChanged(boolean value)
    {
        if (this.callback != null)
            this.callback.sendConnected(value);
    }
    public void loadJson(JSONObject json)
    {
    }
    public void handleData(byte[] buffer)
    {
    }
    public void handleAlert(byte[] buffer)
    {
    }
    public void setLive(boolean value)
    {
    }
    /**
     * Returning null makes the connector's tick skip sending a status command.
     */
    public byte[] buildCommand(int tick)
    {
        return null;
    }
    public void setChannel(int value)
    {
    }
    public void shutdown()
    {}
    public void setDepthLevel(int value)
    {
    }
    public void toggleFreeze()
    {}
    public void toggleBeam()
    {}
    public void setGain(int value)
    {
    }
    // Clamps the position to the range [0, lineCount - 1]
    public void setPosition(int steps)
    {
        // config and its settings must be non-null. With a lineCount of 128, -5 gives 0 and 200
        // gives 127.
        if (steps < 0)
            position = 0;
        else if (steps >= config.settings.lineCount)
            position = config.settings.lineCount - 1;
        else position = steps;
    }
    public boolean isLive()
    {
        return false;
    }
    public void gainUp()
    {}
    public void gainDown()
    {}
    public int getProbeGain()
    {
        // A fixed default that does not follow setGain, gainUp or gainDown, which do nothing here.
        return 30;
    }
    public void onReset()
    {}
    public void onClose()
    {}
}
