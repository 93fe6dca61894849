package com.pelrelio.monitor;

public class MonitorManager {}
