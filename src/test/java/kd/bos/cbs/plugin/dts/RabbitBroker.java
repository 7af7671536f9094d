package kd.bos.cbs.plugin.dts;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The machine's RabbitMQ (settings rabbitmq.host, rabbitmq.webport, rabbitmq.port; user guest): its management API and an AMQP consumer. */
class RabbitBroker {
    static final String HOST = System.getProperty("rabbitmq.host", "127.0.0.1");
    static final int WEB_PORT = Integer.getInteger("rabbitmq.webport", 15672);
    static final String USER = "guest";
    private static ByteArrayOutputStream buf;
    private static DataOutputStream b;

    static String api(String method, String path, String json) throws Exception {
        String auth = Base64.getEncoder().encodeToString((USER + ":" + USER).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + HOST + ":" + WEB_PORT + path))
                .header("Authorization", "Basic " + auth).header("content-type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Opens a connection to the vhost and consumes the queue (prefetch 1, manual ack) with the tag. */
    static Socket consume(String vhost, String queue, String tag) throws IOException {
        Socket s = new Socket(HOST, Integer.getInteger("rabbitmq.port", 5672));
        s.setSoTimeout(10000);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        DataInputStream in = new DataInputStream(s.getInputStream());
        out.write(new byte[]{'A', 'M', 'Q', 'P', 0, 0, 9, 1});
        await(in, 10, 10);
        byte[] login = ("\0" + USER + "\0" + USER).getBytes(StandardCharsets.UTF_8);
        method(10, 11).writeInt(0);
        str("PLAIN").writeInt(login.length);
        b.write(login);
        str("en_US");
        send(out, 0);
        ByteBuffer tune = ByteBuffer.wrap(await(in, 10, 30));
        method(10, 31).writeShort(tune.getShort());
        b.writeInt(tune.getInt());
        b.writeShort(0);
        send(out, 0);
        method(10, 40);
        str(vhost);
        str("").writeByte(0);
        send(out, 0);
        method(20, 10);
        str("");
        send(out, 1);
        method(60, 10).writeInt(0);
        b.writeShort(1);
        b.writeByte(0);
        send(out, 1);
        method(60, 20).writeShort(0);
        str(queue);
        str(tag).writeByte(0);
        b.writeInt(0);
        send(out, 1);
        await(in, 60, 21);
        return s;
    }

    private static DataOutputStream method(int cls, int method) throws IOException {
        buf = new ByteArrayOutputStream();
        b = new DataOutputStream(buf);
        b.writeShort(cls);
        b.writeShort(method);
        return b;
    }

    private static DataOutputStream str(String s) throws IOException {
        b.writeByte(s.length());
        b.writeBytes(s);
        return b;
    }

    private static void send(DataOutputStream out, int channel) throws IOException {
        out.writeByte(1);
        out.writeShort(channel);
        out.writeInt(buf.size());
        out.write(buf.toByteArray());
        out.writeByte(0xCE);
        out.flush();
    }

    /** Reads frames until the method cls.method arrives and gives its arguments. */
    private static byte[] await(DataInputStream in, int cls, int method) throws IOException {
        while (true) {
            int type = in.readUnsignedByte();
            in.readUnsignedShort();
            byte[] p = new byte[in.readInt()];
            in.readFully(p);
            in.readUnsignedByte();
            ByteBuffer f = ByteBuffer.wrap(p);
            if (type == 1 && f.getShort() == cls && f.getShort() == method) {
                return java.util.Arrays.copyOfRange(p, 4, p.length);
            }
        }
    }
}
