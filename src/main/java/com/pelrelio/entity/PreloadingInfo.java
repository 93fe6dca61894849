package com.pelrelio.entity;

public class PreloadingInfo {}
