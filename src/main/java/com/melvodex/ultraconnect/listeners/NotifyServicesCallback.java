package com.melvodex.ultraconnect.listeners;

public interface NotifyServicesCallback {
    /**
     * Notify callback before calling a api/service
     * to show progress view.
     */
    void onPreExecuteService();

    /**
     * Notify callback after calling a api/service
     * to remove progress view and show service status.
     * @param response the task's response
     * @param deRegister true for a de-registration, false for a registration
     */
    void onPostExecuteService(String response, boolean deRegister);

    /**
     * Notify callback after calling a api/service
     * to remove progress view and show service status.
     * @param response the task's response
     * @param deRegister true for a de-registration, false for a registration
     * @param smsNumber the sms number the task was for
     */
    void onPostExecuteService(String response, boolean deRegister, String smsNumber);

    /**
     * Passes the session's webkey and notify server to the implementer.
     */
    void copySessionInfo(String webkey, String notifyServer);
}
