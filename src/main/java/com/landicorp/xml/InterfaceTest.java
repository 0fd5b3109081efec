/*
 * Callback pair for connection events, each receiving a message string.
 */
package com.landicorp.xml;

/*
 * 被调用接口侧: the listener that CallInterface calls back.
 */
public interface InterfaceTest {

    void connect(String msg);

    void disconnect(String msg);
}
