package cn.jpush.android.data;

/** A row of the SDK timing statistics: one action of one app key, version and instance. */
public class ReportRecord {

    String key;
    String appKey;
    String versionName;
    String instanceId;
    String action;
    int resultCode;
    int count;
    int fastCount;
    int mediumCount;
    int slowCount;
    int reserved;

    public String getKey() {
        return key;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAction() {
        return action;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getCount() {
        return count;
    }

    /** Calls that took at most 1 s. */
    public int getFastCount() {
        return fastCount;
    }

    /** Calls that took 1 to 3 s. */
    public int getMediumCount() {
        return mediumCount;
    }

    /** Calls that took more than 3 s. */
    public int getSlowCount() {
        return slowCount;
    }

    public int getReserved() {
        return reserved;
    }
}
