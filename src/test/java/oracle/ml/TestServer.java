package oracle.ml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

/**
 * Starts the real server once per test run, with the shipped settings on a free port.
 */
final class TestServer {

    /**
     * 0 until the server has started, then the port it bound.
     */
    private static int port;

    private TestServer() {
    }

    /**
     * Synchronized so that tests running in parallel start only one server. The file path is
     * relative to the working directory.
     */
    static synchronized int port() throws IOException {
        if (port == 0) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream("conf/server.properties")) {
                props.load(in);
            }
            // Port 0 lets the server pick a free port, and start() returns the one it bound.
            props.setProperty("port", "0");
            props.setProperty("preview", "true");
            port = new MongoServer(new MongoConfiguration(props)).start();
        }
        return port;
    }

    /**
     * A client with the given user part of the connection string ("" for none) and options.
     */
    static MongoClient client(String user, String options) throws IOException {
        // retryWrites=false, because the server refuses a txnNumber outside a transaction. options
        // must start with "&".
        return MongoClients.create("mongodb://" + user + "localhost:" + port() + "/?retryWrites=false" + options);
    }

    /**
     * A client logged in on $external with the stand-in account scott.
     */
    static MongoClient scott() throws IOException {
        return client("scott:tiger@", "&authMechanism=PLAIN&authSource=$external");
    }
}
