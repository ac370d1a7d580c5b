// Stand-in for the old OPPO (coloros) push SDK: a message type (nothing reads it).
package com.coloros.mcssdk.mode;

public class CommandMessage {
}
