/*
 * Extends an ellipse measurement so its label shows the circumference plus two derived lines
 * computed from it through ageTable. drawAreaLabel reads the circumference and calls updateAgeText
 * to refresh gaText and eddText before drawing all three lines, so those text fields are valid
 * only after that call. The table is static and shared by every instance.
 */
package com.mimero.wirelessusg3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FetalAgeOverlay extends EllipseMeasure
{
    /**
     * Read only through lookupValue. updateAgeText treats a negative result from that lookup as no
     * value.
     */
    public static final int[][] ageTable;

    protected String eddText;
    protected String gaText;

    static
    {
        ageTable = new int[][] {
                {70,-1},
                {80,130},
                {90,140},
                {105,150},
                {121,160},
                {135,170},
                {149,180},
                {163,190},
                {175,200},
                {188,210},
                {199,220},
                {210,230},
                {221,240},
                {231,250},
                {241,260},
                {251,270},
                {261,280},
                {269,290},
                {277,300},
                {285,310},
                {293,320},
                {301,330},
                {309,340},
                {316,350},
                {323,360},
                {330,370},
                {337,380},
                {344,390},
                {350,400},
                {356,410},
                {366,-1}
    };// End of ageTable
    }

    public FetalAgeOverlay()
    {

    }

    /**
     * Three lines are drawn 50 pixels right of the region's left edge, at 40, 90 and 140 pixels
     * below its top. updateAgeText must run before the last two are drawn, since gaText and
     * eddText start out null.
     */
    @Override
    public void drawAreaLabel(Canvas canvas)
    {
        if(this.selected)
        {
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
        Bitmap bm = Bitmap.createBitmap(image, 0, 0, (int)oW, (int)oH, matrix, true);
        canvas.drawBitmap(bm, this.region.left, this.region.top, null);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);

        if(highlighted){
            paint.setTextSize(36);
        }else {
            paint.setTextSize(40);
        }

        DecimalFormat df = new DecimalFormat("##0.0");
        float circumference = computeCircumference();

        this.updateAgeText(circumference);

        StringBuilder context = new StringBuilder();
        context = context.append(MyApplication.getAppContext().getString(R.string.human_hc1))
                .append(": ")
                .append(df.format(circumference))
                .append("mm");

        canvas.drawText(context.toString(), this.region.left+50,
                this.region.top+40, paint);

        canvas.drawText(this.gaText, this.region.left+50,
                this.region.top+90, paint);
        canvas.drawText(this.eddText, this.region.left+50,
                this.region.top+140, paint);
    }

    /**
     * A negative lookup result shows a dash for both values. Otherwise the result is split into
     * tens and units: 142 gives 14 weeks and 2 days, shown as 14w+2d. The date is today plus (40 −
     * 14) = 26 weeks in milliseconds, and the days part does not shift it.
     */
    protected void updateAgeText(float circumference)
    {
        int dd = this.lookupValue(circumference, ageTable);
        if( dd < 0 ){
            StringBuilder context = new StringBuilder();

            this.eddText = context.append(MyApplication.getAppContext().getString(R.string.human_edd))
                    .append(": -").toString();

            context = new StringBuilder();
            this.gaText = context.append(MyApplication.getAppContext().getString(R.string.human_ga))
                    .append(": -").toString();

        }else {
            long week = dd/10;
            int days = dd%10;
            String part1 = week+"w+"+days+"d";
            long cur = new Date().getTime();
            // week is a long, so the millisecond product is computed in long arithmetic and does
            // not overflow int.
            long dueLong = cur+((40-week)*7*24*60*60*1000);
            Date due = new Date();
            due.setTime(dueLong);

            // Formatted with the default locale and time zone, to day precision.
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
            String part2 = format2.format(due);

            StringBuilder context = new StringBuilder();

            this.eddText = context.append(MyApplication.getAppContext().getString(R.string.human_edd))
                    .append(": ").append(part2).toString();

            context = new StringBuilder();
            this.gaText = context.append(MyApplication.getAppContext().getString(R.string.human_ga))
                    .append(": ").append(part1).toString();
        }
    }// End of updateAgeText

}// End of class FetalAgeOverlay
