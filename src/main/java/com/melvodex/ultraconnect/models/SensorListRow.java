/*
 * Mutable row holding a sensor name and a slot number. A new row has a null name and slot 0 until
 * the setters run.
 */
package com.melvodex.ultraconnect.models;

public class SensorListRow {
    private String sensorName;
    private int slotNum;

    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public int getSlotNum() {
        return slotNum;
    }

    public void setSlotNum(int slotNum) {
        this.slotNum = slotNum;
    }
}
