/*
 * Holds the fixed English error texts used in API responses, along with builders that put a
 * window, device, RX or videowall id into the message.
 */
package com.valvano.server;

public class RespErrorMsg {

    public static final String deviceNotFound = "Device  not found.";
    public static final  String multiviewModeError = "mode value must be between in standard,quarter and nine.";
    public static final  String volumeError = "volume  must be between 0 and 15.";
    public static final  String orientationError = "Orientation  must be between 0 ,90 180 and 270.";

    public static final  String rawError = "raw must be between 1- totalRowNumbers.";
    public static final  String columnError= "column must be between 1- totalColumnNumbers.";
    public static final  String maxRawError= "totalRowNumbers or totalColumnNumbers  must be between 1-5 .";

    /**
     * Window 3 gives "window id 3 must be between in  1 and 19200".
     */
    public static String getWindowWidthError(int windowId){
        return "window id "+windowId+" must be between in  1 and 19200";
    }

    public static String getWindowHeightError(int windowId){
        return "window id "+windowId+"windowHeightPx must be between in  1 and 10800";
    }
    public static final  String windowIdError = "windowId must be between in 0 and 8.";
    public static final  String txIdError = "txId must be between in 0 and 255.";
    public static final  String rxIdError = "rxId must be between in 0 and 255.";

    /**
     * For id 5 and type "rx" this gives "Device rx id 5 not found,please try again later or check
     * connection."
     */
    public static String getDeviceNotFound(int deviceId,String deviceType){
         return "Device "+deviceType+" id "+deviceId +
                " not found,please try again later or check connection.";
    }

    public static final String videowallIdError = "Videowall id must be greater than 0.";

    /**
     * For RX id 7 this gives "Device rxId 7 not support videowall."
     */
    public static String getVideowallNotSupported(int rxId){
        return "Device rxId "+rxId+" not support videowall.";
    }
    public static final String videowallNoRX = "RX list is empty.";

    public static final String featureNotSupported = "Feature not supported.";
    public static final String videowallNotSupported = "Device not support videowall.";
}
