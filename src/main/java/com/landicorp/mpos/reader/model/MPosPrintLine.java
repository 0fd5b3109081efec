/*
 * Holds a single line of text, fixed at construction.
 */
package com.landicorp.mpos.reader.model;

/**
 * 打印的一行
 */
public class MPosPrintLine {
    private String text;

    public MPosPrintLine(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
