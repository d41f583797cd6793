/*
 * Contract for an object with a readable and writable string name and string value.
 */
package com.jaltevel.smartview.entity;

public interface DevicesStateInterface<T> {
    void setName(String name);
    void setValue(String value);
    String getName();
    String getValue();
}
