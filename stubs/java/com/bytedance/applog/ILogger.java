// Stand-in for ByteDance AppLog's ILogger: where the SDK writes its own log lines.
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable throwable);
}
