package net.zaldavik.android.monitor.protocol;

import net.zaldavik.android.protocol.BaseRequest;

/**
 * The outcome of a server call as Helper.buildErrorResponse derives it: the code the app acts on
 * and a message.
 */
public class ErrorResponse {

    public int responseCode;
    public String message;

    /**
     * Reads the {"status":..,"reason":..} body of an HTTP 200 answer. Returns true, with
     * responseCode and message taken from the body, when the body carries a status other than 200.
     * A body with status 200, without a status or that is not JSON carries no error and returns
     * false, leaving both fields unchanged.
     */
    public boolean parseResponse(String response) {
        BaseRequest body = BaseRequest.fromJson(response);
        if (body.status != -1 && body.status != 200) {
            responseCode = body.status;
            message = body.reason;
            return true;
        }
        return false;
    }
}
