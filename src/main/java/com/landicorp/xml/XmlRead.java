/*
 * Reads and writes dom4j XML documents whose root holds case elements. Each case element is picked
 * out by one attribute value, and its named child elements hold key/value pairs. Documents come
 * from the class path through getDocumentIn or from a file path through getDocumentOut, and both
 * are parsed by a reader with external entities and external DTD loading turned off. The write
 * methods load or create a document, find or append the case element, merge a map into its
 * children, then write the whole document back to the path. The read methods copy a case's
 * children into a map the caller supplies, and getTestConfig turns such a map into an object by
 * reflection.
 */
package com.landicorp.xml;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * xml文件 读取
 */
public class XmlRead {

	private static final String TAG = "landi_tag_andcomlib_XmlRead";

	/**
	 * 向assets文件中写入数据
	 * 
	 * @param fileName
	 *            文件名
	 * @param rootElementName
	 *            根节点名字
	 * @param attribute
	 *            属性名
	 * @param caseName
	 *            属性值
	 */
	public void writeXmlIn(String fileName, String rootElementName, String attribute, String caseName,
			LinkedHashMap<String, Object> map) {
		Log.i(TAG, "writeXml#fileName:" + fileName + ";rootElementName:" + rootElementName
				+ ";attribute:" + attribute + ";caseName:" + caseName);
		// This becomes true only when a new case element is appended, which makes writeXmlToFile
		// pretty-print even an existing file.
		boolean format = false; // default false
		// The starting document is the file at fileName once it exists, else the class-path file of
		// that name; the result is written to fileName as a file path.
		Document document = new FileCfg().isExists(fileName) ? getDocumentOut(fileName) : getDocumentIn(fileName);
		if(document == null) {
			document = createXml(rootElementName);
		}
		
		Element rootElement = getRootElement(document);
		if (rootElement == null) {
			rootElement = DocumentHelper.createElement(rootElementName);
			document.setRootElement(rootElement);
		}

		// 任务CASE存在，修改；不存在，新建
		Element caseElement = findElement(rootElement, attribute, caseName);
		if (caseElement == null) {
			// The new case element takes the root's own name: with root "CaseConfig", attribute
			// "name" and case "A", the file gains a CaseConfig element with name="A" inside the
			// CaseConfig root, the same shape XmlWrite.addTestConfig builds.
			caseElement = rootElement.addElement(rootElementName);
			caseElement.addAttribute(attribute, caseName);
			format = true;
		}
		// The map is merged into the case element before the full document is written back to
		// fileName.
		modifyElement(caseElement, map);
		writeXmlToFile(fileName, document, format);
	}
	
	/**
	 * 向sdcard中写入数据
	 * 
	 * @param fileName
	 *            文件名
	 * @param rootElementName
	 *            根节点名字
	 * @param attribute
	 *            属性名
	 * @param caseName
	 *            属性值
	 */
	public void writeXml(String fileName, String rootElementName, String attribute, String caseName,
			LinkedHashMap<String, Object> map) {
		Log.i(TAG, "writeXml#fileName:" + fileName + ";rootElementName:" + rootElementName
				+ ";attribute:" + attribute + ";caseName:" + caseName);
		boolean format = false; // default false
		// Unlike writeXmlIn, only the file path is read, and a missing or unparsable file starts a
		// new document with just the root.
		Document document = getDocumentOut(fileName);
		if(document == null) {
			document = createXml(rootElementName);
		}
		
		Element rootElement = getRootElement(document);
		if (rootElement == null) {
			rootElement = DocumentHelper.createElement(rootElementName);
			document.setRootElement(rootElement);
		}

		// 任务CASE存在，修改；不存在，新建
		Element caseElement = findElement(rootElement, attribute, caseName);
		if (caseElement == null) {
			caseElement = rootElement.addElement(rootElementName);
			caseElement.addAttribute(attribute, caseName);
			format = true;
		}
		modifyElement(caseElement, map);
		writeXmlToFile(fileName, document, format);
	}

