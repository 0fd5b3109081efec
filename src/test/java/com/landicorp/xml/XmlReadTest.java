package com.landicorp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

/** XML case configs: read, write, config objects by reflection, XmlWrite. */
@RunWith(RobolectricTestRunner.class)
public class XmlReadTest {

    static final String DEMO_XML = "com/landicorp/xml/ConfigurationTestDemo.xml";
    static final String DEMO_CLASS = "com.landicorp.xml.ConfigurationTestDemo";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static LinkedHashMap<String, Object> map(Object... kv) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsTheShippedCaseFromTheClassPath() {
        XmlRead xmlRead = new XmlRead();
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        assertTrue(xmlRead.readXmlIn(DEMO_XML, "name", "BtCtsSdk", map));
        assertEquals(map("openTime", "50", "exchangeDataTime", "50", "exchangeDataLength", "124",
                "exchangeDataTimeout", "5000", "scanTime", "2", "isDisBond", "false"), map);
        Element root = xmlRead.getRootElement(xmlRead.getDocumentIn(DEMO_XML));
        assertEquals("BtCtsSdk", xmlRead.findElement(root, "name", "BtCtsSdk").attributeValue("name"));
    }

    @Test
    public void findsACaseAfterOtherChildrenAndFailsCleanly() throws Exception {
        File file = write("cases.xml", "<CaseConfig><Note>x</Note><CaseConfig name=\"A\"><a>1</a></CaseConfig>"
                + "<CaseConfig name=\"B\"><b>2</b><c>4</c><b>3</b></CaseConfig></CaseConfig>");
        XmlRead xmlRead = new XmlRead();
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        // A child without the attribute does not end the search; a repeated child's later text wins.
        assertTrue(xmlRead.readXmlOut(file.getPath(), "name", "B", map));
        assertEquals(map("b", "3", "c", "4"), map);
        map.clear();
        assertFalse(xmlRead.readXmlOut(file.getPath(), "name", "C", map));
        assertFalse(xmlRead.readXmlOut(new File(tmp.getRoot(), "none.xml").getPath(), "name", "A", map));
        assertFalse(xmlRead.readXmlOut(write("bad.xml", "<CaseConfig>").getPath(), "name", "A", map));
        assertFalse(xmlRead.readXmlIn("com/landicorp/xml/None.xml", "name", "A", map));
        assertTrue(map.isEmpty());
        Document created = xmlRead.createXml("Root");
        assertEquals("Root", xmlRead.getRootElement(created).getName());
        assertTrue(created.getRootElement().elements().isEmpty());
    }

    @Test
    public void writesAndUpdatesCasesInAFile() throws Exception {
        XmlRead xmlRead = new XmlRead();
        String path = new File(tmp.getRoot(), "out.xml").getPath();
        xmlRead.writeXml(path, "CaseConfig", "name", "A", map("a", 1, "b", 2));
        xmlRead.writeXml(path, "CaseConfig", "name", "A", map("b", 5, "c", true));
        xmlRead.writeXml(path, "CaseConfig", "name", "B", map("x", "y"));
        LinkedHashMap<String, Object> read = new LinkedHashMap<String, Object>();
        assertTrue(xmlRead.readXmlOut(path, "name", "A", read));
        assertEquals(map("a", "1", "b", "5", "c", "true"), read);
        read.clear();
        assertTrue(xmlRead.readXmlOut(path, "name", "B", read));
        assertEquals(map("x", "y"), read);
        assertEquals(2, xmlRead.getDocumentOut(path).getRootElement().elements().size());

        // writeXmlIn starts from the class-path file of that name (none here), then from the file.
        String inPath = new File(tmp.getRoot(), "in.xml").getPath();
        xmlRead.writeXmlIn(inPath, "CaseConfig", "name", "C", map("k", 7));
        xmlRead.writeXmlIn(inPath, "CaseConfig", "name", "D", map("k", 8));
        read.clear();
        assertTrue(xmlRead.readXmlOut(inPath, "name", "C", read));
        assertEquals(map("k", "7"), read);
    }

    @Test
    public void buildsAConfigObjectByReflection() throws Exception {
        XmlRead xmlRead = new XmlRead();
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        xmlRead.readXmlIn(DEMO_XML, "name", "BtCtsSdk", map);
        map.put("scanTime", 9);
        ConfigurationTestDemo config = (ConfigurationTestDemo) xmlRead.getTestConfig(DEMO_CLASS, map);
        assertEquals("5000", config.exchangeDataTimeout);
        assertEquals(9, config.scanTime);
        assertEquals("false", config.isDisBond);
        // An unknown class name gives null; an unknown key is left out.
        assertNull(xmlRead.getTestConfig("com.landicorp.xml.NoSuchConfig", map));
        map.put("noSuchField", 1);
        assertTrue(xmlRead.getTestConfig(DEMO_CLASS, map) instanceof ConfigurationTestDemo);

        Class cls = ClassUtils.getTestConfigClass(DEMO_CLASS);
        Object object = ClassUtils.getTestConfigObject(cls);
        assertTrue(ClassUtils.setFiled(cls, object, "openTime", 77));
        assertFalse(ClassUtils.setFiled(cls, object, "noSuchField", 1));
        assertEquals(77, ClassUtils.getFiled(cls, object, "openTime", null));
        assertNull(ClassUtils.getTestConfigClass("com.landicorp.xml.NoSuchConfig"));
        assertEquals(map("openTime", 77, "exchangeDataTime", 50, "exchangeDataLength", 124,
                "exchangeDataTimeout", 5000, "scanTime", 2, "isDisBond", false), ClassUtils.getClassToMap(object));
    }

    @Test
    public void writesTestCaseConfigs() throws Exception {
        File file = write("cfg.xml", "old content");
        XmlWrite xmlWrite = new XmlWrite();
        xmlWrite.createTestConfig(file.getPath());
        XmlRead xmlRead = new XmlRead();
        Element root = xmlRead.getRootElement(xmlRead.getDocumentOut(file.getPath()));
        assertEquals("CaseConfig", root.getName());
        assertTrue(root.elements().isEmpty());

        ConfigurationTestDemo demo = new ConfigurationTestDemo();
        demo.isDisBond = true;
        xmlWrite.addTestConfig(root, "BtCtsSdk", demo);
        Element added = xmlRead.findElement(root, "name", "BtCtsSdk");
        assertEquals("CaseConfig", added.getName());
        assertEquals(6, added.elements().size());
        assertEquals("true", added.elementText("isDisBond"));
        assertEquals("5000", added.elementText("exchangeDataTimeout"));
    }
}
