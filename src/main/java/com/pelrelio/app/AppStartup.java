package com.pelrelio.app;

public class AppStartup {}
