package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import shaded.com.bash.riak.protobuf.RiakKvPB.RpbContent;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbGetClientIdResp;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbGetReq;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbGetResp;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbLink;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbPutReq;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbPutResp;
import shaded.com.bash.riak.protobuf.RiakKvPB.RpbSetClientIdReq;
import shaded.com.bash.riak.protobuf.RiakPB.RpbBucketProps;
import shaded.com.bash.riak.protobuf.RiakPB.RpbErrorResp;
import shaded.com.bash.riak.protobuf.RiakPB.RpbGetBucketReq;
import shaded.com.bash.riak.protobuf.RiakPB.RpbGetBucketResp;
import shaded.com.bash.riak.protobuf.RiakPB.RpbGetServerInfoResp;
import shaded.com.bash.riak.protobuf.RiakPB.RpbPair;
import shaded.com.bash.riak.protobuf.RiakPB.RpbSetBucketReq;
import shaded.com.google.protobuf.ByteString;
import shaded.com.google.protobuf.Descriptors.FieldDescriptor;

/**
 * STAND-IN for the Riak server, which can't be had here; not the real database. One in-memory
 * store served over HTTP (under /riak) and protocol buffers, answering what riak-client 1.4.4
 * sends for this project: ping, client ids and server info, bucket properties, fetch and store of
 * a key, and link walks over HTTP. Values keep their content type, links, secondary indexes and
 * user metadata. Each key has a counter that serves as its vector clock: a store carrying the
 * current clock replaces the value; on an allow_mult bucket a store with no clock or an older one
 * adds a sibling, and a fetch returns all siblings; other buckets keep the last write.
 */
public class RiakStandIn {

    /** One stored value: the content and the clock at which it was written. */
    private static class Sibling {
        final long written;
        final RpbContent content;

        Sibling(long written, RpbContent content) {
            this.written = written;
            this.content = content;
        }
    }

    /** A key's state: its clock and its live siblings. */
    private static class Stored {
        long clock;
        List<Sibling> siblings = new ArrayList<Sibling>();
    }

    /** What a fetch or store hands back: the clock and the contents, none when nothing is stored. */
    private static class Snapshot {
        final ByteString vclock;
        final List<RpbContent> contents = new ArrayList<RpbContent>();

        Snapshot(Stored stored) {
            vclock = stored == null ? null : ByteString.copyFromUtf8(Long.toString(stored.clock));
            if (stored != null) {
                for (Sibling sibling : stored.siblings) {
                    contents.add(sibling.content);
                }
            }
        }
    }

    private static final List<String> QUORUMS = Arrays.asList("one", "quorum", "all", "default");

    private static final Pattern LINK = Pattern.compile("<([^>]*)>\\s*;\\s*riaktag=\"([^\"]*)\"");

    private final Map<String, Map<String, Stored>> buckets = new HashMap<String, Map<String, Stored>>();

    private final Map<String, JSONObject> bucketProps = new HashMap<String, JSONObject>();

    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "riak-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final HttpServer httpServer;

    private final ServerSocket pbServer;

