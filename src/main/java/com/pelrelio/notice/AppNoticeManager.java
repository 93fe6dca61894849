package com.pelrelio.notice;

public class AppNoticeManager {}
