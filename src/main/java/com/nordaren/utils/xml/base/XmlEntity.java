/*
 * Base for objects built from XML elements. It keeps the parent link and the children in insertion
 * order. Subclasses define onParsed and onWritten, whose node argument is untyped.
 */
package com.nordaren.utils.xml.base;

import com.nordaren.utils.xml.model.ElementNode;

import java.util.ArrayList;
import java.util.List;

public abstract class XmlEntity implements ElementNode {
    protected ElementNode parent;
    protected List<ElementNode> children = new ArrayList<>();

    @Override
    public void setParent(ElementNode parent) {
        this.parent = parent;
    }

    @Override
    public void addChild(ElementNode child) {
        // Duplicates are kept, and the child's parent is not set here.
        children.add(child);
    }

    public abstract void onParsed(Object node);

    public abstract void onWritten(Object node);
}
