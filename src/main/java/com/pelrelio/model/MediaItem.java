package com.pelrelio.model;

public class MediaItem implements java.io.Serializable {}
