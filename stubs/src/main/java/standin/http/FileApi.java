package standin.http;

/*
 * Stand-in HTTP servers: the file servers: private message files (upload, download, thumbnail),
 * the tribe file server (upload, emoticon upload, forward, fetch), chunked uploads with resume,
 * public files (avatars, icons, patches), the push log upload and the hot-patch query.
 */

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

final class FileApi {

    private static final String PRI_UPLOAD = "/mobileimweb/fileupload/uploadPriFile/cnhhupan";
    private static final String PRI_DOWNLOAD = "/mobileimweb/fileupload/downloadPriFile";
    private static final String PRI_THUMBNAIL = "/mobileimweb/fileupload/getThumbnail";
    private static final String PUBLIC = "/files/";
    private static final int NOT_FOUND = 404;
    private static final int BAD_PARAM = 406;
    private static final int HASH_MISMATCH = 409;
    private static final int OFFSET_MISMATCH = 416;

    private FileApi() {
    }

    static void serve(Call c) throws IOException {
        try {
            String p = c.path;
            if (p.startsWith(PUBLIC)) {
                Data.StoredFile f = Data.FILES.get(p.substring(PUBLIC.length()));
                if (f != null && f.isPublic) {
                    c.bytes(f.data, f.mime);
                }
            } else if (p.equals("/pushlogsrv")) {
                pushLog(c);
            } else if (p.equals("/patch")) {
                patch(c);
            } else if (p.equals(PRI_UPLOAD)) {
                privateUpload(c);
            } else if (p.equals(PRI_DOWNLOAD) || p.equals(PRI_THUMBNAIL)) {
                privateDownload(c);
            } else if (p.equals("/upload") || p.equals("/uploadDoll") || p.equals("/forward")) {
                tribeUpload(c);
            } else if (p.equals("/fetch")) {
                fetch(c);
            } else if (p.equals("/ul")) {
                chunk(c);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- stored files ----

    private static Data.StoredFile store(String name, String mime, byte[] data) {
        Data.StoredFile f = new Data.StoredFile();
        f.id = Auth.md5(data).substring(0, 8) + Data.nextId();
        f.name = name;
        f.mime = mime;
        f.data = data;
        Data.FILES.put(f.id, f);
        return f;
    }

    static Data.StoredFile storePublic(String name, String mime, byte[] data) {
        Data.StoredFile f = store(name, mime, data);
        f.isPublic = true;
        return f;
    }

    static String publicPath(Data.StoredFile f) {
        return PUBLIC + f.id;
    }

    static String mimeOf(String name) {
        String ext = extension(name).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        }
        if (ext.equals("png") || ext.equals("gif")) {
            return "image/" + ext;
        }
        if (ext.equals("amr")) {
            return "audio/amr";
        }
        return "application/octet-stream";
    }

    private static String extension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The stored file an address of this server names (by fileId, ssession or public path), or null. */
    private static Data.StoredFile resolve(String url) {
        if (url == null) {
            return null;
        }
        URI uri;
        try {
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith(PUBLIC)) {
            return Data.FILES.get(path.substring(PUBLIC.length()));
        }
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        for (String pair : query.split("&")) {
            if (pair.startsWith("fileId=")) {
                Data.StoredFile f = Data.FILES.get(pair.substring("fileId=".length()));
                if (f != null) {
                    return f;
                }
            } else if (pair.startsWith("ssession=")) {
                String session = pair.substring("ssession=".length());
                for (Data.StoredFile f : Data.FILES.values()) {
                    if (session.equals(f.session)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    // ---- private message files ----

    private static String privateUrl(Call c, Data.StoredFile f) {
        return c.url(PRI_DOWNLOAD + "?fileId=" + f.id + "&suffix=" + extension(f.name));
    }

    /** A file for the receiver of a P2P message (msgType 0), or for a group (msgType 1). */
    private static Data.StoredFile storePrivate(String owner, String receiver, boolean group, String name,
            String mime, byte[] data) {
        Data.StoredFile f = store(name, mime, data);
        f.ownerKey = owner;
        f.readers = group ? null : new HashSet<String>(Collections.singleton(AccountApi.key(receiver)));
        return f;
    }

    private static void privateUpload(Call c) throws IOException, JSONException {
        String me = Auth.webUser(c, "uid");
        if (me == null) {
            c.code(Auth.TOKEN_INVALID, "token invalid");
            return;
        }
        Call.Part part = c.files.get("file_data");
        String receiver = decode(c.param("receiver_id", ""));
        if (part == null || part.data.length == 0 || receiver.length() == 0) {
            c.code(BAD_PARAM, "no file or receiver");
            return;
        }
        Data.StoredFile f = storePrivate(me, receiver, "1".equals(c.param("msgType")), part.fileName,
                mimeOf(part.fileName), part.data);
        c.data(new JSONObject().put("url", privateUrl(c, f)).put("fileId", f.id).put("size", f.data.length));
    }

    private static String decode(String base64) {
        java.util.List<String> forms = Auth.forms(base64);
        return forms.size() > 1 ? forms.get(1) : base64;
    }

    /**
     * Given to its owner, its receiver, or (a group file) anyone signed in; a request without a web
     * token (the message file fetches of the file manager and the kit) gets it by its id alone.
     */
    private static void privateDownload(Call c) throws IOException {
        Data.StoredFile f = Data.FILES.get(c.param("fileId", ""));
        if (f == null || f.ownerKey == null) {
            c.status(NOT_FOUND);
            return;
        }
        String me = Auth.webUser(c, "uid");
        if (c.param("wx_web_token", "").isEmpty()) {
            c.bytes(f.data, f.mime);
        } else if (me == null) {
            c.code(Auth.TOKEN_INVALID, "token invalid");
        } else if (me.equals(f.ownerKey) || f.readers == null || f.readers.contains(me)) {
            c.bytes(f.data, f.mime);
        } else {
            c.status(403);
        }
    }

    // ---- tribe files ----

    /** The answer of the tribe file server: where the file is kept, its session, hash and size. */
    private static JSONObject tribeJson(Call c, Data.StoredFile f, String me) throws JSONException {
        String ip = c.exchange.getLocalAddress().getAddress().getHostAddress();
        int port = c.exchange.getLocalAddress().getPort();
        JSONObject j = new JSONObject();
        j.put("ftsip", ip);
        j.put("ftsport", port);
        j.put("ssession", f.session);
        j.put("filehash", Auth.md5(f.data));
        j.put("filelen", f.data.length);
        j.put("fileextend", extension(f.name));
        j.put("url", c.url("/fetch?uid=" + me + "&tid=" + f.tribeId + "&ssession=" + f.session + "&filename="
                + f.name));
        return j;
    }

    private static Data.StoredFile storeTribe(String me, long tid, String name, byte[] data) {
        Data.StoredFile f = store(name, mimeOf(name), data);
        f.ownerKey = me;
        f.tribeId = tid;
        f.session = Auth.md5((f.id + me).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** upload: the file itself; uploadDoll: an emoticon named by its address; forward: a picture by its address. */
    private static void tribeUpload(Call c) throws IOException, JSONException {
        String me = Auth.webUser(c, "uid");
        if (me == null) {
            c.code(Auth.TOKEN_INVALID, "token invalid");
            return;
        }
        byte[] data;
        String name = c.param("filename");
        if (c.path.equals("/upload")) {
            Call.Part part = c.files.get("file_data");
            data = part == null ? null : part.data;
            name = name != null ? name : part == null ? null : part.fileName;
        } else {
            Data.StoredFile source = resolve(c.param(c.path.equals("/forward") ? "picUrl" : "dollUrl"));
            data = source == null ? null : source.data;
            name = name != null ? name : source == null ? null : source.name;
        }
        if (data == null || data.length == 0 || name == null) {
            c.code(NOT_FOUND, "no file");
            return;
        }
        c.data(tribeJson(c, storeTribe(me, c.number("tid", 0), name, data), me));
    }

    private static void fetch(Call c) throws IOException {
        Data.StoredFile f = resolve("/fetch?" + c.exchange.getRequestURI().getRawQuery());
        if (f == null || f.session == null) {
            c.status(NOT_FOUND);
        } else if (Auth.webUser(c, "uid") == null) {
            c.code(Auth.TOKEN_INVALID, "token invalid");
        } else {
            c.bytes(f.data, f.mime);
        }
    }

    // ---- chunked uploads ----

    /**
     * One block of a file (query: uid, wx_web_token, biztype, args, fileId, fileSize, offset,
     * blockOrder, blockSize; body: the block). A block must start where the bytes kept for that
     * file end (offset 0 starts over); after the last one the file must hash to its fileId.
     * WX_S keeps a message file for args' receiver_id, WX_M a tribe file.
     */
    private static void chunk(Call c) throws IOException, JSONException {
        String me = Auth.webUser(c, "uid");
        if (me == null) {
            c.code(Auth.TOKEN_INVALID, "token invalid");
            return;
        }
        String fileId = c.param("fileId", "");
        long size = c.number("fileSize", -1);
        long offset = c.number("offset", -1);
        JSONObject args;
        try {
            args = new JSONObject(c.param("args", "{}"));
        } catch (JSONException e) {
            c.code(BAD_PARAM, "bad args");
            return;
        }
        if (fileId.length() == 0 || size <= 0 || offset < 0 || c.body.length != c.number("blockSize", -1)) {
            c.code(BAD_PARAM, "bad block");
            return;
        }
        String key = me + "/" + fileId;
        Data.Upload u = Data.UPLOADS.get(key);
        if (offset == 0) {
            u = new Data.Upload();
            u.fileId = fileId;
            u.fileSize = size;
            Data.UPLOADS.put(key, u);
        }
        if (u == null || u.received.size() != offset || u.nextBlock != c.number("blockOrder", -1)) {
            c.json(new JSONObject().put("code", OFFSET_MISMATCH).put("msg", "offset mismatch")
                    .put("offset", u == null ? 0 : u.received.size()));
            return;
        }
        u.received.write(c.body);
        u.nextBlock++;
        if (u.received.size() < size) {
            c.data(new JSONObject().put("offset", u.received.size()));
            return;
        }
        Data.UPLOADS.remove(key);
        byte[] data = u.received.toByteArray();
        if (data.length != size || !Auth.md5(data).equalsIgnoreCase(fileId)) {
            c.code(HASH_MISMATCH, "file hash mismatch");
            return;
        }
        if ("WX_M".equals(c.param("biztype"))) {
            c.data(tribeJson(c, storeTribe(me, 0, args.optString("filename", fileId), data), me));
            return;
        }
        String receiver = args.optString("receiver_id", "");
        if (receiver.length() == 0) {
            c.code(BAD_PARAM, "no receiver");
            return;
        }
        String mime = args.optString("mimetype", "");
        String name = fileId + "." + (mime.length() > 0 ? mime : "jpg");
        Data.StoredFile f = storePrivate(me, receiver, args.optInt("msgType", 0) == 1, name, mimeOf(name), data);
        c.data(new JSONObject().put("url", privateUrl(c, f)).put("fileId", f.id).put("filelen", data.length));
    }

    // ---- push logs and patches ----

    private static void pushLog(Call c) throws IOException, JSONException {
        if (c.files.isEmpty()) {
            c.status(400);
            return;
        }
        org.json.JSONArray list = new org.json.JSONArray();
        for (Call.Part part : c.files.values()) {
            Data.LOGS.put(part.fileName, part.data);
            list.put(new JSONObject().put("name", part.fileName).put("size", part.data.length));
        }
        c.data(new JSONObject().put("files", list));
    }

    /**
     * retcode 1 with the patch's address, md5 and level when one newer than patchver is out for
     * version; 2 when the patch at the client's level was withdrawn; else 0.
     */
    private static void patch(Call c) throws IOException, JSONException {
        Data.Patch p = Data.PATCHES.get(c.param("version", ""));
        long have = c.number("patchver", 0);
        if (p != null && p.withdrawn && have > 0 && have <= p.patchVersion) {
            c.json(new JSONObject().put("retcode", 2));
            return;
        }
        if (p == null || p.withdrawn || p.patchVersion <= have) {
            c.json(new JSONObject().put("retcode", 0));
            return;
        }
        c.json(new JSONObject().put("retcode", 1).put("url", c.url(PUBLIC + p.fileId)).put("md5", p.md5)
                .put("patchver", p.patchVersion));
    }
}
