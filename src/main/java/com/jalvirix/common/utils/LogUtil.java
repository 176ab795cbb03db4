/*
 * Static logging front end in which each level method checks its own enable flag, builds a tag
 * from the calling stack frame through formatCaller, then passes tag and message to delegate if
 * one is set, or else to android.util.Log. All settings are public static fields, so a change to a
 * flag, the prefix or the delegate affects every later call in the process. Throwable-only
 * overloads exist just for warn and wtf, matching the Log methods that accept them.
 */
package com.jalvirix.common.utils;

import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.util.OtherUtils;

/**
 * 日志打印工具类，设置delegate后日志交由其处理，否则输出到Android Log
 */
public class LogUtil {
    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private LogUtil(){
    }

    /**
     * An implementation gets the finished tag (prefix plus caller) and must supply all fourteen
     * overloads, because every level method may call one of them.
     */
    public interface LogDelegate{
        public void debug(String tag,String msg);
        public void debug(String tag,String msg,Throwable ex);
        public void error(String tag,String msg);
        public void error(String tag,String msg,Throwable ex);
        public void verbose(String tag,String msg);
        public void verbose(String tag,String msg,Throwable ex);
        public void info(String tag,String msg);
        public void info(String tag,String msg,Throwable ex);
        public void warn(String tag,String msg);
        public void warn(String tag,String msg,Throwable ex);
        public void warn(String tag,Throwable ex);
        public void wtf(String tag,String msg);
        public void wtf(String tag,String msg,Throwable ex);
        public void wtf(String tag,Throwable ex);
    }

    /**
     * Null means output goes to android.util.Log; once set, every level is routed here instead,
     * for all callers.
     */
    public static LogDelegate delegate;

    /**
     * Empty or null leaves the tag unchanged, because TextUtils.isEmpty is true for both;
     * otherwise it is joined to the tag with a colon.
     */
    public static String tagPrefix = "";

    /**
     * These flags all default to true and are checked before the stack lookup, so a disabled level
     * costs only one field read.
     */
    public static boolean debugEnabled = true;

    public static boolean errorEnabled = true;

    public static boolean infoEnabled = true;

    public static boolean verboseEnabled = true;

    public static boolean warnEnabled = true;

    public static boolean wtfEnabled = true;


    private static String formatCaller(StackTraceElement caller){
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        String tag = String.format("%s.%s(L:%d)", callerClazzName, caller.getMethodName(), caller.getLineNumber());
        return TextUtils.isEmpty(tagPrefix)? tag: tagPrefix +":"+ tag;
    }

    public static void debug(String msg){
        if(!debugEnabled){
            return;
        }

        // The frame used for the tag depends on how deep this lookup sits below the caller, so
        // moving it into a shared helper would shift which frame is reported.
        String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
        if(delegate!=null){
            delegate.debug(tag, msg);
        }else {
            Log.d(tag, msg);
        }
    }

    public static void debug(String msg,Throwable tr){
        if(!debugEnabled){
            return;
        }
        String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
        if(delegate!=null){
            delegate.debug(tag, msg, tr);
        }else {
            Log.d(tag, msg, tr);
        }
    }

    public static void error(String msg){
        if(!errorEnabled){
            return;
        }

        String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
        if(delegate!=null){
            delegate.error(tag, msg);
        }else{
            Log.e(tag, msg);
        }
    }

    public static void error(String msg,Throwable tr){
        if(!errorEnabled){
            return;
        }
        String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
        if(delegate!=null){
            delegate.error(tag, msg, tr);
        }else{
            Log.e(tag, msg, tr);
        }
    }

    public static void info(String msg){
        if(!infoEnabled){
            return;
        }

        String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
        if(delegate!=null){
            delegate.info(tag, msg);
        }else{
            Log.i(tag, msg);
        }
    }

    public static void info(String msg,Throwable tr){
        if(!infoEnabled){
            return;
        }

        String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
        if(delegate!=null){
            delegate.info(tag, msg, tr);
        }else{
            Log.i(tag, msg, tr);
        }
    }

    public static void verbose(String msg){
        if(!verboseEnabled){
            return;
        }

        String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
        if(delegate!=null){
            delegate.verbose(tag, msg);
        }else{
            Log.v(tag, msg);
        }
    }

    public static void verbose(String msg,Throwable tr){
        if(!verboseEnabled){
            return;
        }

        String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
        if(delegate!=null){
            delegate.verbose(tag, msg, tr);
        }else{
            Log.v(tag, msg, tr);
        }
    }

    /**
     * Here the enabled check wraps the body rather than returning early; the result is the same as
     * in the other levels.
     */
    public static void warn(String msg){
        if (warnEnabled) {
            String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
            if (delegate != null) {
                delegate.warn(tag, msg);
            } else {
                Log.w(tag, msg);
            }
        }
    }

    public static void warn(String msg,Throwable tr){
        if(warnEnabled){
            String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
            if(delegate!=null){
                delegate.warn(tag, msg, tr);
            }else {
                Log.w(tag, msg, tr);
            }
        }
    }

    /**
     * With no message, the delegate gets warn(tag, ex) and Log.w logs only the throwable under the
     * tag.
     */
    public static void warn(Throwable tr){
        if(warnEnabled){
            String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
            if(delegate!=null){
                delegate.warn(tag, tr);
            }else {
                Log.w(tag, tr);
            }
        }
    }

    public static void wtf(String msg){
        if(wtfEnabled){
            String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
            if(delegate!=null){
                delegate.wtf(tag, msg);
            }else {
                // Unlike the other levels, Log.wtf can end the process, depending on system
                // settings.
                Log.wtf(tag, msg);
            }
        }
    }

    public static void wtf(String msg,Throwable tr){
        if(wtfEnabled){
            String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
            if(delegate!=null){
                delegate.wtf(tag, msg, tr);
            }else {
                Log.wtf(tag, msg, tr);
            }
        }
    }

    public static void wtf(Throwable tr){
        if(wtfEnabled){
            String tag = formatCaller(OtherUtils.getCallerStackTraceElement());
            if(delegate!=null){
                delegate.wtf(tag, tr);
            }else {
                Log.wtf(tag, tr);
            }
        }
    }
}
