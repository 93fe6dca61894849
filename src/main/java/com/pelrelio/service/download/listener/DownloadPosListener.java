package com.pelrelio.service.download.listener;

public interface DownloadPosListener {}
