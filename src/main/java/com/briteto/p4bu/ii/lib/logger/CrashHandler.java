/*
 * Installs itself as the process-wide handler for uncaught exceptions, and keeps the previous
 * default handler from init so a crash can be passed on. On a crash it logs the throwable, records
 * it as a device-use exception and marks the device state as crashed. For any non-null throwable
 * it then writes the stack trace chain to the log and hands off to the previous handler. The
 * restart branch runs only when handleException returns false: it waits three seconds, schedules
 * SplashActivity through AlarmManager and kills the process. init must run before a crash, or no
 * previous handler is captured.
 */
package com.briteto.p4bu.ii.lib.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.log.devicestate.DeviceStateRecorder;
import com.briteto.p4bu.log.uselog.DeviceUseLogger;
import com.briteto.p4bu.log.uselog.DeviceUseType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "P4buCrashHandler";
    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    //CrashHandler实例
    private static CrashHandler INSTANCE = new CrashHandler();
    //程序的Context对象
    private Context mContext;
    //附加到崩溃日志中的信息
    private Map<String, String> infos = new HashMap<String, String>();


    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Context ctx) {
        mContext = ctx;
        // The current default is saved before it is replaced, so the crash can still be forwarded
        // to whatever handled it before.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.e(TAG, "application crashed!", ex);
        DeviceUseLogger.log(DeviceUseType.Exception, ex.toString());
        DeviceStateRecorder.setCrashed(true); //标记程序崩溃
        // handleException returns true for any non-null throwable, so this is the usual path.
        if (handleException(ex)) {
            // Starts a separate thread that prepares and runs its own message loop; loop() does
            // not return, so the thread lives until the process ends.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Looper.loop();
                }
            }.start();
            logCrashInfo(ex);
            LogUtils.e(TAG, "application crash infor save in fileName.");
            if (mDefaultHandler != null) {
                // Passes the same thread and throwable on, so the earlier handler's behavior still
                // applies after this logging.
                mDefaultHandler.uncaughtException(thread, ex);
            }
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "error : ", e);
            }
            Intent intent = new Intent();
            intent.setClassName(P4buApplication.context.getPackageName(), "com.briteto.p4bu.ii.activities.SplashActivity");
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code
            // before this one is created; FLAG_IMMUTABLE is required for PendingIntents on recent
            // Android versions.
            PendingIntent restartIntent = PendingIntent.getActivity(P4buApplication.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // The alarm is registered before the kill because nothing after killProcess is
            // reached; the system then launches SplashActivity about one second later.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {
        return ex != null;
    }

    /**
     * 将错误信息输出到日志
     */
    private void logCrashInfo(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        //循环着把所有的异常信息写入writer中
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        // Closing the PrintWriter flushes it, so writer.toString holds the whole trace chain.
        pw.close();
        sb.append(writer.toString());
        LogUtils.e(TAG, sb.toString());
    }

}
