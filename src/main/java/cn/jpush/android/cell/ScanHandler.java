package cn.jpush.android.cell;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.helper.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class ScanHandler extends Handler {

    private JSONArray bestData;
    private float bestAccuracy;
    LocationCollector collector;
    private static final String strings[];

    static {
        // Strings are stored XOR-encoded with a rolling five-value key.
        String[] decoded = new String[] {"", "", "", "", "", ""};
        for(int n = 0; n < decoded.length; n++) {
            char[] chars = decoded[n].toCharArray();
            for(int i = 0; i < chars.length; i++) {
                int key;
                switch(i % 5) {
                case 0:
                    key = 121;
                    break;

                case 1:
                    key = 30;
                    break;

                case 2:
                    key = 33;
                    break;

                case 3:
                    key = 1;
                    break;

                default:
                    key = 85;
                    break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    @Override
    public final void handleMessage(Message message) {
        if(collector.handler != this) {
            return;
        }
        switch(message.what) {
        case 1:
            bestData = null;
            bestAccuracy = Float.MIN_VALUE;
            // fall through

        case 2:
            if(collector.state != 2) {
                return;
            }
            JSONArray cellJson = collector.cellMonitor.collectCellInfo();

            collector.cellMonitor.getSignal();

            if(cellJson != null && 1.0653532E09F > bestAccuracy) {
                bestData = cellJson;
                bestAccuracy = 1.0653532E09F;
            }

            sendEmptyMessageDelayed(2, 600L);
            return;

        case 5:
            if(collector.state != 2) {
                return;
            }
            removeMessages(2);
            removeMessages(10);
            collector.state = 3;
            if(collector.cellMonitor.isGsm()) {
                collector.cellMonitor.getNeighboringCellIds();
            }
            JSONArray[] results = new JSONArray[2];
            results[0] = bestData;
            if(collector.wifiHelper.isAvailable()) {
                results[1] = collector.wifiHelper.collectWifiInfo();
            }
            if(bestData != null) {
                new StringBuilder(strings[2]).append(bestData.toString());
                Logger.info();
                collector.setCellData(bestData);
            }
            if(results[1] != null) {
                new StringBuilder(strings[0]).append(results[1].toString());
                Logger.info();
                collector.setWifiData(results[1]);
            }
            collector.showDebugToast(strings[5]);
            return;

        case 10:
            if(collector.state != 1) {
                return;
            }

            if(collector.busy) {
                return;
            }

            if(!collector.cellMonitor.isGsm()) {
                boolean sameCell = false;
                if(collector.cellId == collector.cellMonitor.getBaseStationId()){
                    sameCell = true;
                } else {
                    sameCell = false;
                }
                if(!sameCell) {
                    sendEmptyMessageDelayed(10, LocationCollector.retryDelay);
                    return;
                }
            } else {
                if(collector.cellIds == null) {
                    return;
                } else if(collector.cellIds.length == 0) {
                    return;
                }

                int neighborIds[] = collector.cellMonitor.getNeighboringCellIds();
                if(neighborIds.length != 0) {
                    if(collector.cellIds[0] == neighborIds[0]) {
                        // Compare the stored cell ids with the current ones (every second entry).
                        List<Integer> storedIds = new ArrayList<>(collector.cellIds.length / 2);

                        List<Integer> currentIds = new ArrayList<>(neighborIds.length / 2);
                        int l = collector.cellIds.length;
                        for(int k = 0; k < l; k += 2){
                            storedIds.add(Integer.valueOf(collector.cellIds[k]));
                        }

                        for(int k = 0; k < neighborIds.length; k += 2){
                            currentIds.add(Integer.valueOf(neighborIds[k]));
                        }

                        int common = 0;
                        for(Integer id : storedIds) {
                            if(currentIds.contains(id)) {
                                common++;
                            }
                        }
                        int removed = storedIds.size() - common;
                        int added = currentIds.size() - common;

                        boolean changed = false;
                        if(removed + added > common) {
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if(changed) {
                            StringBuilder stringbuilder = new StringBuilder().append(removed);
                            stringbuilder.append(strings[1]);
                            stringbuilder.append(added);
                            stringbuilder.append(strings[4]);
                            stringbuilder.append(common);
                            collector.showDebugToast(stringbuilder.toString());
                            collector.startScan();
                        }
                        break;
                    }
                    collector.showDebugToast(strings[3]);
                }
            }

            collector.startScan();
            break;

        default:
            return;
        }
    }
}
