/*
 * Stand-in for jPOS's org.jpos.iso.channel.ASCIIChannel (jPOS may not be used here): a TCP
 * channel framing each message with its length in 4 ASCII digits, on the client side through
 * connect() and on the server side through accept().
 */
package org.jpos.iso.channel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;

public class ASCIIChannel {

    private String host;

    private int port;

    private final ISOPackager packager;

    private Socket socket;

    private DataInputStream in;

    private OutputStream out;

    public ASCIIChannel(String host, int port, ISOPackager packager) {
        this.host = host;
        this.port = port;
        this.packager = packager;
    }

    public ASCIIChannel(ISOPackager packager) {
        this.packager = packager;
    }

    public void connect() throws IOException {
        use(new Socket(host, port));
    }

    /** Waits for the next connection on the server socket and serves it. */
    public void accept(ServerSocket server) throws IOException {
        use(server.accept());
    }

    private void use(Socket s) throws IOException {
        socket = s;
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public synchronized void send(ISOMsg m) throws IOException, ISOException {
        if (!isConnected()) {
            throw new IOException("channel not connected");
        }
        byte[] data = packager.pack(m);
        if (data.length > 9999) {
            throw new ISOException("message too long: " + data.length, null);
        }
        out.write(String.format("%04d", data.length).getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    public ISOMsg receive() throws IOException, ISOException {
        if (!isConnected()) {
            throw new IOException("channel not connected");
        }
        byte[] header = new byte[4];
        in.readFully(header);
        int length;
        try {
            length = Integer.parseInt(new String(header, StandardCharsets.US_ASCII));
        } catch (NumberFormatException e) {
            throw new ISOException("bad length header", e);
        }
        // In this stub a zero length reads an empty frame. jPOS's ASCIIChannel treats it as a
        // keep-alive, writes it back and reads the next header.
        byte[] data = new byte[length];
        in.readFully(data);
        return packager.unpack(data);
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
