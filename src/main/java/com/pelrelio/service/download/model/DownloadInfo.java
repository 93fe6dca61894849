package com.pelrelio.service.download.model;

public class DownloadInfo {}
