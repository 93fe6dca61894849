package com.pelrelio.db.dao.idao;

public interface IDeviceDao {}
