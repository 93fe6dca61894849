/*
 * Builds ElementDescriptor objects from annotated classes by reflection, so that each XML tag is
 * tied to a class, to that class's attribute fields and to its text field. buildDescriptors makes
 * one descriptor for each class it is given, in argument order. XmlReader inherits this to learn
 * which tags it can turn into objects.
 */
package com.nordaren.utils.xml;

import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.xml.model.ElementDescriptor;
import com.nordaren.utils.xml.annotation.PwXmlAttr;
import com.nordaren.utils.xml.annotation.PwXmlElement;
import com.nordaren.utils.xml.annotation.PwXmlText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * xml描述
 *
 *
 */
public class XmlMappings {

    /**
     * 描述一个类映射XML元素
     *
     */
    private static ElementDescriptor buildDescriptor(Class clazz) {
        ElementDescriptor descriptor = null;
        try {
            PwXmlElement annotation = (PwXmlElement) clazz.getAnnotation(PwXmlElement.class);
            // A class without the PwXmlElement annotation is logged and yields a null descriptor.
            if (annotation == null) {
                LogUtil.error("xml", "give a class without type annotation-->PwXmlElement");
            } else {
                String tag = annotation.xmlTag();     //获取注解的xml标签
                descriptor = new ElementDescriptor(tag, clazz);
                Field[] fields = clazz.getDeclaredFields();        //得到该类的Field
                // Only fields declared on this class itself are scanned, not inherited ones. A
                // field marked PwXmlAttr is never also checked for PwXmlText, and if several
                // fields carry PwXmlText, the last one set wins.
                for (Field f : fields) {
                    PwXmlAttr attr = f.getAnnotation(PwXmlAttr.class);
                    if (attr != null) {
                        String attrTag = attr.xmlAttr();
                        descriptor.addAttrField(attrTag, f);
                    } else {
                        PwXmlText text = f.getAnnotation(PwXmlText.class);
                        if (text != null) {
                            descriptor.setTextField(f);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Reflection failures are printed, and whatever descriptor was built so far, possibly
            // null, is still returned.
            ex.printStackTrace();
        }
        return descriptor;
    }


    /**
     * 生成{@link ElementDescriptor}列表
     *
     */
    protected static List<ElementDescriptor> buildDescriptors(Class deviceInfo, Class streamInfo, Class... channelInfo) {
        List<ElementDescriptor> list = new ArrayList<>();
        // deviceInfo is always added first; streamInfo and the varargs classes are optional.
        list.add(buildDescriptor(deviceInfo));
        if (streamInfo != null)
            list.add(buildDescriptor(streamInfo));
        if (channelInfo != null) {
            for (int i = 0; i < channelInfo.length; i++) {
                list.add(buildDescriptor(channelInfo[i]));
            }
        }
        return list;
    }
}
