/*
 * Builds and parses the JSON messages exchanged with the web page. Outgoing messages carry a
 * Function name and either Param or Param1/Param2, built as a JSONObject or as a hand-assembled
 * string. dispatch parses incoming text and routes saveReport and loadImage to the WebBridge
 * singleton.
 */
package com.mimero.wirelessusg3;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsMessage {
    public static JSONObject buildJson(String funcName, String[] params) {
        Log.d( "---------->", "makeJSONWith: " + funcName + "-->" + params);
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("Function", funcName);
            // Only one or two params add keys; any other count yields an object holding just
            // Function.
            if (params.length == 1) {
                jsonObj.put("Param", params[0]);
            } else if (params.length == 2) {
                jsonObj.put("Param1", params[0]);
                jsonObj.put("Param2", params[1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    public static void dispatch(String jsonMessage) {
        Log.d( "-------->", "JsComm: " + jsonMessage);
        String func = null;
        String param = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonMessage);
            Log.d( "-------->", "JsComm: " + jsonObj);
            func = jsonObj.getString("Function");
            // A missing key throws JSONException, which is caught and logged. If only Param is
            // missing, func keeps its value and param stays null.
            param = jsonObj.getString("Param");
            Log.d( "-------->", "JsComm: " + param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Function names other than saveReport and loadImage are ignored, and loadImage does not
        // use param.
        switch (func) {
            case "saveReport":
                WebBridge.getInstance().saveReport(param);
                break;
            case "loadImage":
                WebBridge.getInstance().loadRawImage();
                break;
            default:
                break;
        }
    }

    public static String buildJsonString(String funcName, String[] params) {
        Log.d( "---------->", "makeJSONWith: " + funcName + "-->" + params);
        String jsonString = null;
        // Same key layout as buildJson, but built as a string; any count other than one or two
        // returns null.
        if (params.length == 1) {
            jsonString = "{\"Function\":\"" + funcName + "\",\"Param\":\"" + params[0]  + "\"}";
        } else if (params.length == 2){
            jsonString = "{\"Function\":\"" + funcName + "\",\"Param1\":\"" + params[0] + "\",\"Param2\":\"" + params[1] +"\"}";
        }

        return jsonString;
    }

}
