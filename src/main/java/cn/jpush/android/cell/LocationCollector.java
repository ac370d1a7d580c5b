package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.telephony.CellLocation;
import android.widget.Toast;

import cn.jpush.android.util.CryptoUtils;
import cn.jpush.android.helper.Logger;

import java.util.Date;

import org.json.JSONArray;

public abstract class LocationCollector {
    private static final String[] strings;

    private LocationHelper locationHelper;
    private boolean gpsEnabled;
    private int retryCount;
    private final Date timestamp;
    private boolean wifiAvailable;
    protected boolean wifiReady;
    private boolean started;
    private boolean collecting;
    public String label;
    private String locationText;
    private JSONArray cellData;
    JSONArray wifiData;
    Context context;
    CellInfoCollector cellMonitor;
    WifiHelper wifiHelper;
    boolean singleShot;
    long scanStartTime;
    ScanHandler handler;
    final BroadcastReceiver wifiReceiver;
    int[] cellIds;
    int cellId;
    boolean busy;
    int state;
    boolean scanPending;
    public static int retryDelay;
    public static boolean scanEnabled;
    static boolean debugMode;

    static {
        // Strings are stored XOR-encoded with a rolling five-value key.
        String[] decoded = new String[] {"", "", "", "", ""};
        for(int n = 0; n < decoded.length; n++) {
            char[] chars = decoded[n].toCharArray();
            for(int i = 0; i < chars.length; i++) {
                int key;
                switch(i % 5) {
                    case 0:
                        key = 13;
                        break;

                    case 1:
                        key = 125;
                        break;

                    case 2:
                        key = 3;
                        break;

                    case 3:
                        key = 95;
                        break;

                    default:
                        key = 37;
                        break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        retryDelay = 15000;
        scanEnabled = true;
        debugMode = false;
    }

    private LocationCollector(Context context) {
        this.started = false;
        this.gpsEnabled = false;
        this.timestamp = new Date();
        this.singleShot = false;
        this.collecting = false;
        this.wifiReceiver = new ScanReceiver(this, (byte) 0);
        this.context = context.getApplicationContext();
        this.cellMonitor = new CellInfoCollector(context);
        this.wifiHelper = new WifiHelper(context);
        this.locationHelper = new LocationHelper(context);
    }

    private LocationCollector(Context context, String label) {
        this(context);
        if((label == null) || ("".equals(label))) {
            this.label = strings[4];
        } else {
            this.label = label;
        }
    }

    private LocationCollector(Context context, String label, boolean singleShot) {
        this(context, label);
        this.singleShot = singleShot;
    }

    public LocationCollector(Context context, String label, boolean singleShot, boolean gpsEnabled) {
        this(context, label, singleShot);
        this.gpsEnabled = gpsEnabled;
    }

    public final String getLocation() {
        String s = this.locationHelper.getLocationText();
        if(s == null) {
            s = "";
        }

        return s;
    }

    public final JSONArray getCellData() {
        if(!CryptoUtils.isAllowed(this.context, strings[2])) {
            return null;
        }

        if(this.cellMonitor.isCdmaValid()) {
            return this.cellMonitor.getCellJson();
        }

        return this.cellData;
    }

    public final void setCellData(JSONArray cellData) {
        this.cellData = cellData;
    }

    public final JSONArray getWifiData() {
        JSONArray result;
        if(this.wifiData != null) {
            result = this.wifiData;
        } else {
            result = null;
        }

        return result;
    }

    public final void setWifiData(JSONArray wifiData) {
        this.wifiData = wifiData;
    }

    public abstract void collect();

    public final void startScan() {
        if(this.state == 1) {
            CellLocation.requestLocationUpdate();
            this.state = 2;
            this.handler.sendEmptyMessage(1);
            if(this.wifiHelper.getWifiManager().isWifiEnabled()) {
                this.wifiHelper.getWifiManager().startScan();
                this.scanPending = false;
            } else if(!this.gpsEnabled) {
                this.handler.sendEmptyMessageDelayed(5, 0L);
            } else {
                this.scanStartTime = System.currentTimeMillis();
                if(scanEnabled) {
                    this.scanPending = true;
                } else {
                    this.handler.sendEmptyMessageDelayed(5, 8000L);
                }
            }
        }
    }

    public final void start() {
        if(this.collecting) {
            return;
        }
        this.collecting = true;
        if(CryptoUtils.isAllowed(this.context, strings[2])) {
            this.cellData = this.cellMonitor.collectCellInfo();
        } else {
            Logger.warn();
            this.cellData = null;
        }
        if(!CryptoUtils.isAllowed(this.context, strings[3])) {
            Logger.warn();
            this.wifiData = null;
        } else if(hasPermissions(this.context) || CryptoUtils.isWifiScanAllowed(this.context)) {
            this.wifiAvailable = this.wifiHelper.isAvailable();
            if(this.wifiAvailable) {
                this.wifiData = this.wifiHelper.collectWifiInfo();
            } else {
                this.wifiData = null;
            }
        } else {
            this.wifiData = null;
        }
        if(!CryptoUtils.isAllowed(this.context, strings[1])) {
            Logger.warn();
            this.locationText = "";
        } else if(!this.locationHelper.isLocationEnabled()) {
            this.locationText = "";
        } else {
            this.locationHelper.requestUpdates();
            if((!"".equals(this.locationHelper.getLocationText())) && (null != this.locationHelper.getLocationText()) && ((System.currentTimeMillis() - this.locationHelper.getLastUpdateTime()) < 30000L)) {
                this.retryCount = 0;
                this.locationText = this.locationHelper.getLocationText();
            }
        }
        if(!this.started && !this.singleShot) {
            this.collect();
        }
    }

    static boolean hasPermissions(Context context) {
        if(CryptoUtils.isAllowed(context, strings[2]) && CryptoUtils.isAllowed(context, strings[3]) && 
                CryptoUtils.isAllowed(context, strings[0]) && CryptoUtils.isAllowed(context, strings[1])) {
           return true;
        }
        return false;
    }

    public final void stop() {
        this.collecting = false;
        if(CryptoUtils.isAllowed(this.context, strings[1]) && this.locationHelper.isLocationEnabled()) {
            this.locationHelper.stopUpdates();
        }
    }

    // Shows the message as a toast when debug mode is on.
    void showDebugToast(Object message) {
        if(debugMode) {
            message.toString();
            Logger.verbose();
            Toast.makeText(this.context, String.valueOf(message), Toast.LENGTH_SHORT).show();
        }
    }
}
