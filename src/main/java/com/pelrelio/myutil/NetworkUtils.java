/*
 * Packs two version numbers into one int, and renders a numeric IPv4 address as dotted text.
 */
package com.pelrelio.myutil;

public class NetworkUtils {
    /**
     * 将第一个数左移八位后与第二个数相加，任一为0时返回0
     * @param firstVersionNomalNum 第一个版本号普通数字表示
     * @param secondVersionNomalNum 第二个版本号普通数字表示
     */
    public static int packVersion(int firstVersionNomalNum,int secondVersionNomalNum){
        // Example: (3, 2) gives 3*256+2 = 770, and a zero in either argument gives 0.
        return (firstVersionNomalNum == 0 || secondVersionNomalNum == 0) ?
                0
                :
                ((firstVersionNomalNum << 8) + secondVersionNomalNum);
    }

    /**
     * ip地址转字符串
     */
    public static String ipToString(long ip) {
        StringBuffer sb = new StringBuffer("");
        // The lowest byte comes first, so 0x0100A8C0 prints as 192.168.0.1.
        sb.append(String.valueOf((ip & 0x000000FF)));
        sb.append(".");
        sb.append(String.valueOf((ip & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((ip & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((ip >>> 24)));
        return sb.toString();
    }
}
