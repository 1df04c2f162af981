/*
 * Callback contract for learning a sensor: one success outcome carrying SensorData and three
 * distinct failure outcomes.
 */
package com.melvodex.ultraconnect.listeners;

import com.melvodex.ultraconnect.models.SensorData;

public interface LearnSensorListener {

    void learnSensorSuccess(SensorData sensorData);

    void learnSensorApiFailed(String errorMsg);

    void learnSensorTimeout(String errMsg);

    void sensorTypeMismatched(String sensorJson);

}
