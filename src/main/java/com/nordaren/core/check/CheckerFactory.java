/*
 * Maps a device's numeric type to a feature checker, creating a new instance on each call. A null
 * device gives null. Any type other than -1, 0, 1, 2 or 3 also gives null and is logged through
 * the file logger.
 */
package com.nordaren.core.check;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.XmSystemImpl;

public class CheckerFactory {
    public static FeatureChecker create(XmDevice xd) {
        if (xd == null) {
            return null;
        }
        return createChecker(xd);
    }

    private static FeatureChecker createChecker(XmDevice xd) {
        int type = xd.getmDevType();
        if (type == 0) {
            return new DevType0Checker();
        }
        if (type == 1) {
            return new DevType1Checker();
        }
        if (type == 2) {
            return new DevType2Checker();
        }
        if (type == 3) {
            return new DevType3Checker();
        }
        if (type == -1) {
            return new DevTypeMinus1Checker();
        }
        XmSystemImpl.getFileInstance().getLogger().write("@getCheckerFromParseDev unkown devtype:" + type);
        return null;
    }
}
