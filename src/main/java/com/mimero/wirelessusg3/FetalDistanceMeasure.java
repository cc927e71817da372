package com.mimero.wirelessusg3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Two-point fetal length whose label shows the length plus the gestational age and due date that
 * the subclass's age table gives for it, laid out as FetalAgeOverlay lays out its label.
 */
public abstract class FetalDistanceMeasure extends DistanceMeasurement {
    protected String name;
    /**
     * Rows of {length in mm, weeks*10+days}, as in FetalAgeOverlay.ageTable. A -1 entry gives "-"
     * text for both age and due date.
     */
    protected int[][] table;

    protected String gaText;
    protected String eddText;

    protected FetalDistanceMeasure(String name, int[][] table) {
        this.name = name;
        this.table = table;
    }

    @Override
    public void drawLengthLabel(Canvas canvas) {
        if (this.selected) {
            Paint tmpPaint = new Paint();
            tmpPaint.setStyle(Paint.Style.FILL);
            tmpPaint.setColor(0x7000FF00);
            canvas.drawRect(this.region.left, this.region.top,
                    this.region.left + this.region.width,
                    this.region.top + this.region.height, tmpPaint);
        }
        float oW = image.getWidth();
        float oH = image.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(40 / oW, 40 / oH);
        Bitmap bm = Bitmap.createBitmap(image, 0, 0, (int) oW, (int) oH, matrix, true);
        canvas.drawBitmap(bm, this.region.left, this.region.top, null);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);

        if (highlighted) {
            paint.setTextSize(36);
        } else {
            paint.setTextSize(40);
        }

        DecimalFormat df = new DecimalFormat("##0.0");
        float length = computeLength();

        // Must run before gaText and eddText are drawn below.
        this.updateAgeText(length);

        canvas.drawText(name + ": " + df.format(length) + "mm", this.region.left + 50,
                this.region.top + 40, paint);
        canvas.drawText(this.gaText, this.region.left + 50, this.region.top + 90, paint);
        canvas.drawText(this.eddText, this.region.left + 50, this.region.top + 140, paint);
    }

    /**
     * Same texts as FetalAgeOverlay.updateAgeText: "13w+5d" and a due date of now plus the whole
     * weeks left to 40.
     */
    protected void updateAgeText(float length) {
        int dd = this.lookupValue(length, table);
        String ga = MyApplication.getAppContext().getString(R.string.human_ga);
        String edd = MyApplication.getAppContext().getString(R.string.human_edd);
        if (dd < 0) {
            this.gaText = ga + ": -";
            this.eddText = edd + ": -";
        } else {
            long week = dd / 10;
            int days = dd % 10;
            Date due = new Date(new Date().getTime() + (40 - week) * 7 * 24 * 60 * 60 * 1000);
            this.gaText = ga + ": " + week + "w+" + days + "d";
            this.eddText = edd + ": " + new SimpleDateFormat("yyyy-MM-dd").format(due);
        }
    }
}
