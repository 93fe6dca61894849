package com.pelrelio.monitor;

public interface IDeviceMonitor {}
