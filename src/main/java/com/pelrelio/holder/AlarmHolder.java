package com.pelrelio.holder;

public class AlarmHolder {}
