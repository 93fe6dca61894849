package com.pelrelio.base;

public class CommonConstants {}
