/*
 * Builds case configuration XML with dom4j. createTestConfig writes a file at the given path
 * holding only an empty CaseConfig root, indented by four spaces with newlines. addTestConfig
 * appends one CaseConfig child with a name attribute to a root the caller supplies and fills it
 * from ClassUtils.getClassToMap, writing nothing itself, so the caller must save the document. The
 * result has the shape that XmlRead.findElement and readXmlOut look up by attribute.
 */
package com.landicorp.xml;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * xml文件操作
 */
public class XmlWrite {

	// 创建XML文档
	Document document = DocumentHelper.createDocument();

	/**
	 * 创建用例配置文件
	 * 
	 * @param fileName
	 *            文件名
	 */
	public void createTestConfig(String fileName) {
		// 设置XML文档格式,即在每个标签前面是否用空格
		OutputFormat outputFormat = new OutputFormat("    ", true);
		XMLWriter xmlWriter = null;
		try {
			// FileWriter replaces any existing file at fileName, and an IOException is printed
			// rather than rethrown.
			xmlWriter = new XMLWriter(new FileWriter(fileName), outputFormat);// 创建可写的xml文件
			// 创建XML文档
			Document document = DocumentHelper.createDocument();
			// 添加节点信息
			Element rootElement = DocumentHelper.createElement("CaseConfig");
			document.setRootElement(rootElement);
			xmlWriter.write(document);
			xmlWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				if(xmlWriter != null)
					xmlWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 添加用例配置
	 * 
	 * @param rootElement
	 *            根目录
	 * @param caseName
	 *            用例名
	 * @param obj
	 *            接收用例配置信息
	 */
	public void addTestConfig(Element rootElement, String caseName, Object obj) {
		// A new child is appended on every call, even when one with the same name already exists,
		// and XmlRead.findElement would then return the first of them.
		Element caseElement = rootElement.addElement("CaseConfig");
		caseElement.addAttribute("name", caseName);
		LinkedHashMap<String, Object> map = ClassUtils.getClassToMap(obj);
		String name;
		Object value;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			name = entry.getKey();
			value = entry.getValue();
			Element element = caseElement.addElement(name);
			// Each value is stored as its toString() text, so every value in the map must be
			// non-null.
			element.setText(value.toString());// 将值放到节点
		}
	}

	/**
	 * 测试函数
	 */
	private void test() {
		// 创建XML文档
		Document document = DocumentHelper.createDocument();
	
		// 添加节点信息
		Element rootElement = DocumentHelper.createElement("student");
		document.setRootElement(rootElement);

		// 添加根节点信息

		Element studentElement = DocumentHelper.createElement("student");
		// studentElement becomes the root of document2, and document2 is the document written to
		// both files below.
		Document document2 = DocumentHelper.createDocument(studentElement);
		// 第一个节点，第一个子节点
		studentElement.addAttribute("name", "zhangsan");
		Element elementHello = studentElement.addElement("hello");
		// 第二个节点，第二个子节点
		Element elementWorld = studentElement.addElement("world");
		// 给元素内部添加值
		elementHello.setText("hello Text");
		elementWorld.setText("world text");

		// 设置XML文档格式,即在每个标签前面是否用空格
		OutputFormat outputFormat = new OutputFormat("    ", true);

		XMLWriter xmlWriter2 = null;
		try {
			// The same document2 is written twice, once to student.xml through a byte stream and
			// once to student2.xml through a character writer, both relative to the working
			// directory.
			xmlWriter2 = new XMLWriter(new FileOutputStream("student.xml"),
					outputFormat);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			xmlWriter2.write(document2);
		} catch (IOException e) {
			e.printStackTrace();
		}

		XMLWriter xmlWriter3 = null;
		try {
			xmlWriter3 = new XMLWriter(new FileWriter("student2.xml"),
					outputFormat);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			xmlWriter3.write(document2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			xmlWriter3.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}

}