	/**
	 * FileWriter truncates the file at fileName, and any IOException is printed and not passed on,
	 * so callers cannot tell a failed write from a good one.
	 */
	private void writeXmlToFile(String fileName, Document document, boolean format) {
		Log.i(TAG, "writeXmlToFile#fileName:" + fileName);
		FileCfg fileCfg = new FileCfg();
		OutputFormat outputFormat = OutputFormat.createPrettyPrint();
		XMLWriter xmlWriter = null;
		try {
			// Pretty printing is used for a new file or when a case was added; rewriting an
			// existing file after only changing values uses the writer's default format.
			if(fileCfg.isExists(fileName)) {
				if(format) {
					xmlWriter = new XMLWriter(new FileWriter(fileName),outputFormat);
				}else {
					xmlWriter = new XMLWriter(new FileWriter(fileName));
				}
			}else {
				xmlWriter = new XMLWriter(new FileWriter(fileName),outputFormat);
			}
			xmlWriter.write(document);
			xmlWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				// Closing runs in finally so the FileWriter is released even when write or flush
				// failed.
				if(xmlWriter != null)
					xmlWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 向assets文件中读取数据
	 * @param fileName
	 *            文件名
	 * @param attribute
	 *            属性名
	 * @param caseName
	 *            属性值
	 * @param map
	 *            存储数据的map
	 * @return 成功：true；失败：false
	 */
	public boolean readXmlIn(String fileName, String attribute, String caseName,
			LinkedHashMap<String, Object> map) {
		// Returns false when the resource can't be parsed, the root is missing or no case matches,
		// and the map is filled only when true is returned.
		Document document = getDocumentIn(fileName);
		if(document == null)
			return false;
		Element rootElement = getRootElement(document);
		if(rootElement == null)
			return false;
		Element caseElement = findElement(rootElement, attribute, caseName);
		if(caseElement == null)
			return false;
		// The values put into the map are the children's text as String, although the map is typed
		// for Object.
		addElementToMap(caseElement, map);
		return true;
	}
	
	/**
	 * 向sdcard上文件读取数据
	 * @param fileName
	 *            文件名
	 * @param attribute
	 *            属性名
	 * @param caseName
	 *            属性值
	 * @param map
	 *            存储数据的map
	 * @return 成功：true；失败：false
	 */
	public boolean readXmlOut(String fileName, String attribute, String caseName,
			LinkedHashMap<String, Object> map) {
		Document document = getDocumentOut(fileName);
		if(document == null)
			return false;
		Element rootElement = getRootElement(document);
		if(rootElement == null)
			return false;
		Element caseElement = findElement(rootElement, attribute, caseName);
		if(caseElement == null)
			return false;
		addElementToMap(caseElement, map);
		return true;
	}

	/**
	 * 将配置参数填充到TestConfig
	 * @param className  配置对应的类
	 * @param map  配置参数
	 * @return Object
	 */
	public Object getTestConfig(String className, LinkedHashMap<String, Object> map) {
		// Returns null when the class can't be loaded or instantiated; otherwise each map entry is
		// handed to ClassUtils.setFiled in the map's insertion order, with its key as the field
		// name.
		Class<?> cls = getTestConfigClass(className);
		if(cls == null)
			return null;
		Object obj = getTestConfigObject(cls);
		if(obj == null)
			return null;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String name = entry.getKey();
			// 反射赋值
			Log.i(TAG, "##NAME##:"+name+";###VALUE###:"+entry.getValue());
			ClassUtils.setFiled(cls, obj, name, entry.getValue());
		}
		return obj;
	}

	private Class getTestConfigClass(String className) {
		Class cls = null;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return cls;
	}

	private Object getTestConfigObject(Class cls) {
		Object obj = null;
		try {
			// The class needs an accessible no-argument constructor; otherwise the exception is
			// printed and null returned.
			obj = cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 创建不解析外部实体的SAXReader
	 */
	private SAXReader createSaxReader() {
		SAXReader saxReader = new SAXReader();
		// Features are set one after another, so if the parser rejects one, the later ones are
		// skipped and the reader is still returned.
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return saxReader;
	}

	/**
	 * 获取Document对象,通过ClassLoader读取资源文件
	 * @param fileName 文件名
	 * @return Document放回文件的输出,出错返回null
	 */
	public Document getDocumentIn(String fileName) {
		Document document = null;
		SAXReader saxReader = createSaxReader();
		// getClassLoader
		InputStream is = XmlRead.class.getClassLoader().getResourceAsStream(fileName);
		Log.i(TAG, "getDocumentIn fileName:"+fileName);
		try {
			document = saxReader.read(is);
		} catch (DocumentException e) {
			e.printStackTrace();
			return null;
		}
		return document;
	}
	
	/**
	 * 获取Document对象,通过路径方式方式（主要用于sdcard路径）
	 * @param fileName 文件名(文件路径)
	 * @return Document放回文件的输出,出错返回null
	 */
	public Document getDocumentOut(String fileName) {
		Document document = null;
		SAXReader saxReader = createSaxReader();
		Log.i(TAG, "getDocumentOut fileName:"+fileName);
		try {
			// The path is read from the file system; a missing file or bad XML raises
			// DocumentException, which is printed and turned into null.
			document = saxReader.read(new File(fileName));
		} catch (DocumentException e) {
			e.printStackTrace();
			return null;
		}
		return document;
	}

	/**
	 * @param document
	 * @return Element 返回根节点
	 */
	public Element getRootElement(Document document) {
		Element rootElement = document.getRootElement();
		Log.i(TAG, "root element:" + rootElement.getName());
		return rootElement;
	}

	/**
	 * 寻找Element元素
	 * 
	 * @param rootElement
	 *            根节点
	 * @param attribute
	 *            属性名
	 * @param caseName
	 *            用例名字
	 * @return Element
	 */
	public Element findElement(Element rootElement, String attribute, String caseName) {
		Log.i(TAG, "findElement findElement:"+attribute+";caseName:"+caseName);
		// Only direct children are searched, and the first one whose attribute value equals
		// caseName is returned; a null caseName never matches, because equals(null) is false.
		for (Iterator<Element> i = rootElement.elementIterator(); i.hasNext();) {
			Element element = i.next();
			Attribute attr = element.attribute(attribute);

			// A child that lacks the attribute is skipped.
			if (attr == null) {
				continue;
			} else {
				Log.i(TAG, "value:" + attr.getValue() + " ;name:" + attr.getName()
						+ ";text:" + attr.getText());
				if (attr.getValue().equals(caseName)) {
					return element;
				}
			}
		}
		return null;
	}

	private void addElementToMap(Element caseElement, LinkedHashMap<String, Object> map) {
		// Only direct children are copied, name to text; if two children share a name, the later
		// text wins while the key keeps its first position in the LinkedHashMap.
		for (Iterator<Element> i = caseElement.elementIterator(); i.hasNext();) {
			Element element = i.next();
			Log.i(TAG, "name:" + element.getName()+"#text:"+element.getText());
			map.put(element.getName(), element.getText());
		}
	}

	private void modifyElement(Element caseElement, LinkedHashMap<String, Object> map) {
		Log.i(TAG, "modifyElement...");
		String name;
		Object value;
		// isContain records whether the inner scan found a child with the entry's name; it is set
		// for every child visited, so it ends true only after a break.
		boolean isContain = false;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			name = entry.getKey();
			value = entry.getValue();
			for (Iterator<Element> subIt = caseElement.elementIterator(); subIt
					.hasNext();) {
				Element element = subIt.next();
				// Only the first child with this name is updated.
				if (element.getName().equals(name)) {
					// 存在则修改
					element.setText(value.toString());
					isContain = true;
					break;
				} else {
					isContain = false;
				}
			}
			// Keys with no matching child become new children appended in map order; every value
			// is written through toString(), so values must not be null.
			if (!isContain) {
				Element element = caseElement.addElement(name);
				element.setText(value.toString());// 将值放到节点
			}
		}
	}
	
	/**
	 * 创建Xml文件
	 * @param rootElementName  根节点名字
	 */
	public Document createXml(String rootElementName) {
		Log.i(TAG, "createXml. rootElementName:"+rootElementName);
		// The returned document holds only an empty root element, ready for writeXmlIn and
		// writeXml to append case elements.
		Document document = DocumentHelper.createDocument();
		Element rootElement = DocumentHelper.createElement(rootElementName);
		document.setRootElement(rootElement);
		return document;
	}

}
