package cn.jpush.android.api;

/** A page and the seconds it was shown. */
final class PageRecord {

    final String name;
    final long duration;

    PageRecord(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }
}
