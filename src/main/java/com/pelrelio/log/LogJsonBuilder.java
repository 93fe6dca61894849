package com.pelrelio.log;

public class LogJsonBuilder {}
