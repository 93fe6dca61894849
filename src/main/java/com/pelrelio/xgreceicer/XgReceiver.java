package com.pelrelio.xgreceicer;

public class XgReceiver extends android.content.BroadcastReceiver { public void onReceive(android.content.Context c, android.content.Intent i){} }
