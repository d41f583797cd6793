/*
 * Holds one name/value row of a device information list; both strings are set by the constructor
 * and can be replaced through the DevicesStateInterface<String> setters.
 */
package com.jaltevel.smartview.entity;

/**
 * 设备信息列表中的一行：名称与值
 */
public class DeviceState implements DevicesStateInterface<String> {
    private String name;
    private String value;

    public DeviceState(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
