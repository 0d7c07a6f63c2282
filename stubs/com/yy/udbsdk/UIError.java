/* Stand-in for the account service's error record (sign-in), written for this SDK:
   what a failed UICalls request hands to UIListener.onError. */
package com.yy.udbsdk;

public class UIError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;
    public String event;
    public int step;
}
