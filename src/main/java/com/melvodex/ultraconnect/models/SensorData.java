/*
 * Sensor settings kept in a SensorParams field bag. The nested Builder fills that bag, and build()
 * wraps it in a SensorData. The SensorData getters and setters then read and write the same
 * object. Because build() passes the Builder's own params rather than a copy, every SensorData
 * built from one Builder shares state with that Builder and with the others built from it.
 */
package com.melvodex.ultraconnect.models;

public class SensorData {

    /**
     * This is the object the Builder filled, not a copy, so edits made here or through the Builder
     * show up on both sides.
     */
    private SensorParams params;

    /**
     * Private, so the only way to get an instance is Builder.build().
     */
    private SensorData(SensorParams params) {
        this.params = params;
    }

    public int getDeviceType() {
        return params.deviceType;
    }

    /**
     * Each setter writes into the shared params. A SensorData built from the same Builder sees the
     * new value too.
     */
    public void setDeviceType(int deviceType) {
        params.deviceType = deviceType;
    }

    public int getAllowedDT() {
        return params.allowedDT;
    }

    public int getNum() {
        return params.num;
    }

    public void setNum(int num) {
        params.num = num;
    }

    public String getName() {
        return params.name;
    }

    public void setName(String name) {
        params.name = name;
    }

    public int getType() {
        return params.type;
    }

    public int getOpt() {
        return params.opt;
    }

    public void setOpt(int opt) {
        params.opt = opt;
    }

    public int getAgrp() {
        return params.agrp;
    }

    public String getSerial() {
        return params.serial;
    }

    public void setSerial(String serial) {
        params.serial = serial;
    }

    public int getTamper() {
        return params.tamper;
    }

    public void setTamper(int tamper) {
        params.tamper = tamper;
    }

    public int getDisintreed() {
        return params.disintreed;
    }

    public int getNormopen() {
        return params.normopen;
    }

    public int getDissup() {
        return params.dissup;
    }

    public int getModinput() {
        return params.modinput;
    }

    public int getSensorapp() {
        return params.sensorapp;
    }

    /**
     * Fields start from fixed defaults, so any value a Builder never sets keeps its default. Most
     * ints start at -1 and both strings start empty.
     */
    static class SensorParams {
        private int deviceType = -1;
        private int allowedDT = -1;
        private int num = -1;
        private String name = "";
        private int type = -1;
        private int opt = -1;
        /**
         * Unlike most fields, agrp and tamper default to 1. A Builder that never sets them yields
         * 1, not -1.
         */
        private int agrp = 1;
        private String serial = "";
        private int tamper = 1;
        private int disintreed = -1;
        private int normopen = -1;
        private int dissup = -1;
        private int modinput = -1;
        private int sensorapp = -1;
        private int vname1;
        private int vname2;
        private int vname3;
        private int vname4;

        SensorParams() {
        }
    }


    /**
     * Fluent builder and the only way to create a SensorData.
     */
    public static class Builder {
        private SensorParams params;

        /**
         * Each Builder owns exactly one SensorParams, created here and reused by every build()
         * call.
         */
        public Builder() {
            params = new SensorParams();
        }

        /**
         * Hands over the Builder's own params. Two build() calls return two SensorData sharing one
         * state, and setter calls made after build() change the objects already built.
         */
        public SensorData build() {
            return new SensorData(params);
        }

        /**
         * Each setter returns this so calls chain, for example new
         * Builder().setType(3).setOpt(0).build() leaves every other field at its default.
         */
        public Builder setDeviceType(int deviceType) {
            params.deviceType = deviceType;
            return this;
        }

        public Builder setAllowedDT(int allowedDT) {
            params.allowedDT = allowedDT;
            return this;
        }

        public Builder setNum(int num) {
            params.num = num;
            return this;
        }

        public Builder setName(String name) {
            params.name = name;
            return this;
        }

        public Builder setType(int type) {
            params.type = type;
            return this;
        }

        public Builder setOpt(int opt) {
            params.opt = opt;
            return this;
        }

        public Builder setAgrp(int agrp) {
            params.agrp = agrp;
            return this;
        }

        public Builder setSerial(String serial) {
            params.serial = serial;
            return this;
        }

        public Builder setTamper(int tamper) {
            params.tamper = tamper;
            return this;
        }

        public Builder setDisintreed(int disintreed) {
            params.disintreed = disintreed;
            return this;
        }

        public Builder setNormopen(int normopen) {
            params.normopen = normopen;
            return this;
        }

        public Builder setDissup(int dissup) {
            params.dissup = dissup;
            return this;
        }

        public Builder setModinput(int modinput) {
            params.modinput = modinput;
            return this;
        }

        public Builder setSensorapp(int sensorapp) {
            params.sensorapp = sensorapp;
            return this;
        }

        public Builder setVname1(int vname1) {
            params.vname1 = vname1;
            return this;
        }

        public Builder setVname2(int vname2) {
            params.vname2 = vname2;
            return this;
        }

        public Builder setVname3(int vname3) {
            params.vname3 = vname3;
            return this;
        }

        public Builder setVname4(int vname4) {
            params.vname4 = vname4;
            return this;
        }
    }
}
