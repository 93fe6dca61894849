/*
 * Maps a country XML element's name, code, phoneNumber, value and isSupport attributes through the
 * XmlEntity annotations and exposes each through a getter; the parse and write hooks do nothing.
 */
package com.pelrelio.myutil.location;

import com.nordaren.utils.xml.base.XmlEntity;
import com.nordaren.utils.xml.annotation.PwXmlAttr;
import com.nordaren.utils.xml.annotation.PwXmlElement;

@PwXmlElement(xmlTag = "country")
public class CountryDetail extends XmlEntity {

    @PwXmlAttr(xmlAttr = "name")
    private String name;
    public String getName() {
        return name;
    }
    @Override
    public void onParsed(Object node) {
    }

    @PwXmlAttr(xmlAttr = "code")
    private String code;
    public String getCode() {
        return code;
    }
    @Override
    public void onWritten(Object node) {
    }


    @PwXmlAttr(xmlAttr = "phoneNumber")
    private String phoneNumber;
    @PwXmlAttr(xmlAttr = "value")
    private String value;

    /**
     * isSupport is held as text, so callers compare the string rather than a boolean.
     */
    @PwXmlAttr(xmlAttr = "isSupport")
    private String isSupport;
    public String getIsSupport() {
        return isSupport;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getValue() {
        return value;
    }
}
