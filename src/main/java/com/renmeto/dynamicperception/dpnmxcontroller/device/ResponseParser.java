/*
 * Rebuilds device responses from BLE notifications that may split one response across several
 * calls. Bytes are matched against HEADER while _dataLength is -1, and the next byte gives the
 * length. Bytes are then collected until that length is used up, a copy of HEADER plus the
 * collected bytes goes to onFinished, and the state resets. A 0x02, or a 0x00 the header does not
 * expect, is a device error: the last command is resent, or onInvalidResponse is called after
 * repeated errors. Static helpers decode big-endian values from a command's tail and format bytes
 * as hex.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ResponseParser {
    private static final String TAG = ResponseParser.class.getSimpleName();
    private static final byte[] EMPTY = new byte[]{};
    private static final byte[] HEADER = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, 0x00, 0x00, 0x01
    };
    private final ParseResultCallback _callback;

    private int _position;
    private byte[] _data;
    private int _dataLength; // byte count to be read; -1 means reading of the header; 0 means reading finished
    private boolean _skipLength; // true while the length byte is still part of the data read next
    private boolean _finished;
    /**
     * Set after a device-reported error; the whole next notification is then dropped.
     */
    private boolean _ignoreNextResponse;

    private static final int MAX_ERROR_COUNT = 4;
    private int _communicationErrorCount;
    private int _parseErrorCount;


    interface ParseResultCallback {

        public void onInvalidResponse(byte[] bytes);

        public void onFinished(byte[] bytes);

        public void onError();

        public void resendLastCommand();
    }

    /**
     * Constructing a parser also points CommunicationLog at the given Context, which its logging
     * needs.
     */
    ResponseParser(Context context, ParseResultCallback callback) {
        _callback = callback;
        CommunicationLog.initialize(context);
        reset();
    }

    /**
     * Clears only the framing state; the error counters and _ignoreNextResponse survive, so errors
     * are counted across responses.
     */
    final void reset() {
        _position = 0;
        _dataLength = -1;
        _data = EMPTY;
        _finished = false;
        _skipLength = false;
    }

    public static byte extractByte(byte[] command) {
        return command[command.length - 1];
    }

    public static int extractInt(byte[] command) {
        // ByteBuffer reads big-endian and getShort is signed, so trailing bytes 0xFF 0xFE give -2.
        return ByteBuffer.wrap(Arrays.copyOfRange(command, command.length - 2, command.length)).getShort();
    }

    public static int extractLong(byte[] command) {
        // Reads the last four bytes as a big-endian int; for example, 00 00 01 00 gives 256.
        return ByteBuffer.wrap(Arrays.copyOfRange(command, command.length - 4, command.length)).getInt();
    }

    void parseCharacteristic(BluetoothGattCharacteristic characteristic) {
        final byte[] raw = characteristic.getValue();
        if (raw == null || _ignoreNextResponse) {
            _ignoreNextResponse = false;
            return;
        }
        CommunicationLog.log(TAG, "raw bytes: " + ResponseParser.byteToHex(raw));

        int i = 0;
        for (; i < raw.length; i++) {
            if (HEADER.length == _position) {
                _parseErrorCount = 0;
                // read length
                _dataLength = raw[i];
                if (0 == _dataLength) {
                    _data = EMPTY;
                    _finished = true;
                    break;
                } else {
                    // The data branch below copies from i, which is the length byte itself, so
                    // this flag makes it count one extra byte.
                    _skipLength = true;
                }
            }

            if (-1 == _dataLength) {
                // reading header
                if (raw[i] == HEADER[_position]) {
                    _position++;
                } else if (raw[i] == (byte) 0x02) {
                    // parse error reported by the device
                    reset();
                    _ignoreNextResponse = true;
                    CommunicationLog.log(TAG, "Parse error");
                    // TODO create method for error handling
                    if (MAX_ERROR_COUNT <= _parseErrorCount) {
                        CommunicationLog.log(TAG, "Error number " + _parseErrorCount);
                        if (_callback != null) {
                            _callback.onInvalidResponse(raw);
                        }
                        _parseErrorCount = 0;
                    } else {
                        CommunicationLog.log(TAG, "First error");
                        _parseErrorCount++;
                        if (_callback != null) {
                            _callback.resendLastCommand();
                        }
                    }
                } else if (raw[i] == (byte) 0x00) {
                    // communication error
                    reset();
                    // The header match is tested first, so a 0x00 byte lands here only where
                    // HEADER expects a nonzero byte, at positions 5 and 8.
                    _ignoreNextResponse = true;
                    CommunicationLog.log(TAG, "Communication error");
                    // TODO create method for error handling
                    if (MAX_ERROR_COUNT <= _communicationErrorCount) {
                        CommunicationLog.log(TAG, "Error number " + _communicationErrorCount);
                        if (_callback != null) {
                            _callback.onInvalidResponse(raw);
                        }
                        _communicationErrorCount = 0;
                    } else {
                        CommunicationLog.log(TAG, "First error");
                        _communicationErrorCount++;
                        if (_callback != null) {
                            _callback.resendLastCommand();
                        }
                    }
                } else {
                    CommunicationLog.log(TAG, "Other error");
                    // reading header error, reset position
                    reset();
                    if (_callback != null) {
                        _callback.onError();
                    }
                }
                // After any header branch the loop goes on with the next byte, so the rest of this
                // notification is scanned from the current position.
                continue;
            }

            // reading data, i.e. 1 or more bytes may be read
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(_data);
                for (int j = i; j < raw.length; j++) {
                    outputStream.write(raw[j]);
                }
                _data = outputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Example: a length of 3 read at i = 9 of a 13-byte notification copies 4 bytes, so
            // _dataLength becomes 3 - 4 + 1 = 0 and the response is finished.
            _dataLength -= raw.length - i;
            if (_skipLength) {
                _dataLength++;
                _skipLength = false;
            }

            // If bytes are still owed, _position goes back to 0 while _dataLength stays positive,
            // so the next notification skips both the length and header checks and is appended
            // whole as data.
            if (0 == _dataLength) {
                _finished = true;
                break;
            } else {
                // read header again
                _position = 0;
            }

            break; // no need to iterate anymore
        }

        if (_finished) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The delivered bytes are HEADER, then the length byte, then the payload; for a
                // zero length only HEADER is delivered, since that length byte is not kept.
                outputStream.write(HEADER);
                outputStream.write(_data);
                _data = outputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (_callback != null) {
                // hand a copy of the data to the callback
                byte[] data = new byte[_data.length];
                System.arraycopy(_data, 0, data, 0, _data.length);
                _callback.onFinished(data);
            }
            reset();
        }
    }

    /**
     * Returns null for null or empty input; otherwise each byte becomes two uppercase hex digits
     * plus a space, e.g. {0x0A, (byte) 0xFF} gives "0A FF ".
     */
    public static String byteToHex(byte[] data) {
        String hex = null;
        if (data != null && data.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            hex = stringBuilder.toString();
        }
        return hex;
    }

    public static boolean verifyHeader(byte[] rawData) {
        // True for null, or for an array equal to HEADER in both length and content.
        return rawData == null || Arrays.equals(HEADER, rawData);
    }

}
