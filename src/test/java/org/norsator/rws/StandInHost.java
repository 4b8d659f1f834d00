// Test helper: the REST stand-in on a free port, and runners made from the example engine
// properties with every URL on that server and a fresh in-memory database.
package org.norsator.rws;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;

import org.norsator.standin.JdbcSqlTemplate;
import org.norsator.standin.RestServer;
import org.norsator.standin.Runner;

class StandInHost implements AutoCloseable {

    static final Path BASE = Path.of(System.getProperty("basedir"));

    final RestServer server;

    final String dbUrl = "jdbc:h2:mem:" + UUID.randomUUID() + ";DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

    StandInHost() throws IOException {
        server = new RestServer(0);
    }

    /** The runner of example/&lt;engine&gt;.properties; overrides come as name, value pairs. */
    Runner runner(String engine, String... overrides) throws IOException, ReflectiveOperationException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(BASE.resolve("example/" + engine + ".properties"))) {
            properties.load(reader);
        }
        properties.replaceAll((name, value) -> value.toString().replace("localhost:8089", "localhost:" + server.getPort()));
        properties.setProperty("db.url", dbUrl);
        properties.setProperty("db.script", BASE.resolve("example/pos.sql").toString());
        for (int i = 0; i < overrides.length; i += 2) {
            properties.setProperty(overrides[i], overrides[i + 1]);
        }
        return new Runner(properties);
    }

    int count(String sql) {
        return new JdbcSqlTemplate(dbUrl).queryForInt(sql);
    }

    List<RestServer.Request> posts(String path) {
        return server.requests.stream().filter(request -> request.path().equals(path)).collect(Collectors.toList());
    }

    List<JsonElement> bodies(String path) {
        return posts(path).stream().map(RestServer.Request::body).collect(Collectors.toList());
    }

    static File example(String batch) {
        return BASE.resolve("example/" + batch).toFile();
    }

    /** Writes a batch on the channel: each table name is followed by its CSV text. */
    static File batch(Path directory, String channel, String... tablesAndCsv) throws IOException {
        Files.writeString(directory.resolve("batch.properties"), "batch.id=77\nchannel.id=" + channel + "\nsource.node.id=101-1\n");
        for (int i = 0; i < tablesAndCsv.length; i += 2) {
            Files.writeString(directory.resolve(tablesAndCsv[i] + ".csv"), tablesAndCsv[i + 1]);
        }
        return directory.toFile();
    }

    @Override
    public void close() {
        server.stop();
    }
}
