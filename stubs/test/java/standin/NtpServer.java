/*
 * Stand-in for an NTP server (tests and the start only): answers each SNTP request on a local UDP
 * port with its own clock, shifted by the offset it was started with.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class NtpServer {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket mSocket;
    private final long mOffsetMs;

    public NtpServer(long offsetMs) throws IOException {
        mOffsetMs = offsetMs;
        mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "ntp-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public String address() {
        return "127.0.0.1:" + mSocket.getLocalPort();
    }

    public void stop() {
        mSocket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(request);
                long now = System.currentTimeMillis() + mOffsetMs;
                byte[] answer = new byte[48];
                // Always version 4, whereas a real server copies the request's version; the
                // reference ID, reference timestamp, root delay and dispersion stay zero.
                answer[0] = (byte) (4 << 3 | 4);
                answer[1] = 1;
                System.arraycopy(buffer, 40, answer, 24, 8);
                writeTimestamp(answer, 32, now);
                // Receive and transmit timestamps are the same instant.
                writeTimestamp(answer, 40, now);
                mSocket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + SECONDS_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
