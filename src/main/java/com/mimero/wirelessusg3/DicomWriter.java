package com.mimero.wirelessusg3;

import android.graphics.Bitmap;

import com.mimero.probe.ScanFrame2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Writes the shown image as a DICOM file: a 128-byte preamble, "DICM", the file meta group and
 * one ultrasound image in explicit VR little endian with 8-bit RGB pixels. The patient's name, ID,
 * birth date and sex come from the Report, the date and time from the frame and the model name
 * from the probe.
 */
public class DicomWriter
{
    // Ultrasound Image Storage, Explicit VR Little Endian, and this writer's own UID.
    private static final String SOP_CLASS = "1.2.840.10008.5.1.4.1.1.6.1";
    private static final String TRANSFER_SYNTAX = "1.2.840.10008.1.2.1";
    private static final String IMPLEMENTATION = "2.25.54516029576370723569229258221845708258";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ByteArrayOutputStream out;

    /**
     * Returns false when the file cannot be written; the error is printed. A frame without a
     * timestamp is dated now.
     */
    public boolean write(File file, Bitmap bitmap, Report patient, ScanFrame2 frame)
    {
        String instance = newUid();
        Date time = frame.timestamp != null ? frame.timestamp : new Date();
        String date = new SimpleDateFormat("yyyyMMdd").format(time);
        String clock = new SimpleDateFormat("HHmmss.SSS").format(time);
        String model = frame.header != null ? frame.header.getModelCode() : "";

        out = new ByteArrayOutputStream();
        putText(0x0002, 0x0002, "UI", SOP_CLASS);
        putText(0x0002, 0x0003, "UI", instance);
        putText(0x0002, 0x0010, "UI", TRANSFER_SYNTAX);
        putText(0x0002, 0x0012, "UI", IMPLEMENTATION);
        byte[] meta = out.toByteArray();

        out = new ByteArrayOutputStream();
        putBytes(0x0002, 0x0000, "UL", int32(meta.length + 14));
        putBytes(0x0002, 0x0001, "OB", new byte[]{0, 1});
        out.write(meta, 0, meta.length);

        // The character set lets names typed in any language through as UTF-8.
        putText(0x0008, 0x0005, "CS", "ISO_IR 192");
        putText(0x0008, 0x0016, "UI", SOP_CLASS);
        putText(0x0008, 0x0018, "UI", instance);
        putText(0x0008, 0x0020, "DA", date);
        putText(0x0008, 0x0023, "DA", date);
        putText(0x0008, 0x0030, "TM", clock);
        putText(0x0008, 0x0033, "TM", clock);
        putText(0x0008, 0x0060, "CS", "US");
        putText(0x0008, 0x1090, "LO", model);
        putText(0x0010, 0x0010, "PN", patient.getName());
        putText(0x0010, 0x0020, "LO", patient.getId());
        putText(0x0010, 0x0030, "DA", new SimpleDateFormat("yyyyMMdd").format(patient.getBirthDate()));
        // As on the image labels, sex 1 is male and any other value female.
        putText(0x0010, 0x0040, "CS", patient.getSex() == 1 ? "M" : "F");
        putText(0x0020, 0x000D, "UI", newUid());
        putText(0x0020, 0x000E, "UI", newUid());

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        putBytes(0x0028, 0x0002, "US", int16(3));
        putText(0x0028, 0x0004, "CS", "RGB");
        putBytes(0x0028, 0x0006, "US", int16(0));
        putBytes(0x0028, 0x0010, "US", int16(height));
        putBytes(0x0028, 0x0011, "US", int16(width));
        putBytes(0x0028, 0x0100, "US", int16(8));
        putBytes(0x0028, 0x0101, "US", int16(8));
        putBytes(0x0028, 0x0102, "US", int16(7));
        putBytes(0x0028, 0x0103, "US", int16(0));

        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++)
        {
            rgb[i * 3] = (byte) (argb[i] >> 16);
            rgb[i * 3 + 1] = (byte) (argb[i] >> 8);
            rgb[i * 3 + 2] = (byte) argb[i];
        }
        putBytes(0x7FE0, 0x0010, "OB", rgb);

        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(new byte[128]);
            fileOutputStream.write("DICM".getBytes(UTF8));
            out.writeTo(fileOutputStream);
            fileOutputStream.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A UID under the 2.25 root, which takes a random UUID written as one decimal number.
     */
    private static String newUid()
    {
        UUID u = UUID.randomUUID();
        BigInteger hi = BigInteger.valueOf(u.getMostSignificantBits()).and(new BigInteger("ffffffffffffffff", 16));
        BigInteger lo = BigInteger.valueOf(u.getLeastSignificantBits()).and(new BigInteger("ffffffffffffffff", 16));
        return "2.25." + hi.shiftLeft(64).or(lo);
    }

    /**
     * Values have even lengths: UIDs are padded with a zero byte, other text with a space.
     */
    private void putText(int group, int element, String vr, String text)
    {
        byte[] value = text.getBytes(UTF8);
        if (value.length % 2 != 0)
        {
            byte[] padded = new byte[value.length + 1];
            System.arraycopy(value, 0, padded, 0, value.length);
            padded[value.length] = (byte) (vr.equals("UI") ? 0 : ' ');
            value = padded;
        }
        putBytes(group, element, vr, value);
    }

    /**
     * OB takes two reserved bytes and a 4-byte length; the other VRs used here a 2-byte length.
     * An odd OB value gets a zero byte.
     */
    private void putBytes(int group, int element, String vr, byte[] value)
    {
        int length = value.length + value.length % 2;
        out.write(int16(group), 0, 2);
        out.write(int16(element), 0, 2);
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        if (vr.equals("OB"))
        {
            out.write(int16(0), 0, 2);
            out.write(int32(length), 0, 4);
        }
        else
        {
            out.write(int16(length), 0, 2);
        }
        out.write(value, 0, value.length);
        if (length != value.length)
            out.write(0);
    }

    private static byte[] int16(int v)
    {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] int32(int v)
    {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
