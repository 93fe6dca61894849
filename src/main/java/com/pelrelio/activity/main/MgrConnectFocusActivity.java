package com.pelrelio.activity.main;

public class MgrConnectFocusActivity extends com.pelrelio.base.BaseActivity {}
