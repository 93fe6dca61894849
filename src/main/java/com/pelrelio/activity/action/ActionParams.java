package com.pelrelio.activity.action;

import android.os.Bundle;

/**
 * Arguments of a screen started by ActionLauncher; toBundle gives the Intent extras the screen
 * reads back with fromBundle.
 */
public interface ActionParams {
    Bundle toBundle();
}
