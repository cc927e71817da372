/*
 * Reuses the three-touch ellipse tool to measure a circumference and turn it into a gestational
 * age and an estimated due date. drawAreaLabel computes the circumference, passes it to
 * updateDates, and draws the three lines that updateDates leaves in gaText and eddText. Both
 * strings are rebuilt on each draw, so the due date is counted from the current time.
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

public class FetalLengthMeasure extends EllipseMeasure {
    public static final int ageTable[][] = {
            { 86, -1},
            { 96, 150},
            {104, 160},
            {118, 170},
            {128, 180},
            {139, 190},
            {150, 200},
            {164, 210},
            {174, 220},
            {184, 230},
            {194, 240},
            {208, 250},
            {218, 260},
            {228, 270},
            {238, 280},
            {248, 290},
            {258, 300},
            {268, 310},
            {278, 320},
            {288, 330},
            {298, 340},
            {308, 350},
            {318, 360},
            {328, 370},
            {338, 380},
            {348, 390},
            {358, 400},
            {368, -1},
    };

    protected String gaText;//妊娠
    protected String eddText;//预测预产期日期

    @Override
    protected void drawAreaLabel(Canvas canvas) {
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x70000000);
            canvas.drawRect(region.left, region.top,
                    region.left+region.width, region.top+region.height, paint);
        }
        //得到图像的宽度和高度
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = 40 / imageWidth;
        float scaleHeight = 40 / imageHeight;
        matrix.setScale(scaleWidth, scaleHeight);
        Bitmap resizeBmp = Bitmap.createBitmap(image, 0, 0,
                (int) imageWidth, (int) imageHeight, matrix, true);
        canvas.drawBitmap(resizeBmp, region.left, region.top, null);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        if (highlighted)
            paint.setTextSize(36);
        else
            paint.setTextSize(40);

        // One decimal place here, where the parent label uses two. updateDates must run before the
        // drawText calls below, since it is what sets gaText and eddText.
        DecimalFormat df = new DecimalFormat("##0.0");
        float acValue = computeCircumference();
        updateDates(acValue);
        String acValue_s = df.format(acValue);

        canvas.drawText(MyApplication.getAppContext().getString(R.string.human_ac1)+": "
                +acValue_s+"mm",region.left+50, region.top+40,paint);
        // The age and due-date lines sit below the circumference line, 50 pixels apart.
        canvas.drawText(gaText, region.left + 50, region.top + 90, paint);
        canvas.drawText(eddText, region.left + 50, region.top + 140, paint);
    }

    //由实时测量的AC,查询预产期
    protected void updateDates (float AC){
        int packedAge = lookupValue(AC, ageTable);
        // A negative packedAge means ageTable gave no match, and both lines then show "-".
        if(packedAge < 0 ){
            gaText = MyApplication.getAppContext().getString(R.string.human_ga)+": -";
            eddText = MyApplication.getAppContext().getString(R.string.human_edd)+": -";
        }else{
            long date;
            long msToDue,nowMs;
            long realdate;
            Date todaydate;
            date = packedAge;
            // packedAge holds weeks·10 + days; for example, 215 gives "21w+5d".
            date = date / 10;
            gaText = date+"w+"+(packedAge%10)+"d";
            realdate = date;
            // Only the week count enters this arithmetic, done in long. For packedAge 215, (40 −
            // 21) weeks is 11,491,200,000 ms, which is 133 days ahead. Past 40 weeks the offset
            // turns negative and the date falls before today. The day digit is not used here.
            msToDue = (40-realdate)*7*24*60*60*1000;

            todaydate = new Date();
            nowMs = todaydate.getTime();

            long futuredate=nowMs+msToDue;//预产期

            Date toFutureDate = new Date();
            toFutureDate.setTime(futuredate);
            String format = "yyyy-MM-dd";
            // The date is formatted with the device's default time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            String date1= sdf.format(toFutureDate);
            eddText = MyApplication.getAppContext().getString(R.string.human_edd)+": "+date1;
            // gaText, so far only a string like "21w+5d", gets its label prefix last.
            gaText = MyApplication.getAppContext().getString(R.string.human_ga) +": "+gaText;
        }
    }
}
