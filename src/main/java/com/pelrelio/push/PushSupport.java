package com.pelrelio.push;

public class PushSupport {}
