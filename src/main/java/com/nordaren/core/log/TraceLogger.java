/*
 * Writes debug log lines that start with a tag naming where they were called from. log asks
 * callerTag for the tag, callerTag reads the current thread's stack and picks one frame, and
 * formatCaller turns that frame into file, short class name, method and line number. The tag goes
 * in front of the message, which is sent to the SLF4J logger at debug level, so nothing appears
 * unless that level is enabled.
 */
package com.nordaren.core.log;

import com.nordaren.utils.FileNameUtils;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceLogger {

    private static Logger logger = LoggerFactory.getLogger(TraceLogger.class);
    private static boolean enabled = false;

    /**
     * 返回调用出 打印的行 类 方法 文件
     */
    public static String callerTag() {
        String caller = "";
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Index 4 is a fixed depth from the top of the stack, so the frame it names moves if
            // calls are added or removed between the logging site and here. A stack with fewer
            // than six frames leaves the tag empty.
            if (elements != null && elements.length > 5) {
                    caller = formatCaller(elements[4]);
            }
        return caller;
    }

    private static String formatCaller(StackTraceElement element) {
        if (element == null) {
            return "";
        }

        String className;
        List<String> elements = FileNameUtils.split(element.getClassName(), '.');
        if (elements == null || elements.size() == 0) {
            className = "";
        } else {
            // Only the last entry of the split is kept, so a dotted class name becomes just its
            // final segment.
            className = elements.get(elements.size() - 1);
        }

        return String.format(Locale.CHINA, "[%s %s::%s %d],",element.getFileName(), className,
                element.getMethodName(), element.getLineNumber());
    }

    public static void log(String message) {
        // Messages are dropped while logger is null.
        if (logger != null) {
            String caller = callerTag();
            // No space is added after the tag, so message "hello" is logged as "[A.java A::run
            // 7],hello".
            logger.debug(caller + message);
        }
    }
}
