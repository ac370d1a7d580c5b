package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import cn.jpush.android.helper.Logger;

final class ScanReceiver extends BroadcastReceiver {

    final LocationCollector collector;
    private static final String strings[];

    static {
        // Strings are stored XOR-encoded with a rolling five-value key.
        String[] decoded = new String[] {"", "", ""};
        for(int n = 0; n < decoded.length; n++) {
            char[] chars = decoded[n].toCharArray();
            for(int i = 0; i < chars.length; i++) {
                int key;
                switch(i % 5) {
                case 0:
                    key = 75;
                    break;

                case 1:
                    key = 125;
                    break;

                case 2:
                    key = 70;
                    break;

                case 3:
                    key = 121;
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
    }

    private ScanReceiver(LocationCollector collector) {
        this.collector = collector;
    }

    public final void onReceive(Context context, Intent intent) {
        if(!collector.singleShot || !LocationCollector.hasPermissions(collector.context)) {
            int i = intent.getIntExtra(strings[2], 4);
            switch(i) {
                case 4:
                default:
                    return;
                case 3:
                    WifiManager wifiManager = collector.wifiHelper.getWifiManager();
                    i = 0;
                    if(wifiManager != null) {
                        i = wifiManager.startScan()?1:0;
                    } else {
                        i = 0;
                    }
                    //如果startScan()返回true，则开启扫描成功,否则扫描不成功
                    if(i != 0) {
                        try {
                            collector.wifiData = collector.wifiHelper.collectWifiInfo();
                            collector.context.unregisterReceiver(collector.wifiReceiver);
                            if(!collector.singleShot) {
                                collector.collect();
                            }
                        } catch(Exception exception) {
                            exception.printStackTrace();
                            return;
                        }
                    return;
                    }
            }

        } else {
            if(collector.state != 2) {
                return;
            }
            String action = intent.getAction();
            if(strings[1].equals(action)) {
                collector.handler.removeMessages(5);
                long elapsed = System.currentTimeMillis() - collector.scanStartTime;
                if(elapsed > 4000L) {
                    collector.handler.sendEmptyMessageDelayed(5, 4000L);
                    return;
                }

                collector.handler.sendEmptyMessage(5);
                return;
            }
            if(!collector.scanPending) {
                return;
            }
            String currentAction = intent.getAction();
            if(!strings[0].equals(currentAction)) {
                return;
            }
            int extra = intent.getIntExtra(strings[2], 4);
            switch(extra) {
            case 4:
            default:
                return;

            case 2:
                collector.wifiReady = true;
                collector.busy = false;
                Logger.verbose();
                return;
            }
        }
    }

    ScanReceiver(LocationCollector collector, byte ignored) {
        this(collector);
    }
}
