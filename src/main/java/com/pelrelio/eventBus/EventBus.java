package com.pelrelio.eventBus;

public class EventBus {}
