package com.pelrelio.db.model;

public class DbXmAlarm implements java.io.Serializable {}
