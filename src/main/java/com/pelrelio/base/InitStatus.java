package com.pelrelio.base;

public class InitStatus {}
