package com.nordaren.core.model;

import java.io.Serializable;

public class XmLanguage implements Serializable {
    /**
     * Language types the app offers, in the order of its label lists (English, Chinese, Japanese,
     * Portuguese).
     */
    public static final int[] SupportLangType = {XmSysDataDef.XmLangType.Locale_EN, XmSysDataDef.XmLangType.Locale_CN,
            XmSysDataDef.XmLangType.Locale_JP, XmSysDataDef.XmLangType.Locale_PT};

    private int langType;

    public XmLanguage() {
    }

    public XmLanguage(int langType) {
        this.langType = langType;
    }

    public int getLangType() {
        return langType;
    }

    public void setLangType(int langType) {
        this.langType = langType;
    }
}
