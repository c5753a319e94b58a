/*
 * Plain mutable holder whose two fields stay null until assigned.
 */
package com.alibaba.tcms;

/**
 * Device registration returned by the push channel: the device id and its secret key.
 */
public class DeviceInfo {

    public String deviceId;

    public String deviceSecrityKey;
}
