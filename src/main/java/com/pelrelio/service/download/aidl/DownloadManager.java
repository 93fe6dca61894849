package com.pelrelio.service.download.aidl;

public interface DownloadManager {}
