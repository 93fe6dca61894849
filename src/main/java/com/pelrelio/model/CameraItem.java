package com.pelrelio.model;

public class CameraItem implements java.io.Serializable {}
