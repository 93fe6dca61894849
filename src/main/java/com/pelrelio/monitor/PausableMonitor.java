package com.pelrelio.monitor;

public interface PausableMonitor {}
