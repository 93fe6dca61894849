package com.pelrelio.model;

public class AlarmDeviceItem {}
