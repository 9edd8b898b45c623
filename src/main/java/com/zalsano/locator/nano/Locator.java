/*
 * Hand-written nano protobuf messages for the locator check: AndroidPatcher carries six strings
 * and RpcResult one int. In each class, writeTo and computeSerializedSize must agree field by
 * field, because the size is computed separately from the write. Both skip default values (an
 * empty string, a zero int), so a decoded default and an absent field look the same. mergeFrom
 * reads tags until end of input, returned as tag 0, and skips unknown fields so newer senders stay
 * readable.
 */
package com.zalsano.locator.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Messages of the locator validation protocol, written on protobuf-javanano:
 * AndroidPatcher { string android_id = 1; string imei = 2; string wlan_mac = 3; string bt_mac = 4;
 * string builder = 5; string locator = 6; } and RpcResult { int32 code = 1; }.
 */
public interface Locator {

    final class AndroidPatcher extends MessageNano {
        public String androidId = "";
        public String imei = "";
        public String wlanMac = "";
        public String btMac = "";
        public String builder = "";
        public String locator = "";

        /**
         * The array order fixes the field numbers: index i is written as field i + 1, so locator
         * at index 5 is field 6. Reordering this array renumbers the wire format and must match
         * the tags in mergeFrom.
         */
        private String[] values() {
            return new String[] {androidId, imei, wlanMac, btMac, builder, locator};
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            String[] values = values();
            for (int i = 0; i < values.length; i++) {
                // Empty strings are left out of the output. A null field would throw here, so
                // every field must stay non-null.
                if (!values[i].isEmpty())
                    output.writeString(i + 1, values[i]);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            String[] values = values();
            for (int i = 0; i < values.length; i++) {
                if (!values[i].isEmpty())
                    size += CodedOutputByteBufferNano.computeStringSize(i + 1, values[i]);
            }
            return size;
        }

        @Override
        public AndroidPatcher mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // A tag is (field number << 3) | wire type, and strings use wire type 2. Field 1
                // gives 1*8+2 = 10, and field 6 gives 6*8+2 = 50.
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    case 10: androidId = input.readString(); break;
                    case 18: imei = input.readString(); break;
                    case 26: wlanMac = input.readString(); break;
                    case 34: btMac = input.readString(); break;
                    case 42: builder = input.readString(); break;
                    case 50: locator = input.readString(); break;
                    default:
                        // An unknown tag is skipped with its value. When parseUnknownField returns
                        // false, reading stops and the message is returned as read so far.
                        if (!WireFormatNano.parseUnknownField(input, tag))
                            return this;
                        break;
                }
            }
        }
    }

    final class RpcResult extends MessageNano {
        public int code;

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // A zero code is not written, so a result of 0 serializes to no bytes and decodes back
            // to 0.
            if (code != 0)
                output.writeInt32(1, code);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (code != 0)
                size += CodedOutputByteBufferNano.computeInt32Size(1, code);
            return size;
        }

        @Override
        public RpcResult mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    // Tag 8 is field 1 with varint wire type 0 (1*8+0).
                    case 8: code = input.readInt32(); break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag))
                            return this;
                        break;
                }
            }
        }
    }
}
