package com.pelrelio.monitor;

public class RemoteDeviceMonitor {}
