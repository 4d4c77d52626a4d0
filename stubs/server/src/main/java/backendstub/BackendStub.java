// Stand-in for the app's GraphQL backend, which can't be had here. It serves the app's own schema
// at POST /graphql on localhost and keeps the time records in memory while it runs.
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackendStub {
    /** Each record holds personId, start, end and timerecordtype, in the order they were made. */
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public static void main(String[] args) throws IOException {
        String schema = Files.readString(Path.of(args.length > 0 ? args[0] : "src/main/graphql/schema.graphqls"));
        int port = Integer.getInteger("port", 8080);
        BackendStub stub = new BackendStub();
        GraphQL graphQL = stub.graphQL(schema);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", exchange -> stub.handle(graphQL, exchange));
        server.start();
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/graphql");
    }

    private GraphQL graphQL(String schema) {
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", type -> type.dataFetcher("getTimerecordsByPersonIdSince",
                        env -> recordsSince(env.getArgument("id"), env.getArgument("since"))))
                .type("Mutation", type -> type
                        .dataFetcher("startWork", env -> startWork(env.getArgument("personId"), env.getArgument("startTime")))
                        .dataFetcher("endWork", env -> endWork(env.getArgument("personId"), env.getArgument("endTime"))))
                .build();
        return GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(schema), wiring)).build();
    }

    @SuppressWarnings("unchecked")
    private void handle(GraphQL graphQL, HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, Object> request = gson.fromJson(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        Map<String, Object> variables = (Map<String, Object>) request.get("variables");
        ExecutionInput input = ExecutionInput.newExecutionInput()
                .query((String) request.get("query"))
                .operationName((String) request.get("operationName"))
                .variables(variables == null ? Map.of() : variables)
                .build();
        byte[] body = gson.toJson(graphQL.execute(input).toSpecification()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The person's records that start at or after since, or all of them without since. */
    private synchronized List<Map<String, Object>> recordsSince(String personId, String since) {
        Instant from = since == null ? Instant.MIN : Instant.parse(since);
        return records.stream()
                .filter(record -> record.get("personId").equals(personId))
                .filter(record -> !Instant.parse((String) record.get("start")).isBefore(from))
                .toList();
    }

    /** Opens a record for the person at startTime. */
    private synchronized Map<String, Object> startWork(String personId, String startTime) {
        Instant.parse(startTime); // text that is no ISO-8601 instant is refused as a GraphQL error
        Map<String, Object> record = new HashMap<>();
        record.put("personId", personId);
        record.put("start", startTime);
        record.put("end", null);
        record.put("timerecordtype", Map.of("description", "Arbeitszeit"));
        records.add(record);
        return record;
    }

    /** Closes the person's open record at endTime; null when none is open. */
    private synchronized Map<String, Object> endWork(String personId, String endTime) {
        Instant.parse(endTime); // likewise
        for (int i = records.size() - 1; i >= 0; i--) {
            Map<String, Object> record = records.get(i);
            if (record.get("personId").equals(personId) && record.get("end") == null) {
                record.put("end", endTime);
                return record;
            }
        }
        return null;
    }
}
