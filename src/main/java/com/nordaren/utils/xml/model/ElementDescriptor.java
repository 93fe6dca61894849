/*
 * Holds the mapping for one XML element: its tag name, the class instantiated for it,
 * attribute-name-to-field lookups and an optional text field. XmlMappings fills it from
 * annotations; the reader then only queries it.
 */
package com.nordaren.utils.xml.model;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ElementDescriptor {

    /**
     * Keyed by XML attribute name; adding the same name twice keeps the later field.
     */
    private Map<String, Field> attrFields;

    /**
     * 元素的标签名
     */
    private String tagName;
    /**
     * 文本
     */
    private Field textField;
    /**
     * 输出XML元素的类
     */
    private Class elementClass;

    public ElementDescriptor(String xmlTag, Class clazz) {
        this.attrFields = new HashMap<>();
        this.tagName = xmlTag;
        elementClass = clazz;
    }

    public Class getElementClass() {
        return elementClass;
    }

    public Field getAttrField(String attrName) {
        return attrFields.get(attrName);
    }

    public void addAttrField(String name, Field f) {
        attrFields.put(name, f);
    }

    public void setTextField(Field f) {
        textField = f;
    }

    public Field getTextField() {
        return textField;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public String toString() {
        return "PwElement{" +
                "mGenerateClass=" + elementClass +
                ", mTagname='" + tagName + '\'' +
                ", mAttrs=" + attrFields +
                ", mTextField=" + textField +
                '}';
    }
}
