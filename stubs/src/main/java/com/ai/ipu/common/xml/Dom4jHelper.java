package com.ai.ipu.common.xml;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the maker's ipu-common Dom4jHelper, which no registry serves: only what ipu-nacos calls,
 * handed on to dom4j.
 */
public class Dom4jHelper {

    private final Document document;

    public Dom4jHelper(String xml, String encoding) throws Exception {
        document = new SAXReader().read(new ByteArrayInputStream(xml.getBytes(encoding)));
    }

    /** The root element's children: name to trimmed text for a leaf, to a nested Map otherwise. */
    public Map<String, Object> getAll() {
        return toMap(document.getRootElement());
    }

    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : element.elements()) {
            map.put(child.getName(), child.elements().isEmpty() ? child.getTextTrim() : toMap(child));
        }
        return map;
    }
}
