package com.pelrelio.push;

public class GcmTokenManager {}
