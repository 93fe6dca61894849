package com.pelrelio.service.test;

public class XmLoginTestService {}
