package kd.bos.cbs.plugin.dts.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Reads the broker settings of the RabbitMQ management API from the setting mq.server, which holds
 * properties text: host (the first of a comma list, any :port left out), user, password and
 * webport (the management web port, 15672 when absent).
 */
public class ConfigPicker {
    private final Properties prop = new Properties();

    public ConfigPicker() {
        String server = System.getProperty("mq.server");
        if (server != null) {
            try (StringReader reader = new StringReader(server)) {
                prop.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public String getHost() {
        String host = prop.getProperty("host", "").split(",")[0].trim();
        int colon = host.lastIndexOf(':');
        return colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
    }

    public String getUser() {
        return prop.getProperty("user");
    }

    public String getPassword() {
        return prop.getProperty("password");
    }

    public String getWebPort() {
        return prop.getProperty("webport", "15672").trim();
    }
}
