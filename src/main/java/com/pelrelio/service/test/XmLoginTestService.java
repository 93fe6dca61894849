package com.pelrelio.service.test;

import com.pelrelio.base.BaseService;

/**
 * Started by the splash screen in test control mode ("from" = "testctrl"); it keeps the process in
 * that mode (CommonConstants.SERVER_MODE) and drives nothing by itself.
 */
public class XmLoginTestService extends BaseService {
}
