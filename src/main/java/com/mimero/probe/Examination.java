/*
 * Holds a probe examination. The constructor parses a command string into a model code, a mode
 * character and a channel, then reloads zoom, gain and exam value from PreferenceStore under keys
 * built from the model code. The setters write those three values back under the same keys, so a
 * later Examination for the same model starts from them. ExamSettings holds per-model scan
 * parameters, which getMinValue, getMaxValue, isLinear and DefaultExamination.createController
 * read. parseSettings turns a JSON object into CommandMessage entries in examSettings.
 */
package com.mimero.probe;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Examination implements Serializable {
	public class ExamSettings implements Serializable {
        public int sampleCount;                          // samples per line
        public int lineCount;                            // scan lines
        public int[] samplesPerLine = new int[4];        // samples per line at each depth level
        public int[] depthLimits = new int[4];           // depth in mm at each depth level
        public int[] lookup = new int[256];              // grey map
        public float maxDepth;                           // curvature radius in mm, 100000 for a linear array
        public float angleStep;                          // field of view in radians
        public float sampleRate;                         // in Hz
        public int[] zoomSteps = new int[4];             // decimation at each depth level
        public float centerFreq;                         // array width in mm, 0 for a convex array

        public boolean harmonic;                         // linear array
        
        /**
         * index is 0..3; a zoom step of 0 gives an infinite rate.
         */
        public float getSampleRate(int index){
            return sampleRate/zoomSteps[index];
        }
        public float computeDepth(int index){
            // For example, sampleRate 7800 and zoom step 2 give a rate of 3900 and depth 200.
            return (float) (78.0*10000/getSampleRate(index));
        }
    }

    public String rawCommand;
    public String responseCommand;
    public String modelCode;
    public char modeChar;
    public int channel;
    public ExamSettings settings = new ExamSettings();
    public boolean isBeamCapable() {
    	return false;
    }
    public ArrayList<CommandMessage> examSettings = new ArrayList<CommandMessage>();
    public Device createController() {
    	return null;
    }

    public boolean hasGainAdjust(){
        return false;
    }
    
    public int getMinValue(){
        return settings.lineCount;
    }
    public int getMaxValue(){
        return settings.sampleCount;
    }
    
    public int getZoom(){
    	return zoom;
    }
    
    public int getGain(){
    	return gain;
    }
    
    protected String examKey(){
        return getModelCode()+"_EXAM";
    }
    
    /**
     * Maps the letter ch to a channel number by its offset from 'A', so 'A' takes the first entry
     * and only 'A' through 'V' are in range; any other character throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int channelForCode(char ch){
        int[] channels = new int[]{
                0X01, 0X02, 0X03,
                0X04, 0X05,
                0X06, 0X07,
                0X08, 0X09,
                0X0A, 0X0B,
                0X0C, 0X0D,
                0X24, 0X28,
                0X2C, 0X30,
                0X95, 0X99,
                0X9D, 0XA1, 0XA5
        };
        
        return channels[ch-'A'];
    }
    
    /**
     * Keeps the part of rawCommand after the model code, the space and the two code characters,
     * and puts resp in front; for rawCommand "SV-1 AB12" and resp "X", e is 4 and the result is
     * "X12".
     */
    protected void setResponse(String resp) {
        int e = rawCommand.indexOf(" ");
        responseCommand = resp + rawCommand.substring(e+3, rawCommand.length());
    }
    protected int zoom;
    /**
     * Stores and persists the value as given, without clamping; only the constructor clamps it,
     * when reading it back.
     */
    public void setZoom(int value) {
    	zoom = value;
    	PreferenceStore.getInstance(null).putInt(zoomKey(), zoom);
    }
    
    protected int gain;
    public void setGain(int value) {
    	gain = value;
    	PreferenceStore.getInstance(null).putInt(gainKey(), gain);
    }
    
    protected String gainKey(){
        return modelCode+"_GAIN";
    }

    protected String zoomKey(){
        return modelCode+"_ZOOM";
    }

    protected String examValue;
    
    /**
     * tag is ignored here and in getExam, so one value is kept per model code.
     */
    public void setExam(String exam,String tag) {
    	examValue = exam;
    	PreferenceStore.getInstance(null).putString(examKey(), examValue);
    }
    /**
     * Linearity is taken from the harmonic flag.
     */
    public boolean isLinear() {
    	return settings.harmonic;
    }
    public boolean supportsTimeLine() {
        return false;
    }
    public boolean supportsNeedleEnhance() {
        return false;
    }
    public boolean supports5GHz() {
        return false;
    }
    public String getExam(String tag) {
    	return examValue;
    }
    
    public String getModelCode() {
    	return modelCode;
    }
     
     // cmd is "<model> <mode char><channel code char>..."
     public Examination(String cmd) {
         this.rawCommand = cmd;
         
         // e is the first space; a command without a space makes e -1, and substring(0, -1) then
         // throws.
         int e = this.rawCommand.indexOf(" ");
         modelCode = this.rawCommand.substring(0, e);
         modeChar = this.rawCommand.charAt(e + 1);
         channel = channelForCode(this.rawCommand.charAt(e + 2));
         // Precondition: the PreferenceStore singleton must already exist with a Context, because
         // getInstance(null) is used here; ProbeManager.initRenderScript creates it.
         PreferenceStore prefs = PreferenceStore.getInstance(null);
         
         // With nothing stored, zoom is 3; a stored value outside 0..3 is clamped. Gain likewise
         // defaults to 80 and is clamped to 30..105, the same range that ProbeController.setGain
         // enforces.
         this.zoom = prefs.getInt(zoomKey(), 3);
         if (this.zoom < 0) {
        	 this.zoom = 0;
         } else if (this.zoom > 3) {
        	 this.zoom = 3;
         }
         
         this.gain = prefs.getInt(gainKey(), 80);
         if (this.gain < 30) {
        	 this.gain = 30;
         } else if (this.gain > 105) {
        	 this.gain = 105;
         }
         
         this.examValue = prefs.getString(examKey(), "");
     }
     
     /**
      * Leaves every field at its default and reads no preferences.
      */
     protected Examination() {
     }	
     
     /**
      * Returns 2*asin(radius/200000); for radius 1000 that is about 0.01 rad, and a radius above
      * 200000 gives NaN.
      */
     protected static float computeAngle(float radius){
         return (float) (Math.asin(radius / 2.0 / 100000.0) * 2.0);
     }
     
     /**
      * Each top-level key must map to a JSON object, and each becomes one CommandMessage appended
      * to examSettings. The list is never cleared, so repeated calls accumulate entries. A
      * JSONException stops at the failing key and leaves the entries added before it.
      */
     protected void parseSettings(String settings){
         try {
             JSONObject jsonObject=new JSONObject(settings);
             Iterator it=jsonObject.keys();
             while (it.hasNext()){
                 String key= (String) it.next();
                 JSONObject jsonSetting=jsonObject.getJSONObject(key);
                 CommandMessage message=new CommandMessage(key, jsonSetting);
             	 examSettings.add(message);
                 Log.d("dddd", "makeExaminationSettings: "+examSettings.size());
             }
         } catch (JSONException e) {
             e.printStackTrace();
         }
     }
}
