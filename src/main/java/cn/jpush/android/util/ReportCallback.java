package cn.jpush.android.util;

/** Told the result of a report upload: 0 sent, -1 not sent. */
public interface ReportCallback {

    void onResult(int result);
}
