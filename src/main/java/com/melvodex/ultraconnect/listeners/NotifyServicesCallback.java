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
     * @param serviceName name of the service
     * @param serviceStatus boolean success or failed status of service
     */
    void onPostExecuteService(String serviceName, boolean serviceStatus);

    /**
     * Notify callback after calling a api/service
     * to remove progress view and show service status.
     * @param serviceName name of the service
     * @param serviceStatus boolean success or failed status of service
     * @param errorMsg Error message to show.
     */
    void onPostExecuteService(String serviceName, boolean serviceStatus, String errorMsg);

    /**
     * Passes a key/value pair of session information to the implementer.
     */
    void copySessionInfo(String key, String value);
}
