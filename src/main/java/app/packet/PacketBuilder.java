/*
 * Builds one byte packet by joining ByteUtils encodings in a fixed order, then passes the bytes to
 * the Packet constructor. The fields are a start flag, two id characters, a timestamp, a
 * device-info frame, a sequence number, a trailer and reserved fields.
 */
package app.packet;

import packet.ByteUtils;
import packet.Packet;

public class PacketBuilder extends Packet {

    public PacketBuilder(byte[] packet) {
        super(packet);
    }

    // 构建一个数据包
    //
    // @deviceID：  取前两个字符，u16
    // @timestamp： u64
    // @deviceInfo：一个Frame
    // @seq：       u16
    // @defaults：  一个Trailer
    public static PacketBuilder build(String deviceID, long timestamp, Frame deviceInfo, short seq, Trailer defaults) throws Exception {
        // some literals
        final byte startFlag = 0x01;

        // Field sizes, as the asserts check them: 1, 2, 8, 2, then 1 type, 1 length and N info
        // bytes, then 2, 2, then 1 length and M trailer bytes, then 4. The total is 24 + N + M; 10
        // info bytes and a 6-byte trailer give 40.
        byte[] _startFlag = ByteUtils.fromByte(startFlag);
        // These asserts run only when assertions are enabled with -ea.
        assert(_startFlag.length == 1); // u8
        // deviceID needs at least two characters, or charAt throws
        // StringIndexOutOfBoundsException; any further characters are ignored.
        byte[] _deviceID = ByteUtils.fromChars(deviceID.charAt(0), deviceID.charAt(1));
        assert(_deviceID.length == 2);  // u16
        byte[] _timestamp = ByteUtils.fromLong(timestamp);
        assert(_timestamp.length == 8); // u64
        byte[] _hc = ByteUtils.reservedShort();
        assert(_hc.length == 2);        // u16
        // prepare runs before the type, length and payload are read, so the packet uses the
        // prepared values.
        deviceInfo.prepare();
        byte[] _deviceInfoType = ByteUtils.fromByte(deviceInfo.type);
        assert(_deviceInfoType.length == 1);
        byte[] _deviceInfoPayloadLength = ByteUtils.fromByte(deviceInfo.length);
        assert(_deviceInfoPayloadLength.length == 1);
        byte[] _deviceInfoPayload = deviceInfo.payload.clone(); // (u8 * deviceInfo.length)
        // The mask compares the length as unsigned 0..255.
        assert(_deviceInfoPayload.length == (deviceInfo.length & 0xFF));
        byte[] _seq = ByteUtils.fromShort(seq);
        assert(_seq.length == 2);       // u16
        byte[] _hc2 = ByteUtils.reservedShort();
        assert(_hc2.length == 2);       // u16
        defaults.prepare();
        byte[] _defaultsLength = ByteUtils.fromByte(defaults.length);
        assert(_defaultsLength.length == 1);
        byte[] _defaultsPayload = defaults.payload.clone();
        assert(_defaultsPayload.length == (defaults.length & 0xFF));
        byte[] _hc3 = ByteUtils.reservedInt();
        assert(_hc3.length == 4);

        return new PacketBuilder(ByteUtils.concat(_startFlag, _deviceID, _timestamp, _hc,
                _deviceInfoType, _deviceInfoPayloadLength, _deviceInfoPayload,
                _seq, _hc2, _defaultsLength, _defaultsPayload, _hc3));
    }

    // 创建一个设备信息数据包
    public static PacketBuilder createDefault() {
        PacketBuilder packet;

        try {
            packet = build("\0\0", 
                    0, new DeviceInfo(""), 
                    (short)0, 
                    new Defaults());
        } catch (Exception e) {
            // Wraps the checked exception from build, so callers of createDefault need no throws
            // clause.
            throw new IllegalStateException(e);
        }

        return packet;
    }
}
