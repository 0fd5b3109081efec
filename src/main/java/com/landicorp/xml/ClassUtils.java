/*
 * Reflection helpers that load a class by name, create an instance with its no-argument
 * constructor, and read or write fields by name. Failures in loading, creating or setting are
 * printed and come back as null or false instead of being thrown, so callers must check the
 * result.
 */
package com.landicorp.xml;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

public class ClassUtils {


    /*根据用例名返回类*/
    public static Class getTestConfigClass( String caseName ){
        Class cls = null;
        try {
            cls = Class.forName(caseName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }

    /*根据用例类返回对象*/
    public static Object getTestConfigObject( Class cls ){
        Object config = null;
        try {
            config = cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return config;
    }

    /*对类的某个成员变量赋值*/
    public static boolean setFiled( Class cls,Object config , String fieldName,Object value){

        try {
                // getDeclaredField finds only fields declared on cls itself, not inherited ones;
                // any failure, such as a missing or unreachable field or a value the field type
                // cannot take, returns false and leaves config unchanged.
                Field field = cls.getDeclaredField(fieldName);
                field.set(config,value);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /*获取某个类的成员变量*/
    public static Object getFiled( Class cls, Object config,String fieldName,Object value) throws NoSuchFieldException, IllegalAccessException{
            Field field = cls.getDeclaredField(fieldName);
            return (field.get(config));
    }

    /*获取类的名值对应关系*/
    public static LinkedHashMap<String,Object> getClassToMap( Object config ){
        Field[] fieldList;
        try {
            LinkedHashMap<String,Object> fieldHashMap = new LinkedHashMap<String,Object>();
            Class cls = config.getClass();
            fieldList = cls.getDeclaredFields();
            // Entries keep the order getDeclaredFields returns; one unreadable field makes the
            // whole call return null.
            for (Field fld : fieldList) {
                fieldHashMap.put(fld.getName(),fld.get(config));
            }
            return fieldHashMap;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

}
