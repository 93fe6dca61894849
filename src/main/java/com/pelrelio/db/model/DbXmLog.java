package com.pelrelio.db.model;

public class DbXmLog {}
