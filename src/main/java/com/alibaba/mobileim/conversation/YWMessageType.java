/*
 * Three enums whose explicit int values, not their ordinals, are what getValue returns and
 * valueOf(int) maps back. Reordering the constants therefore keeps stored values as long as the
 * numbers stay. The int overload sits beside each enum's built-in valueOf(String), which looks up
 * by constant name instead.
 */
package com.alibaba.mobileim.conversation;

/**
 * Holder of the message state enums. Each value is the int stored in the messages table
 * (columns hasRead, hasSend, hasDownLoad) and read back through valueOf.
 */
public class YWMessageType {

    public enum ReadState {
        init(0),
        read(1);

        private final int value;

        ReadState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        // Unknown stored values fall back to init.
        public static ReadState valueOf(int value) {
            // For example 7 or -1 gives init, so an unexpected stored number reads as the initial
            // state.
            switch (value) {
                case 1:
                    return read;
                default:
                    return init;
            }
        }
    }

    public enum SendState {
        init(0),
        sending(1),
        sended(2),
        received(3),
        failed(4);

        private final int value;

        SendState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        // Unknown stored values fall back to init.
        public static SendState valueOf(int value) {
            // Each of 1 to 4 maps back to its constant: failed.getValue() is 4 and valueOf(4)
            // gives failed, so every constant survives a round trip.
            switch (value) {
                case 1:
                    return sending;
                case 2:
                    return sended;
                case 3:
                    return received;
                case 4:
                    return failed;
                default:
                    return init;
            }
        }
    }

    public enum DownloadState {
        init(0),
        success(1),
        fail(2);

        private final int value;

        DownloadState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        // Unknown stored values fall back to init.
        public static DownloadState valueOf(int value) {
            switch (value) {
                case 1:
                    return success;
                case 2:
                    return fail;
                default:
                    return init;
            }
        }
    }
}
