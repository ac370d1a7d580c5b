// Stand-in for the OPPO (Heytap) push SDK: an enhanced data message (nothing reads it).
package com.heytap.msp.push.mode;

public class EnhanceDataMessage {
}
