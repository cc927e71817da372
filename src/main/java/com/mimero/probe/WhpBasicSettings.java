package com.mimero.probe;

/**
 * Sets the WHP shared values but none of the FrameProcessor fields, so those keep whatever another
 * probe last wrote.
 */
public class WhpBasicSettings extends DefaultExamination {
    public WhpBasicSettings(String code) {
        super(code);
        setCode("WHP");

        Constants.curvatureRadius = 100000;
        // delta8 repeats this 25.6; change both together.
        Constants.scanAngle = computeAngle(25.6f);
        Constants.index8 = true;
        Constants.delta8 = 25.6f;
        Constants.chnlNum = 128;

        Constants.txChannelNum = 512;

        Constants.txLen3[0] = 512;
        Constants.txLen3[1] = 512;
        Constants.txLen3[2] = 512;
        Constants.txLen3[3] = 512;
        Constants.levelDepths[0] = 20;
        Constants.levelDepths[1] = 30;
        Constants.levelDepths[2] = 40;
        Constants.levelDepths[3] = 50;

        Constants.samplingParam = ParameterLookup.getInstance().lookup(1.0f);
        Constants.clockHz = 5E07f;

        Constants.b3dArray[0] = 3;
        Constants.b3dArray[1] = 4;
        Constants.b3dArray[2] = 5;
        Constants.b3dArray[3] = 7;
        
        // Presets carry only gain and zoom, from gain 80 and zoom 3 for thyriod down to 40 and 1
        // for msk.
        applySettings("{" +
                "'thyriod':{'gain':80,'zoom':3}," +
                "'smallparts':{'gain':60,'zoom':2,'}," +
                "'pediatrics':{'gain':60,'zoom':2,'}," +
                "'vascular':{'gain':60,'zoom':2,'}," +
                "'carotid':{'gain':60,'zoom':2,'}," +
                "'breast':{'gain':60,'zoom':2,'}," +
                "'msk':{'gain':40,'zoom':1,'}" +
                "}");
    }
}
