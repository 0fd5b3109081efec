/*
 * Hooks a test activity supplies: setup, the test body, the case name, a nested name-to-value
 * result map, and teardown, plus message display inherited from ShowTestMessage.
 */
package com.landicorp.testframe;

import java.util.LinkedHashMap;

/**
 * 此接口对TextView等未包含在接口内
 *
 */
public interface TestFrame extends ShowTestMessage
{
	public void init();	
	public void test();
	public String getCaseName();
	public LinkedHashMap<String, LinkedHashMap<String, String>> result();
	public void destory();

}
