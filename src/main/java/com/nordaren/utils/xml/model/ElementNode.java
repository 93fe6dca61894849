package com.nordaren.utils.xml.model;

/**
 * An object built from an XML element, linked to its parent and children by XmlReader.
 */
public interface ElementNode {
    void setParent(ElementNode parent);

    void addChild(ElementNode child);
}
