package com.pelrelio.holder;

public class DeviceHolder {}
