/*
 * Parses an XML stream with Android's pull parser into a list of objects of the requested root
 * class. It fills annotated fields from attributes and text and links nested elements as children.
 * parse builds descriptors for the root, stream and channel classes. parseEvents then walks the
 * events once, keeping a stack of objects under construction and a parallel stack of their text
 * fields. An unmapped element inside an object under construction is skipped with its whole
 * subtree. Elements outside any object are not skipped, so root-class elements may sit below
 * unmapped wrappers.
 */
package com.nordaren.utils.xml;

import android.content.Context;
import android.util.Xml;

import com.nordaren.utils.xml.model.ElementDescriptor;
import com.nordaren.utils.xml.model.ElementNode;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class XmlReader extends XmlMappings {
    /**
     * Linear search by exact tag name: with duplicate tags the first descriptor in the list wins,
     * and null means the tag is unmapped.
     */
    private static ElementDescriptor findDescriptor(String tagName, List<ElementDescriptor> descriptors) {
        for (ElementDescriptor d : descriptors) {
            if (d.getTagName().equals(tagName))
                return d;
        }
        return null;
    }

    @SuppressWarnings("unused")
    public static <T> ArrayList<T> parseAsset(Context c, String assetFile, Class<T> arrayType, Class streamInfo, Class... channelInfo) throws Exception {
        // The stream is closed in finally whether parsing succeeds or throws.
        InputStream is = c.getAssets().open(assetFile);
        try {
            return parse(is, arrayType, streamInfo, channelInfo);
        } finally {
            is.close();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> parse(InputStream is, Class<T> arrayType, Class streamInfo, Class... channelInfo) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        Stack<ElementNode> stack = new Stack<>();
        // arrayType also supplies the first descriptor, so its tag is what marks a result element.
        List<ElementDescriptor> descriptors = buildDescriptors(arrayType, streamInfo, channelInfo);
        return parseEvents(arrayType, parser, stack, descriptors);
    }

    public static <T> ArrayList<T> parseEvents(Class<T> arrayType, XmlPullParser parser, Stack<ElementNode> stack, List<ElementDescriptor> descriptors) throws Exception {
        int event = parser.getEventType();
        ArrayList<T> result = new ArrayList<>();
        // Pushed and popped in step with the object stack, holding null for classes without a text
        // field.
        Stack<Field> textFields = new Stack<>();
        // Depth inside an unmapped element nested in an object being built; while above zero,
        // every start, text and end event is ignored.
        int skipDepth = 0;

        while (XmlPullParser.END_DOCUMENT != event) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    ElementDescriptor descriptor = findDescriptor(parser.getName(), descriptors);
                    if (skipDepth > 0 || (descriptor == null && stack.size() > 0)) {
                        skipDepth++;
                        break;
                    }
                    // Outside any object, unknown tags and tags of other mapped classes are passed
                    // over without skipping, so their children are still examined: in
                    // <list><device/></list>, device still becomes a result if it maps to
                    // arrayType.
                    if (descriptor == null || (stack.size() == 0 && descriptor.getElementClass() != arrayType)) {
                        break;
                    }

                    // The mapped class needs an accessible no-argument constructor and must be an
                    // ElementNode, or this throws.
                    ElementNode d = (ElementNode) descriptor.getElementClass().newInstance();    //新建一个对象
                    stack.push(d);

                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        Field f = descriptor.getAttrField(parser.getAttributeName(i));
                        if (f == null)
                            continue;
                        String value = parser.getAttributeValue(i);

                        f.setAccessible(true);
                        // Values are assigned as String, so attribute fields must be String-typed;
                        // attributes with no mapped field are ignored.
                        f.set(d, value);
                    }

                    // Pushed even when null so the two stacks keep the same size.
                    textFields.push(descriptor.getTextField());
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only text is dropped, and each text event overwrites the field,
                    // so text split by a child element keeps only its last piece.
                    if (skipDepth > 0 || textFields.size() == 0 || textFields.peek() == null || parser.isWhitespace())
                        break;
                    String text = parser.getText();
                    Field f = textFields.peek();
                    f.setAccessible(true);
                    f.set(stack.peek(), text);
                    break;
                case XmlPullParser.END_TAG:
                    if (skipDepth > 0) {
                        skipDepth--;
                        break;
                    }
                    if (stack.size() == 0)
                        break;
                    // A child is attached to its parent when the child closes, so children are
                    // added in document order.
                    ElementNode node = stack.pop();
                    textFields.pop();
                    if (stack.size() > 0) {
                        ElementNode parent = stack.peek();
                        node.setParent(parent);
                        parent.addChild(node);
                    } else if (stack.size() == 0) {
                        result.add((T) node);
                    }
                    break;
            }
            event = parser.next();
        }
        return result;
    }
}
