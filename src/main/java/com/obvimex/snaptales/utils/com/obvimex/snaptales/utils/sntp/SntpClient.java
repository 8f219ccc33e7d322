/*
 * Sends one 48-byte client packet stamped with the local send time, waits for the reply in the
 * same buffer, and combines the four times of the exchange into an offset. Timestamps are
 * converted between Java milliseconds since 1970 and NTP's form: 32-bit seconds since 1900 plus a
 * 32-bit binary fraction, big-endian.
 */
package com.obvimex.snaptales.utils.com.obvimex.snaptales.utils.sntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Asks an NTP server for the time (SNTP, RFC 4330) and gives the device clock's offset from it.
 */
public class SntpClient {
    private static final int PACKET_SIZE = 48;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_VERSION = 3;
    /**
     * Seconds from the NTP era's start to the Unix epoch; each conversion adds or subtracts them.
     */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    /**
     * Milliseconds to add to the device clock to get the server's time.
     */
    public long requestClockOffset(String host, int port, int timeoutMs) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            byte[] buffer = new byte[PACKET_SIZE];
            // Version goes in bits 3 to 5 and mode in bits 0 to 2: 3 << 3 | 3 is 0x1B.
            buffer[0] = (byte) (NTP_VERSION << 3 | NTP_MODE_CLIENT);
            long requestTime = System.currentTimeMillis();
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            // Copied before sending because the reply overwrites the buffer. A server's reply
            // echoes these 8 bytes as its originate time.
            byte[] requestStamp = Arrays.copyOfRange(buffer, TRANSMIT_TIME_OFFSET, TRANSMIT_TIME_OFFSET + 8);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // Blocks for up to timeoutMs, then throws SocketTimeoutException, which is an
            // IOException.
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            // Rejects replies whose mode isn't server, and those with stratum 0 in byte 1, which
            // carry no usable time.
            if ((buffer[0] & 0x7) != NTP_MODE_SERVER || (buffer[1] & 0xff) == 0) {
                throw new IOException("Not an answer from an NTP server");
            }
            if (!Arrays.equals(requestStamp, Arrays.copyOfRange(buffer, ORIGINATE_TIME_OFFSET, ORIGINATE_TIME_OFFSET + 8))) {
                throw new IOException("The NTP answer is not for this request");
            }
            long receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);
            // Averages the two one-way differences so that equal delays each way cancel. Sent at
            // 1000, received by the server at 1600, answered at 1610 and back at 1020 gives (600 +
            // 590) / 2 = 595 ms.
            return ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // The fraction is in units of 2^-32 s, so 0x80000000 adds 500 ms.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian. The mask stops sign extension, so bytes FF FF FF FF give 4294967295, not
            // -1.
            value = value << 8 | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + SECONDS_1900_TO_1970;
        // Turns milliseconds into a 32-bit fraction: 500 ms gives 2147483648. The product is at
        // most 999 × 2^32, well within a long.
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            // Fills from the last byte back, shifting 8 bits each round, so the high byte ends up
            // first; the cast keeps only the low 8 bits.
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