    /** Listens on 127.0.0.1: HTTP on httpPort, protocol buffers on pbPort (riak-client's defaults are 8098 and 8087). */
    public RiakStandIn(int httpPort, int pbPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        pbServer = new ServerSocket(pbPort, 50, loopback);
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleHttp(exchange);
                } catch (JSONException e) {
                    respond(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        httpServer.setExecutor(threads);
        httpServer.start();
        threads.execute(this::acceptPb);
    }

    public void stop() throws IOException {
        httpServer.stop(0);
        pbServer.close();
        threads.shutdownNow();
    }

    // ------------------------------------------------------------------ the store

    private synchronized JSONObject props(String bucket) throws JSONException {
        JSONObject props = bucketProps.get(bucket);
        if (props == null) {
            // Riak's defaults for a bucket nobody has set
            props = new JSONObject().put("name", bucket).put("n_val", 3).put("allow_mult", false).put("last_write_wins", false)
                    .put("r", "quorum").put("w", "quorum").put("dw", "quorum").put("rw", "quorum").put("pr", 0).put("pw", 0)
                    .put("small_vclock", 50).put("big_vclock", 50).put("young_vclock", 20).put("old_vclock", 86400)
                    .put("basic_quorum", false).put("notfound_ok", true).put("search", false)
                    .put("precommit", new org.json.JSONArray()).put("postcommit", new org.json.JSONArray())
                    .put("chash_keyfun", new JSONObject().put("mod", "riak_core_util").put("fun", "chash_std_keyfun"))
                    .put("linkfun", new JSONObject().put("mod", "riak_kv_wm_link_walker").put("fun", "mapreduce_linkfun"));
            bucketProps.put(bucket, props);
        }
        return props;
    }

    private synchronized void setProps(String bucket, JSONObject sent) throws JSONException {
        JSONObject props = props(bucket);
        for (Iterator<?> names = sent.keys(); names.hasNext();) {
            String name = (String) names.next();
            props.put(name, sent.get(name));
        }
    }

    private synchronized Snapshot fetch(String bucket, String key) {
        Map<String, Stored> keys = buckets.get(bucket);
        return new Snapshot(keys == null ? null : keys.get(key));
    }

    private synchronized Snapshot store(String bucket, String key, ByteString vclock, RpbContent content) throws JSONException {
        Map<String, Stored> keys = buckets.get(bucket);
        if (keys == null) {
            keys = new HashMap<String, Stored>();
            buckets.put(bucket, keys);
        }
        Stored stored = keys.get(key);
        if (stored == null) {
            stored = new Stored();
            keys.put(key, stored);
        }
        JSONObject props = props(bucket);
        if (props.optBoolean("allow_mult") && !props.optBoolean("last_write_wins")) {
            // the writer saw every sibling written up to its clock; those it did not see stay
            long seen = clockOf(vclock);
            for (Iterator<Sibling> it = stored.siblings.iterator(); it.hasNext();) {
                if (it.next().written <= seen) {
                    it.remove();
                }
            }
        } else {
            stored.siblings.clear();
        }
        stored.clock++;
        long now = System.currentTimeMillis();
        stored.siblings.add(new Sibling(stored.clock, content.toBuilder().setVtag(ByteString.copyFromUtf8(key.hashCode() + "-"
                + stored.clock)).setLastMod((int) (now / 1000)).setLastModUsecs((int) (now % 1000) * 1000).build()));
        return new Snapshot(stored);
    }

    private static long clockOf(ByteString vclock) {
        try {
            return vclock == null ? 0 : Long.parseLong(vclock.toStringUtf8().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ protocol buffers

    private void acceptPb() {
        while (!pbServer.isClosed()) {
            try {
                final Socket socket = pbServer.accept();
                threads.execute(() -> servePb(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void servePb(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int length = in.readInt();
                int code = in.read();
                byte[] message = new byte[length - 1];
                in.readFully(message);
                byte[] answer;
                int answerCode = code + 1;
                try {
                    answer = answerPb(code, message);
                } catch (Exception e) {
                    answerCode = 0;
                    answer = RpbErrorResp.newBuilder().setErrmsg(ByteString.copyFromUtf8(String.valueOf(e.getMessage())))
                            .setErrcode(0).build().toByteArray();
                }
                out.writeInt(answer.length + 1);
                out.write(answerCode);
                out.write(answer);
                out.flush();
            }
        } catch (IOException closed) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private byte[] answerPb(int code, byte[] message) throws IOException, JSONException {
        switch (code) {
        case 1: // ping
        case 5: // set client id: every connection may name itself, the store does not use it
            if (code == 5) {
                RpbSetClientIdReq.parseFrom(message);
            }
            return new byte[0];
        case 3: // get client id
            return RpbGetClientIdResp.newBuilder().setClientId(ByteString.copyFromUtf8("stand-in")).build().toByteArray();
        case 7: // server info
            return RpbGetServerInfoResp.newBuilder().setNode(ByteString.copyFromUtf8("riak@127.0.0.1"))
                    .setServerVersion(ByteString.copyFromUtf8("1.4.2")).build().toByteArray();
        case 9: { // get
            RpbGetReq request = RpbGetReq.parseFrom(message);
            Snapshot snapshot = fetch(request.getBucket().toStringUtf8(), request.getKey().toStringUtf8());
            RpbGetResp.Builder answer = RpbGetResp.newBuilder().addAllContent(snapshot.contents);
            if (!snapshot.contents.isEmpty()) {
                answer.setVclock(snapshot.vclock);
            }
            return answer.build().toByteArray();
        }
        case 11: { // put
            RpbPutReq request = RpbPutReq.parseFrom(message);
            Snapshot snapshot = store(request.getBucket().toStringUtf8(), request.getKey().toStringUtf8(),
                    request.hasVclock() ? request.getVclock() : null, request.getContent());
            RpbPutResp.Builder answer = RpbPutResp.newBuilder();
            if (request.getReturnBody() || request.getReturnHead()) {
                answer.setVclock(snapshot.vclock).addAllContent(snapshot.contents);
            }
            return answer.build().toByteArray();
        }
        case 19: { // get bucket: every property that has a field here, quorum names as Riak's numbers
            JSONObject props = props(RpbGetBucketReq.parseFrom(message).getBucket().toStringUtf8());
            RpbBucketProps.Builder answer = RpbBucketProps.newBuilder();
            for (FieldDescriptor field : RpbBucketProps.getDescriptor().getFields()) {
                Object value = props.opt(field.getName());
                if (value instanceof String && QUORUMS.contains(value)) {
                    value = (int) (4294967295L - 1 - QUORUMS.indexOf(value));
                }
                if (value instanceof Boolean || value instanceof Integer) {
                    answer.setField(field, value);
                }
            }
            return RpbGetBucketResp.newBuilder().setProps(answer).build().toByteArray();
        }
        case 21: { // set bucket: the fields that were sent, under their HTTP names
            RpbSetBucketReq request = RpbSetBucketReq.parseFrom(message);
            JSONObject sent = new JSONObject();
            for (Map.Entry<FieldDescriptor, Object> field : request.getProps().getAllFields()
                    .entrySet()) {
                if (field.getValue() instanceof Number || field.getValue() instanceof Boolean) {
                    sent.put(field.getKey().getName(), field.getValue());
                }
            }
            setProps(request.getBucket().toStringUtf8(), sent);
            return new byte[0];
        }
        default:
            throw new IOException("message code " + code + " is not answered by this stand-in");
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handleHttp(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        Map<String, String> query = new HashMap<String, String>();
        if (exchange.getRequestURI().getRawQuery() != null) {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();

        if (path[0].equals("ping")) {
            respond(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (!path[0].equals("riak") || path.length < 2) {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 2) {
            String bucket = decode(path[1]);
            if (method.equals("PUT")) {
                setProps(bucket, new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("props"));
                respond(exchange, 204, null, null);
            } else {
                String answer;
                synchronized (this) {
                    answer = new JSONObject().put("props", props(bucket)).toString();
                }
                respond(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.length == 3) {
            String bucket = decode(path[1]);
            String key = decode(path[2]);
            if (method.equals("PUT") || method.equals("POST")) {
                String vclock = exchange.getRequestHeaders().getFirst("X-Riak-Vclock");
                Snapshot stored = store(bucket, key, vclock == null ? null : ByteString.copyFromUtf8(vclock),
                        contentFromHeaders(exchange.getRequestHeaders(), body));
                if ("true".equals(query.get("returnbody"))) {
                    respondWithValue(exchange, bucket, key, stored);
                } else {
                    respond(exchange, 204, null, null);
                }
            } else {
                respondWithValue(exchange, bucket, key, fetch(bucket, key));
            }
        } else {
            walk(exchange, decode(path[1]), decode(path[2]), path);
        }
    }

    private RpbContent contentFromHeaders(Headers headers, byte[] body) {
        RpbContent.Builder content = RpbContent.newBuilder().setValue(ByteString.copyFrom(body));
        if (headers.getFirst("Content-Type") != null) {
            content.setContentType(ByteString.copyFromUtf8(headers.getFirst("Content-Type")));
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase();
            for (String value : header.getValue()) {
                if (name.equals("link")) {
                    Matcher link = LINK.matcher(value);
                    while (link.find()) {
                        String[] target = link.group(1).split("/");
                        content.addLinks(RpbLink.newBuilder().setBucket(ByteString.copyFromUtf8(decode(target[target.length - 2])))
                                .setKey(ByteString.copyFromUtf8(decode(target[target.length - 1])))
                                .setTag(ByteString.copyFromUtf8(link.group(2))));
                    }
                } else if (name.startsWith("x-riak-index-")) {
                    for (String each : value.split(",")) {
                        content.addIndexes(pair(name.substring("x-riak-index-".length()), each.trim()));
                    }
                } else if (name.startsWith("x-riak-meta-")) {
                    content.addUsermeta(pair(name.substring("x-riak-meta-".length()), value));
                }
            }
        }
        return content.build();
    }

    private static RpbPair pair(String key, String value) {
        return RpbPair.newBuilder().setKey(ByteString.copyFromUtf8(key)).setValue(ByteString.copyFromUtf8(value)).build();
    }

    /** The headers that describe one stored content, as Riak sends them. */
    private static Map<String, String> headersOf(RpbContent content) {
        Map<String, String> headers = new HashMap<String, String>();
        String contentType = content.hasContentType() ? content.getContentType().toStringUtf8() : "application/octet-stream";
        if (content.hasCharset() && !contentType.contains("charset")) {
            contentType += "; charset=" + content.getCharset().toStringUtf8();
        }
        headers.put("Content-Type", contentType);
        headers.put("Etag", content.getVtag().toStringUtf8());
        StringBuilder links = new StringBuilder();
        for (RpbLink link : content.getLinksList()) {
            links.append(links.length() > 0 ? ", " : "").append("</riak/").append(link.getBucket().toStringUtf8()).append('/')
                    .append(link.getKey().toStringUtf8()).append(">; riaktag=\"").append(link.getTag().toStringUtf8()).append('"');
        }
        if (links.length() > 0) {
            headers.put("Link", links.toString());
        }
        Map<String, Set<String>> indexes = new HashMap<String, Set<String>>();
        for (RpbPair index : content.getIndexesList()) {
            indexes.computeIfAbsent(index.getKey().toStringUtf8(), name -> new LinkedHashSet<String>()).add(index.getValue().toStringUtf8());
        }
        for (Map.Entry<String, Set<String>> index : indexes.entrySet()) {
            headers.put("X-Riak-Index-" + index.getKey(), String.join(", ", index.getValue()));
        }
        for (RpbPair meta : content.getUsermetaList()) {
            headers.put("X-Riak-Meta-" + meta.getKey().toStringUtf8(), meta.getValue().toStringUtf8());
        }
        return headers;
    }

    private void respondWithValue(HttpExchange exchange, String bucket, String key, Snapshot snapshot) throws IOException {
        if (snapshot.contents.isEmpty()) {
            respond(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("X-Riak-Vclock", snapshot.vclock.toStringUtf8());
        if (snapshot.contents.size() == 1) {
            RpbContent content = snapshot.contents.get(0);
            for (Map.Entry<String, String> header : headersOf(content).entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            respond(exchange, 200, null, content.getValue().toByteArray());
        } else {
            String boundary = boundary();
            ByteArrayOutputStream multipart = new ByteArrayOutputStream();
            for (RpbContent content : snapshot.contents) {
                writePart(multipart, boundary, headersOf(content), content.getValue().toByteArray());
            }
            writeAscii(multipart, "\r\n--" + boundary + "--\r\n");
            respond(exchange, 300, "multipart/mixed; boundary=" + boundary, multipart.toByteArray());
        }
    }

    /**
     * Follows the links step by step ("bucket,tag,keep", "_" matching any bucket or tag) and
     * answers one multipart/mixed part for each step that is kept: those marked 1, and the last.
     */
    private void walk(HttpExchange exchange, String bucket, String key, String[] path) throws IOException {
        List<String[]> current = Collections.singletonList(new String[] { bucket, key });
        String outer = boundary();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int step = 3; step < path.length; step++) {
            String[] spec = decode(path[step]).split(",", -1);
            List<String[]> next = new ArrayList<String[]>();
            for (String[] from : current) {
                for (RpbContent content : fetch(from[0], from[1]).contents) {
                    for (RpbLink link : content.getLinksList()) {
                        String[] target = { link.getBucket().toStringUtf8(), link.getKey().toStringUtf8() };
                        if (matches(spec[0], target[0]) && matches(spec[1], link.getTag().toStringUtf8())
                                && next.stream().noneMatch(seen -> seen[0].equals(target[0]) && seen[1].equals(target[1]))) {
                            next.add(target);
                        }
                    }
                }
            }
            current = next;
            boolean keep = spec.length > 2 && spec[2].equals("1") || step == path.length - 1;
            if (keep) {
                String inner = boundary();
                ByteArrayOutputStream objects = new ByteArrayOutputStream();
                for (String[] target : current) {
                    Snapshot snapshot = fetch(target[0], target[1]);
                    for (RpbContent content : snapshot.contents) {
                        Map<String, String> headers = headersOf(content);
                        headers.put("X-Riak-Vclock", snapshot.vclock.toStringUtf8());
                        headers.put("Location", "/riak/" + target[0] + "/" + target[1]);
                        writePart(objects, inner, headers, content.getValue().toByteArray());
                    }
                }
                writeAscii(objects, "\r\n--" + inner + "--\r\n");
                writePart(answer, outer, Collections.singletonMap("Content-Type", "multipart/mixed; boundary=" + inner),
                        objects.toByteArray());
            }
        }
        writeAscii(answer, "\r\n--" + outer + "--\r\n");
        respond(exchange, 200, "multipart/mixed; boundary=" + outer, answer.toByteArray());
    }

    private static boolean matches(String pattern, String value) {
        return pattern.equals("_") || pattern.isEmpty() || pattern.equals(value);
    }

    private static void writePart(ByteArrayOutputStream out, String boundary, Map<String, String> headers, byte[] body) {
        writeAscii(out, "\r\n--" + boundary + "\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            writeAscii(out, header.getKey() + ": " + header.getValue() + "\r\n");
        }
        writeAscii(out, "\r\n");
        out.write(body, 0, body.length);
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    private static String boundary() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }
}
