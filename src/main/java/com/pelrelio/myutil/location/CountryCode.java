/*
 * Maps a country XML element's code and countryname attributes through the XmlEntity annotations;
 * CountryLocator reads the serverMap.xml asset into these objects and matches on both fields. The
 * parse and write hooks do nothing.
 */
package com.pelrelio.myutil.location;

import com.nordaren.utils.xml.base.XmlEntity;
import com.nordaren.utils.xml.annotation.PwXmlAttr;
import com.nordaren.utils.xml.annotation.PwXmlElement;

@PwXmlElement(xmlTag = "country")
public class CountryCode extends XmlEntity {
    @PwXmlAttr(xmlAttr = "code") private String code;
    @PwXmlAttr(xmlAttr = "countryname") private String countryName;
    public String getCountryName() {
        return countryName;
    }
    @Override
    public void onParsed(Object node) {
    }
    public String getCode() {
        return code;
    }
    @Override
    public void onWritten(Object node) {
    }
}
