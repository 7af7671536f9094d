package kd.bos.cbs.plugin.dts;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;

/** The machine's RabbitMQ (settings rabbitmq.host, rabbitmq.webport, rabbitmq.port; user guest): its management API and an AMQP consumer. */
class RabbitBroker {
    static final String HOST = System.getProperty("rabbitmq.host", "127.0.0.1");
    static final int WEB_PORT = Integer.getInteger("rabbitmq.webport", 15672);
    static final String USER = "guest";
    /** The socket of the last consumer's connection. */
    static java.net.Socket socket;

    /**
     * Sends the Basic header built from "guest:guest", with the JSON as the body or no body when
     * json is null, over HTTP/1.1. It returns the response body as text, whatever the status code.
     */
    static String api(String method, String path, String json) throws Exception {
        String auth = Base64.getEncoder().encodeToString((USER + ":" + USER).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + HOST + ":" + WEB_PORT + path))
                .header("Authorization", "Basic " + auth).header("content-type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Opens a connection to the vhost and consumes the queue (prefetch 1, manual ack) with the tag. */
    static Connection consume(String vhost, String queue, String tag) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(HOST);
        factory.setPort(Integer.getInteger("rabbitmq.port", 5672));
        factory.setUsername(USER);
        factory.setPassword(USER);
        factory.setVirtualHost(vhost);
        // The connection factory calls the configurator while it opens the socket inside
        // newConnection, so the socket field is already set when consume returns.
        factory.setSocketConfigurator(s -> socket = s);
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();
        // With manual ack and a consumer that never acknowledges, the broker hands over at most
        // one message and keeps it unacknowledged until the connection closes.
        channel.basicQos(1);
        channel.basicConsume(queue, false, tag, new DefaultConsumer(channel));
        return connection;
    }
}
