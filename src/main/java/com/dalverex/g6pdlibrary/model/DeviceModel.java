package com.dalverex.g6pdlibrary.model;

/**
 * The analyser that sent the readings: its Bluetooth name and address, and the id it reports in
 * its ID packet (three bytes as six hex digits).
 */
public class DeviceModel {

    private String id;
    private String name;
    private String macAddress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
