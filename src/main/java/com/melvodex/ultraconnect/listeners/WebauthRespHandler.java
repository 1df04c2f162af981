/*
 * A single callback that receives a response string.
 */
package com.melvodex.ultraconnect.listeners;

public interface WebauthRespHandler {

    void gotWebauthResponse(String response);
}
