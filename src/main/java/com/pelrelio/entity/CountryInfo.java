package com.pelrelio.entity;

public class CountryInfo {}
