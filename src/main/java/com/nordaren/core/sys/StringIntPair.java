/*
 * Mutable holder pairing a text value with an integer count.
 */
package com.nordaren.core.sys;

public class StringIntPair{
    public StringIntPair(){
    }
    public StringIntPair(String text,int count){
        this.text=text;
        this.count=count;
    }
    public String text;
    public int count;
}
