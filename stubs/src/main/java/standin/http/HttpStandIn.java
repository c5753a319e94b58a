package standin.http;

/*
 * Stand-in for the HTTP servers the SDK calls by host name (the hosts file of the tests points
 * those names at this machine): the account API (profiles, settings, online status, child account
 * routing, subscriptions, coupons), the file servers (private files, tribe files, chunked uploads,
 * downloads), the cloud sync API, the hot-patch query, the push log upload and the login gateway's
 * server list the diagnosis asks for. One JDK HTTP server on each port the code's URLs name (80,
 * 8080, 7001) answers every host alike, by path, from data kept in memory; each answer is computed
 * from the request and what was stored before. Tokens are those the IM stand-in (standin.inet)
 * handed out over the socket.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class HttpStandIn {

    /** The ports the code's URLs name for host names: 80, and 8080 / 7001 of the test setups. */
    private static final int[] PORTS = {80, 8080, 7001};
    static final Object LOCK = new Object();
    private static final List<HttpServer> SERVERS = new ArrayList<HttpServer>();
    /** Faults to inject: the next requests on a path, after skipping some, get an HTTP status. */
    private static final List<Fault> FAULTS = new ArrayList<Fault>();

    private static final class Fault {
        String path;
        int skip;
        /** an HTTP status, or 0 to cut the computed answer short */
        int status;
    }

    private HttpStandIn() {
    }

    /** Starts the servers once; later calls do nothing. */
    public static synchronized void start() {
        if (!SERVERS.isEmpty()) {
            return;
        }
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        for (int port : PORTS) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                server.createContext("/", handler);
                server.setExecutor(pool);
                server.start();
                SERVERS.add(server);
            } catch (BindException e) {
                if (port == 80) {
                    throw new IllegalStateException("port 80 is taken", e);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Drops every profile, file, upload, subscription type, coupon, patch and log, and all faults. */
    public static void reset() {
        synchronized (LOCK) {
            Data.clear();
            FAULTS.clear();
        }
    }

    // ---- test hooks ----

    /** The request on this path after the next `skip` ones is answered with this HTTP status. */
    public static void failNext(String path, int skip, int status) {
        synchronized (LOCK) {
            Fault f = new Fault();
            f.path = path;
            f.skip = skip;
            f.status = status;
            FAULTS.add(f);
        }
    }

    /** The next answer on this path is cut off after half its bytes. */
    public static void truncateNext(String path) {
        failNext(path, 0, 0);
    }

    /** The profile name and avatar address a user (one the IM stand-in knows) set on another device. */
    public static void setProfile(String id, String name, String avatar) {
        synchronized (LOCK) {
            Data.Profile p = AccountApi.profile(id);
            if (p == null) {
                throw new IllegalArgumentException("not a user of the IM stand-in: " + id);
            }
            p.name = name;
            p.avatar = avatar;
        }
    }

    /** A notification type users may subscribe to. */
    public static void addSubscriptionType(int id, int pid, String title, String desc, int sort,
            boolean canUninstall, boolean subscribedByDefault) {
        synchronized (LOCK) {
            Data.SubType t = new Data.SubType();
            t.id = id;
            t.pid = pid;
            t.title = title;
            t.desc = desc;
            t.sort = sort;
            t.canUninstall = canUninstall;
            t.subscribedByDefault = subscribedByDefault;
            Data.SUB_TYPES.put(id, t);
        }
    }

    /** A coupon activity of a seller: amounts in fen, times in ms, limit per buyer. */
    public static void offerBonus(String seller, long activityId, long discount, long condition, long start,
            long end, int limit) {
        synchronized (LOCK) {
            Data.Activity a = new Data.Activity();
            a.id = activityId;
            a.sellerKey = AccountApi.key(seller);
            a.discount = discount;
            a.condition = condition;
            a.start = start;
            a.end = end;
            a.limit = limit;
            Data.ACTIVITIES.put(activityId, a);
        }
    }

    /**
     * Publishes a patch for a version of the SDK; the hot-patch query offers it to older patch
     * levels. Gives the path it is downloaded from.
     */
    public static String publishPatch(String version, int patchVersion, byte[] content) {
        synchronized (LOCK) {
            Data.StoredFile f = FileApi.storePublic("patch-" + patchVersion + ".apk", "application/octet-stream", content);
            Data.Patch p = new Data.Patch();
            p.version = version;
            p.patchVersion = patchVersion;
            p.fileId = f.id;
            p.md5 = Auth.md5(content);
            Data.PATCHES.put(version, p);
            return FileApi.publicPath(f);
        }
    }

    /** Takes back the patch of a version: clients that loaded it are told to drop it. */
    public static void withdrawPatch(String version) {
        synchronized (LOCK) {
            Data.Patch p = Data.PATCHES.get(version);
            if (p == null) {
                throw new IllegalArgumentException("no patch for " + version);
            }
            p.withdrawn = true;
        }
    }

    /** Keeps a public file (e.g. a notification icon) and gives its address on that host. */
    public static String putFile(String host, String name, String mime, byte[] content) {
        synchronized (LOCK) {
            return "http://" + host + FileApi.publicPath(FileApi.storePublic(name, mime, content));
        }
    }

    /** The log files uploaded so far: name to content. */
    public static Map<String, byte[]> uploadedLogs() {
        synchronized (LOCK) {
            return new LinkedHashMap<String, byte[]>(Data.LOGS);
        }
    }

    // ---- dispatch ----

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            Call c = new Call(exchange);
            synchronized (LOCK) {
                int status = fault(c);
                if (status > 0) {
                    c.status(status);
                    return;
                }
                route(c);
                if (!c.answered()) {
                    c.status(404);
                }
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * The login gateway's server list, as the diagnosis asks for it: "ip:port" entries joined by
     * ",", here the addresses this machine's stand-in servers listen on.
     */
    private static void allot(Call c) throws IOException {
        StringBuilder list = new StringBuilder();
        for (HttpServer server : SERVERS) {
            InetSocketAddress a = server.getAddress();
            list.append(list.length() > 0 ? "," : "").append(a.getAddress().getHostAddress()).append(':')
                    .append(a.getPort());
        }
        c.text(list.toString());
    }

    /** The HTTP status of a fault that hits this request now, -1 for none; a cut marks the call. */
    private static int fault(Call c) {
        for (Iterator<Fault> it = FAULTS.iterator(); it.hasNext();) {
            Fault f = it.next();
            if (f.path.equals(c.path)) {
                if (f.skip > 0) {
                    f.skip--;
                    return -1;
                }
                it.remove();
                if (f.status == 0) {
                    c.cut = true;
                    return -1;
                }
                return f.status;
            }
        }
        return -1;
    }

    private static void route(Call c) throws IOException {
        String p = c.path;
        if (p.startsWith("/imcloud/")) {
            CloudApi.serve(c);
        } else if (p.equals("/getprefix")) {
            AccountApi.prefix(c);
        } else if (p.equals("/imlogingw/tcp60login")) {
            allot(c);
        } else if (p.startsWith("/api/") || p.endsWith(".aw") || p.endsWith("typelist.json")
                || p.endsWith("subscribe.json")) {
            AccountApi.serve(c);
        } else {
            FileApi.serve(c);
        }
    }
}
