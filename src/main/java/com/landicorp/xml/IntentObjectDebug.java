/*
 * Serializable value with a name and an age, so it can be put into an Intent extra and read back.
 * Only the constructor sets the fields.
 */
package com.landicorp.xml;

import java.io.Serializable;

/**
 * Intent传递对象的调试类, handed to GpsTestActivity under the extra "Object".
 */
public class IntentObjectDebug implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private int age;

    public IntentObjectDebug(String name, int age) {
        this.name = name;
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }
}
