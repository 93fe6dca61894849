package com.pelrelio.monitor;

public class LocalDeviceMonitor {}
