package com.pelrelio.db.model;

public class DbXmAccount {}
