package cn.jpush.android.cell;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/** Keeps the serving cell's signal (GSM ASU) in its collector. */
final class CellStateListener extends PhoneStateListener {

    private final CellInfoCollector collector;

    CellStateListener(CellInfoCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        collector.signal = signalStrength.getGsmSignalStrength();
    }
}
