// Stand-in for the AMap (Gaode) location result: error code (0 = located), country and error text.
package com.amap.api.location;

public class AMapLocation {
    private final int errorCode;
    private final String country;
    private final String errorInfo;

    public AMapLocation(int errorCode, String country, String errorInfo) {
        this.errorCode = errorCode;
        this.country = country;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getCountry() {
        return country;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
