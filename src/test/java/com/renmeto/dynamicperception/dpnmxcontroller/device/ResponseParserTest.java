/*
 * Drives ResponseParser with raw RX notifications and records each callback in counters and a
 * list, so each test checks which replies are assembled, resent, reported invalid or counted as
 * errors. setUp builds a fresh parser and callback before each test.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    /**
     * Five zero bytes, 0xFF, then 0, 0, 1: the header every reply here starts with, ahead of its
     * length byte.
     */
    private static final int[] HEADER = {0, 0, 0, 0, 0, 0xFF, 0, 0, 1};

    private final List<byte[]> _finished = new ArrayList<>();
    private int _resends;
    private int _invalid;
    private int _errors;
    private ResponseParser _parser;

    @Before
    public void setUp() {
        _parser = new ResponseParser(RuntimeEnvironment.getApplication(), new ResponseParser.ParseResultCallback() {
            @Override
            public void onInvalidResponse(byte[] bytes) {
                _invalid++;
            }

            @Override
            public void onFinished(byte[] bytes) {
                _finished.add(bytes);
            }

            @Override
            public void onError() {
                _errors++;
            }

            @Override
            public void resendLastCommand() {
                _resends++;
            }
        });
    }

    /**
     * Casting to byte lets tests write 0xFF instead of (byte) 0xFF; the bytes reach the parser as
     * an RX characteristic value.
     */
    private void notification(int... values) {
        final byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
                NmxGattAttributes.CHARACTERISTIC_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.setValue(bytes);
        _parser.parseCharacteristic(rx);
    }

    @Test
    public void replySplitOverNotificationsIsJoined() {
        // The header is split 5 + 4, and the first chunk of data holds only one of four bytes, so
        // nothing may finish yet.
        notification(0, 0, 0, 0, 0);
        notification(0xFF, 0, 0, 1, 4, 0x12);
        assertTrue(_finished.isEmpty());
        notification(0x34, 0x56, 0x78);

        // 9 header bytes + length 4 + 4 data bytes = the 14-byte reply.
        assertEquals(1, _finished.size());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 1, 4, 0x12, 0x34, 0x56, 0x78}, _finished.get(0));
        // The four data bytes read big-endian give 0x12345678.
        assertEquals(0x12345678, ResponseParser.extractLong(_finished.get(0)));
    }

    @Test
    public void zeroLengthReplyIsTheHeaderAlone() {
        // The extra element stays 0, giving a zero length byte right after the header.
        final int[] reply = new int[HEADER.length + 1];
        System.arraycopy(HEADER, 0, reply, 0, HEADER.length);
        notification(reply);

        assertEquals(1, _finished.size());
        assertTrue(ResponseParser.verifyHeader(_finished.get(0)));
    }

    @Test
    public void deviceErrorCodesAreResentThenReportedInvalid() {
        // 0x02 where the header begins: the device's parse error. The next notification is dropped.
        for (int i = 0; i < 5; i++) {
            notification(0x02);
            notification(0, 0, 0, 0, 0, 0xFF, 0, 0, 1, 0);
        }
        // Five rounds give four resends, then one invalid report instead of a fifth resend.
        assertEquals(4, _resends);
        assertEquals(1, _invalid);
        assertTrue(_finished.isEmpty());

        // 0x00 where the header expects 0xFF: a communication error, resent in the same way.
        notification(0, 0, 0, 0, 0, 0);
        assertEquals(5, _resends);
        // Like the notification after a parse error, this byte is dropped, so no error is counted.
        notification(0x07);
        assertEquals(0, _errors);

        // Any other stray byte starts the header again.
        notification(0x07);
        assertEquals(1, _errors);
        // After the stray byte, a whole header plus zero length completes one reply.
        notification(0, 0, 0, 0, 0, 0xFF, 0, 0, 1, 0);
        assertEquals(1, _finished.size());
    }
}
