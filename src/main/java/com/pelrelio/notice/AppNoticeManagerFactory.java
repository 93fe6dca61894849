package com.pelrelio.notice;

public class AppNoticeManagerFactory {}
