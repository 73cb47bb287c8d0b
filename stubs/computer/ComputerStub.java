// Stand-in for the computer's side of the stream, which is not part of this project. It speaks the
// app's wire format (Proto.kt) and streams a generated 440 Hz tone: 48 kHz stereo 16-bit
// little-endian PCM, 20 ms a datagram behind an 8-byte header with a rising sequence number.
//   java stubs/computer/ComputerStub.java PORT            streams to each phone that says hello,
//       echoes its pings, and stops on bye or when the pings stop for 3 s
//   java stubs/computer/ComputerStub.java push HOST PORT  streams to HOST:PORT, as over USB
package computer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ComputerStub implements AutoCloseable {
  private static final int AUDIO = 0x57534155; // "WSAU"
  private static final int HELLO = 0x57534849; // "WSHI"
  private static final int PING = 0x57535049; // "WSPI"
  private static final int ECHO = 0x57535045; // "WSPE"
  private static final int BYE = 0x57534259; // "WSBY"
  private static final int FRAMES = 960; // 20 ms at 48 kHz

  private final DatagramSocket socket;
  private Thread streamer;
  private long lastPingAt;

  public ComputerStub(int port) throws SocketException {
    socket = new DatagramSocket(port);
  }

  public int port() {
    return socket.getLocalPort();
  }

  /** Answers phones until closed. */
  public void serve() {
    byte[] buf = new byte[64];
    DatagramPacket in = new DatagramPacket(buf, buf.length);
    try {
      socket.setSoTimeout(500);
      while (true) {
        try {
          socket.receive(in);
        } catch (SocketTimeoutException e) {
          in.setLength(0);
        }
        long now = System.currentTimeMillis();
        if (in.getLength() >= 12) {
          ByteBuffer message = ByteBuffer.wrap(buf);
          int tag = message.getInt();
          long value = message.getLong();
          if (tag == HELLO) {
            lastPingAt = now;
            startStreaming(new InetSocketAddress(in.getAddress(), (int) value));
          } else if (tag == PING) {
            lastPingAt = now;
            send(ByteBuffer.allocate(12).putInt(ECHO).putLong(value).array(), in.getSocketAddress());
          } else if (tag == BYE) {
            stopStreaming();
          }
        }
        if (now - lastPingAt > 3000) stopStreaming();
        in.setLength(buf.length);
      }
    } catch (IOException e) {
      stopStreaming(); // closed
    }
  }

  /** Streams the tone to target until the thread is interrupted or the socket closes. */
  public void push(SocketAddress target) {
    ByteBuffer datagram = ByteBuffer.allocate(8 + FRAMES * 4);
    long frame = 0;
    long next = System.nanoTime();
    for (int seq = 0; !Thread.currentThread().isInterrupted(); seq++) {
      datagram.clear();
      datagram.order(ByteOrder.BIG_ENDIAN).putInt(AUDIO).putInt(seq).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < FRAMES; i++, frame++) {
        short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / 48000.0));
        datagram.putShort(sample).putShort(sample);
      }
      next += 20_000_000L;
      try {
        send(datagram.array(), target);
        Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
      } catch (IOException | InterruptedException e) {
        return;
      }
    }
  }

  private void send(byte[] data, SocketAddress to) throws IOException {
    socket.send(new DatagramPacket(data, data.length, to));
  }

  private synchronized void startStreaming(SocketAddress phone) {
    stopStreaming();
    streamer = new Thread(() -> push(phone), "tone");
    streamer.start();
  }

  private synchronized void stopStreaming() {
    if (streamer != null) streamer.interrupt();
    streamer = null;
  }

  @Override
  public void close() {
    socket.close();
    stopStreaming();
  }

  public static void main(String[] args) throws IOException {
    if (args[0].equals("push")) {
      new ComputerStub(0).push(new InetSocketAddress(args[1], Integer.parseInt(args[2])));
    } else {
      new ComputerStub(Integer.parseInt(args[0])).serve();
    }
  }
}
