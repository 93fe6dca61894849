package com.pelrelio.service.test;

public interface TestServiceCallback {}
