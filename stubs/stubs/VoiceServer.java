/*
 * Stand-in for the voice server, which can't be had here. StandInServer serves it on 127.0.0.1
 * (https 443, http 80) under PATH, the default of the dvs_main_server_uri setting; a test points
 * dvs_main_server_ipaddress_test_key at 127.0.0.1. It keeps, in memory, the messages sent to each
 * number and their states, and answers each request from what it received.
 *
 * The protocol (the app's side is DmbServerRequest.requestVoice and the AddressLookup classes):
 * - Request: <uri>/<operation>?z=<terminal key>&x=<terminal id>&<parameters>, values URL-encoded
 *   (UTF-8). z is the key the IMSI registration handed out, x the terminal's encrypted number.
 *   GET, except send and resend: POST with the voice data as the body (application/octet-stream).
 * - Reply: HTTP 200 and the text "<response>\nERROR_CODE=<n>\n<List>...</List>\n</response>";
 *   only with n = 0 does the List hold anything. An unknown operation is an HTTP 404.
 * - Terminals: a number's terminal key is StandInServer.keyFor(its registration hash), the hash
 *   being Base64 HMAC-SHA256 of the number with the app's HMAC key. A message is for the terminal
 *   whose key is its number's; its sender is named by a number this server has received whose
 *   key is the sender's (else "").
 * Operations (app request type in brackets), and the List of a reply with n = 0:
 * - check [3] msn: <Msn/><SessionId/><DomainId/> (the session lets this terminal send to msn; the
 *   domain is the number's mailbox).
 * - send [4] msn, date (yyyy/MM/ddTHH:mm), senddate (yyyyMMddHHmmss), session, domain, voice
 *   data: the message is kept; <Id/><ServerDate/> (the server's yyyyMMddHHmmss).
 * - resend [6] msn, date, senddate, voice data: as send, without session and domain.
 * - list [1]: the messages for this terminal, each <Message><Id/><Msn/> (sender) <Date/><ServerDate/></Message>.
 * - download [2] id, msn, date, info (the message's ServerDate): <Id/><Data/> (Base64); the
 *   message becomes played.
 * - delivery [5]: the messages this terminal sent, each <Message><Id/><Msn/> (receiver) <Date/>
 *   <SendDate/><ServerDate/><State/></Message>; State 0 unplayed, 1 played, 2 deleted.
 * Error codes: 305 while StandInServer.maintenance is set; 301 without z or x; 101 a parameter
 * or the voice data missing; 307 msn not 11 digits; 302 session or domain not given out by check
 * for this terminal and msn; 401 no such message for this terminal; 402 info not its ServerDate.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class VoiceServer {
    public static final String PATH = "/dvs";

    /** A message as the server keeps it; state 0 unplayed, 1 played, 2 deleted. */
    public static final class Message {
        public final String id, msn, sender, date, sendDate, serverDate;
        public final byte[] data;
        public volatile int state;

        Message(String id, String msn, String sender, String date, String sendDate, String serverDate, byte[] data) {
            this.id = id;
            this.msn = msn;
            this.sender = sender;
            this.date = date;
            this.sendDate = sendDate;
            this.serverDate = serverDate;
            this.data = data;
        }
    }

    /** Every message received, in order; msn is the receiver, sender the sender's terminal key. */
    public final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> numbers = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final StandInServer owner;

    VoiceServer(StandInServer owner) {
        this.owner = owner;
    }

    /** The terminal key of a number: the key registration hands out for its hash. */
    public static String terminalKey(String number) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("HMAC_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return StandInServer.keyFor(Base64.getEncoder().encodeToString(mac.doFinal(number.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        owner.requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            Thread.sleep(owner.replyDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String operation = exchange.getRequestURI().getPath().substring(PATH.length());
        if (!operation.matches("/(check|send|resend|list|download|delivery)")) {
            StandInServer.reply(exchange, 404, "No page " + exchange.getRequestURI().getPath());
            return;
        }
        String terminal = query.getOrDefault("z", "");
        StringBuilder list = new StringBuilder();
        int code = owner.maintenance ? 305 : terminal.isEmpty() || query.getOrDefault("x", "").isEmpty() ? 301
                : answer(operation.substring(1), terminal, query, body, list);
        StandInServer.reply(exchange, 200, "<response>\nERROR_CODE=" + code + "\n<List>" + (code == 0 ? list : "") + "</List>\n</response>\n");
    }

    private int answer(String operation, String terminal, Map<String, String> query, byte[] body, StringBuilder list) {
        String msn = query.getOrDefault("msn", "");
        switch (operation) {
            case "check": {
                if (!msn.matches("\\d{11}")) {
                    return 307;
                }
                numbers.put(terminalKey(msn), msn);
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, terminal + " " + msn);
                tag(list, "Msn", msn).tag(list, "SessionId", session).tag(list, "DomainId", terminalKey(msn).substring(0, 8));
                return 0;
            }
            case "send":
            case "resend": {
                if (msn.isEmpty() || query.getOrDefault("date", "").isEmpty() || query.getOrDefault("senddate", "").isEmpty() || body.length == 0) {
                    return 101;
                }
                if (!msn.matches("\\d{11}")) {
                    return 307;
                }
                if (operation.equals("send") && (!(terminal + " " + msn).equals(sessions.get(query.getOrDefault("session", "")))
                        || !terminalKey(msn).substring(0, 8).equals(query.get("domain")))) {
                    return 302;
                }
                numbers.put(terminalKey(msn), msn);
                Message message = new Message(String.valueOf(nextId.getAndIncrement()), msn, terminal, query.get("date"),
                        query.get("senddate"), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), body);
                messages.add(message);
                tag(list, "Id", message.id).tag(list, "ServerDate", message.serverDate);
                return 0;
            }
            case "list":
                for (Message message : messages) {
                    if (terminalKey(message.msn).equals(terminal)) {
                        list.append("<Message>");
                        tag(list, "Id", message.id).tag(list, "Msn", numbers.getOrDefault(message.sender, ""))
                                .tag(list, "Date", message.date).tag(list, "ServerDate", message.serverDate);
                        list.append("</Message>");
                    }
                }
                return 0;
            case "download":
                for (Message message : messages) {
                    if (message.id.equals(query.get("id")) && terminalKey(message.msn).equals(terminal)) {
                        if (!message.serverDate.equals(query.get("info"))) {
                            return 402;
                        }
                        message.state = Math.max(message.state, 1);
                        tag(list, "Id", message.id).tag(list, "Data", Base64.getEncoder().encodeToString(message.data));
                        return 0;
                    }
                }
                return 401;
            default:
                for (Message message : messages) {
                    if (message.sender.equals(terminal)) {
                        list.append("<Message>");
                        tag(list, "Id", message.id).tag(list, "Msn", message.msn).tag(list, "Date", message.date)
                                .tag(list, "SendDate", message.sendDate).tag(list, "ServerDate", message.serverDate)
                                .tag(list, "State", String.valueOf(message.state));
                        list.append("</Message>");
                    }
                }
                return 0;
        }
    }

    private VoiceServer tag(StringBuilder list, String name, String text) {
        list.append('<').append(name).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</").append(name).append('>');
        return this;
    }
}
