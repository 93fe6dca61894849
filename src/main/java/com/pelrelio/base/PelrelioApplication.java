package com.pelrelio.base;

public class PelrelioApplication extends android.app.Application { public static PelrelioApplication getInstance(){return null;} }
