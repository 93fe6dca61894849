package com.pelrelio.base;

public class LoginStatus {}
