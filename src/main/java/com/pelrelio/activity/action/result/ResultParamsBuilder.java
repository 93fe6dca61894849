package com.pelrelio.activity.action.result;

import android.os.Bundle;

/**
 * Builds the same result extras as DeviceResultPacker.
 */
public class ResultParamsBuilder extends DeviceResultPacker {

    public Bundle build() {
        return pack();
    }
}
