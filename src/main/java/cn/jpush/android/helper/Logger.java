/*
 * Sends tag and message pairs to android.util.Log at a fixed priority per method, and most public
 * methods differ only in name. Each method that takes arguments hands off to the private log
 * helper, which picks the message text and adds a stack trace when a Throwable is given. Since
 * everything is static and stateless, calls need no setup and may come in any order or from any
 * thread.
 */
package cn.jpush.android.helper;

import android.util.Log;

/**
 * The SDK's one logger: every part logs through it to android.util.Log.
 * The no-argument forms are left by calls whose message was stripped from the code; they log nothing.
 */
public final class Logger {

    /**
     * The private constructor stops instances from being made, so callers can only use the static
     * methods.
     */
    private Logger() {
    }

    /**
     * Log.println writes at the given priority directly, so the priority each public method passes
     * is the only thing that sets its level.
     */
    private static void log(int priority, String tag, String msg, Throwable t) {
        // With no Throwable, String.valueOf turns a null msg into the text "null"; with one, msg
        // "boom" becomes "boom", a newline, then the full trace from Log.getStackTraceString.
        Log.println(priority, tag, t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t));
    }

    public static void d() {
    }

    /**
     * d, dd, kd, debug and logDebug all log at DEBUG with no trace, so switching between them
     * changes nothing in the output.
     */
    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void dd(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug() {
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    /**
     * This and debugWithThrowable are the only DEBUG forms that print a stack trace.
     */
    public static void debug(String tag, String msg, Throwable t) {
        log(Log.DEBUG, tag, msg, t);
    }

    public static void debugWithThrowable(String tag, String msg, Throwable t) {
        log(Log.DEBUG, tag, msg, t);
    }

    public static void downloadError() {
    }

    public static void e() {
    }

    /**
     * e, ee, ke, error and logTaggedError log at ERROR; those that take a Throwable,
     * errorWithCause among them, also add its trace.
     */
    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    public static void ee(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error() {
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    public static void errorWithCause(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    public static void errorWithTrace() {
    }

    public static void exception() {
    }

    public static void i() {
    }

    /**
     * i, ii, ki and info log at INFO; only infoWithThrowable adds a trace at this level.
     */
    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void ii(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void info() {
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void infoWithThrowable(String tag, String msg, Throwable t) {
        log(Log.INFO, tag, msg, t);
    }

    public static void kd(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void ke(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void ke(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    public static void ki(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    /**
     * kw, w, warn, warnWithTag, logWarn and ww all log at WARN; only the Throwable forms of kw and
     * ww add a trace.
     */
    public static void kw(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void kw(String tag, String msg, Throwable t) {
        log(Log.WARN, tag, msg, t);
    }

    public static void logDebug() {
    }

    public static void logDebug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void logError() {
    }

    public static void logException() {
    }

    public static void logFailure() {
    }

    public static void logIgnoredException() {
    }

    public static void logInfo() {
    }

    public static void logTaggedError(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void logVerbose() {
    }

    public static void logWarn(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void logWarning() {
    }

    public static void networkError() {
    }

    public static void trace() {
    }

    public static void v() {
    }

    /**
     * This is the only method that logs at VERBOSE.
     */
    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose() {
    }

    public static void w() {
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void warn() {
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void warnWithTag(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void warnWithTrace() {
    }

    public static void ww(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void ww(String tag, String msg, Throwable t) {
        log(Log.WARN, tag, msg, t);
    }

}
