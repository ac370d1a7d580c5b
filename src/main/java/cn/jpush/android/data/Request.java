package cn.jpush.android.data;

/** A request for a package: loadType 0 downloads it, other types hand the id to the service. */
public class Request {

    public String id;
    public int loadType;

    public Request(String id, int loadType) {
        this.id = id;
        this.loadType = loadType;
    }
}
