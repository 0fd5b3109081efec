/*
 * Stand-in for the maker's comm SDK class com.landicorp.robert.comm.setting.CommParamLoader: saves
 * a parameter object as XML under its tag, one element per XCP_get getter (named without the
 * prefix, with the value's type), in name order.
 */
package com.landicorp.robert.comm.setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

public class CommParamLoader<T> {
    private final String tag;

    public CommParamLoader(String tag) {
        this.tag = tag;
    }

    /**
     * A relative path is taken from the working directory. Returns false when the file cannot be
     * written.
     */
    public boolean SaveToFileSystem(String path, T param) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<params>\n");
        xml.append("<").append(tag).append(" class=\"").append(param.getClass().getName()).append("\">\n");
        Method[] methods = param.getClass().getMethods();
        Arrays.sort(methods, new Comparator<Method>() {
            public int compare(Method a, Method b) {
                return a.getName().compareTo(b.getName());
            }
        });
        try {
            for (Method method : methods) {
                if (method.getName().startsWith("XCP_get") && method.getParameterTypes().length == 0) {
                    String name = method.getName().substring("XCP_get".length());
                    xml.append("\t<").append(name).append(" type=\"").append(method.getReturnType().getName())
                            .append("\">").append(method.invoke(param)).append("</").append(name).append(">\n");
                }
            }
        } catch (ReflectiveOperationException e) {
            return false;
        }
        xml.append("</").append(tag).append(">\n</params>\n");
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(xml.toString().getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
