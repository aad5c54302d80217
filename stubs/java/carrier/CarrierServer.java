/*
 * Stand-in for the carrier's server (https://driver-portal.example, driver-api.example and
 * freight.example, one API under /api/drivers/), which can't be had here. It keeps its state in
 * memory, loaded at start from stubs/carrier-seed.json, and answers from that state on port 443
 * over TLS with the certificate in the key store that javax.net.ssl.keyStore names. The SMS
 * gateway is this console: get_code prints the new code there.
 */
package carrier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierServer {

    public final JSONArray drivers, trips;
    /** Comments by order id. */
    public final JSONObject comments;
    /** Signed-in drivers by access token. */
    public final Map<String, JSONObject> sessions = new HashMap<>();
    final Random random = new Random();
    int nextCommentId = 1000;
    ServerSocket socket;

    public CarrierServer() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/carrier-seed.json")), StandardCharsets.UTF_8));
        drivers = seed.getJSONArray("drivers");
        trips = seed.getJSONArray("trips");
        comments = seed.getJSONObject("comments");
    }

    public static void main(String[] args) throws Exception {
        new CarrierServer().start();
        System.out.println("Carrier server stand-in listens on port 443");
        Thread.currentThread().join();
    }

    public CarrierServer start() throws IOException {
        socket = SSLServerSocketFactory.getDefault().createServerSocket(443);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        serve(client);
                    } catch (Exception e) {
                        if (!socket.isClosed()) e.printStackTrace();
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The first element of list whose key holds value, or null. */
    public static JSONObject find(JSONArray list, String key, Object value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && String.valueOf(item.opt(key)).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    void serve(Socket client) throws IOException, JSONException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String[] requestLine = in.readLine().split(" ");
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
        }
        char[] body = new char[headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0];
        for (int read = 0; read < body.length; ) read += in.read(body, read, body.length - read);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body).split("&")) {
            if (pair.contains("=")) form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                    URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        Map<String, String> replyHeaders = new TreeMap<>();
        int status = answer(requestLine[0], requestLine[1].split("\\?")[0], headers, form, replyHeaders);
        String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Unprocessable Entity";
        byte[] reply = replyHeaders.remove("body").getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
        replyHeaders.put("Status", status + " " + reason);
        replyHeaders.put("Content-Type", "application/json; charset=utf-8");
        replyHeaders.put("Content-Length", String.valueOf(reply.length));
        replyHeaders.put("Connection", "close");
        for (Map.Entry<String, String> header : replyHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        OutputStream out = client.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(reply);
        out.flush();
    }

    /** Handles one request: returns the status and puts the reply's headers, and its "body", into reply. */
    int answer(String method, String path, Map<String, String> headers, Map<String, String> form, Map<String, String> reply) throws JSONException {
        String call = path.replaceFirst("^/api/drivers/", "");
        String[] parts = call.split("/");
        String route = method + " " + call.replaceAll("/\\d+", "/{id}");
        JSONObject driver = find(drivers, "phone", form.get("phone"));
        reply.put("body", "{}");

        if (route.equals("POST auth/get_code")) {
            if (driver == null) return error(reply, 422, "Phone not found");
            String code = String.format("%04d", random.nextInt(10000));
            driver.put("password", code);
            System.out.println("SMS to " + driver.getString("phone") + ": code " + code);
            return 200;
        }
        if (route.equals("POST auth/sign_in")) {
            if (driver == null || !driver.getString("password").equals(form.get("password"))) {
                return error(reply, 401, "Invalid login credentials");
            }
            String token = UUID.randomUUID().toString();
            String client = UUID.randomUUID().toString();
            sessions.put(token, new JSONObject().put("driver", driver).put("client", client));
            reply.put("access-token", token);
            reply.put("client", client);
            reply.put("token-type", "Bearer");
            reply.put("expiry", String.valueOf(System.currentTimeMillis() / 1000 + 14 * 24 * 3600));
            reply.put("uid", driver.getString("phone"));
            reply.put("body", new JSONObject().put("data", new JSONObject().put("id", driver.get("id"))
                    .put("name", driver.get("name")).put("phone", driver.get("phone"))).toString());
            return 200;
        }

        JSONObject session = headers.containsKey("Access-Token") ? sessions.get(headers.get("Access-Token")) : null;
        if (session == null || !session.getString("client").equals(headers.get("Client"))
                || !session.getJSONObject("driver").getString("phone").equals(headers.get("Uid"))) {
            return error(reply, 401, "Authorized users only");
        }
        driver = session.getJSONObject("driver");
        JSONArray own = new JSONArray();
        for (int i = 0; i < trips.length(); i++) {
            if (trips.getJSONObject(i).get("driver_id").equals(driver.get("id"))) own.put(trips.getJSONObject(i));
        }
        JSONObject trip = parts.length > 1 ? find(own, "id", parts[1]) : null;

        if (route.equals("POST push/subscribe")) {
            driver.put("device_id", form.get("device_id"));
        } else if (route.equals("GET trips")) {
            reply.put("body", new JSONObject().put("items", own).toString());
        } else if (route.startsWith("POST trips/{id}/") && trip != null) {
            if (parts[2].equals("go")) trip.put("status", "in_transit");
            else if (parts[2].equals("stop")) trip.put("status", "arrived");
            else if (parts[2].equals("location")) trip.put("location", form.get("location"));
            else return error(reply, 404, "Not found");
            reply.put("body", trip.toString());
        } else if (parts[0].equals("orders") && parts.length > 2) {
            // The order must be on one of this driver's trips
            JSONArray orders = null;
            for (int i = 0; i < own.length() && orders == null; i++) {
                if (find(own.getJSONObject(i).getJSONArray("orders"), "id", parts[1]) != null) orders = own.getJSONObject(i).getJSONArray("orders");
            }
            if (orders == null) return error(reply, 404, "Not found");
            if (!comments.has(parts[1])) comments.put(parts[1], new JSONArray());
            JSONArray thread = comments.getJSONArray(parts[1]);

            if (route.equals("GET orders/{id}/comments")) {
                reply.put("body", new JSONObject().put("items", thread).toString());
            } else if (route.equals("POST orders/{id}/comments")) {
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                JSONObject comment = new JSONObject().put("id", nextCommentId++).put("commenter_type", "Driver")
                        .put("message", form.get("message")).put("created_at", utc.format(new Date()))
                        .put("commenter", new JSONObject().put("id", driver.get("id")).put("name", driver.get("name")));
                thread.put(comment);
                reply.put("body", comment.toString());
            } else if (route.equals("DELETE orders/{id}/comments/{id}")) {
                JSONObject comment = find(thread, "id", parts[3]);
                if (comment == null || !comment.getString("commenter_type").equals("Driver")
                        || !comment.getJSONObject("commenter").get("id").equals(driver.get("id"))) {
                    return error(reply, 404, "Not found");
                }
                thread.remove(indexOf(thread, comment));
            } else if (route.equals("POST orders/{id}/cancel")) {
                orders.remove(indexOf(orders, find(orders, "id", parts[1])));
            } else {
                return error(reply, 404, "Not found");
            }
        } else {
            return error(reply, 404, "Not found");
        }
        return 200;
    }

    static int indexOf(JSONArray list, JSONObject item) {
        for (int i = 0; i < list.length(); i++) if (list.opt(i) == item) return i;
        return -1;
    }

    static int error(Map<String, String> reply, int status, String message) throws JSONException {
        reply.put("body", new JSONObject().put("errors", new JSONArray().put(message)).toString());
        return status;
    }
}
