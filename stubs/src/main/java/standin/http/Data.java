package standin.http;

/*
 * Stand-in HTTP servers: what they keep in memory. Every record is touched only while holding
 * HttpStandIn's lock.
 */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {

    private Data() {
    }

    /** A user's profile and settings, made at the first request that names the user. */
    static final class Profile {
        final String key;
        String name;
        String avatar = "";
        String signature = "";
        String gender;
        String country = "";
        String province = "";
        String city = "";
        String district = "";
        String bgImage = "";
        int verifyFlag;
        /** setting key to value: receiveWwPcOL, pushWwPcOL, hotBuy, logis */
        final Map<String, Integer> settings = new LinkedHashMap<String, Integer>();
        /** tribe id to its receive flag (0 blocked, 1 received) */
        final Map<Long, Integer> tribeFlags = new LinkedHashMap<Long, Integer>();
        /** subscription id to subscribed; ids absent take the type's default */
        final Map<Integer, Boolean> subscriptions = new HashMap<Integer, Boolean>();
        /** subscription ids this user has been shown */
        final Set<Integer> seenTypes = new HashSet<Integer>();

        Profile(String key) {
            this.key = key;
        }
    }

    /** A stored file: private (owner and receivers), of a tribe (by session), or public. */
    static final class StoredFile {
        String id;
        String name;
        String mime;
        byte[] data;
        String ownerKey;
        /** receivers of a private P2P file; null for a group file any signed-in user may read */
        Set<String> readers;
        boolean isPublic;
        long tribeId;
        String session;
    }

    /** A chunked upload in progress: the bytes received so far. */
    static final class Upload {
        String fileId;
        long fileSize;
        int nextBlock;
        final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
    }

    static final class SubType {
        int id;
        int pid;
        String title;
        String desc;
        String logoUrl = "";
        int templateType;
        int sort;
        boolean canUninstall;
        boolean subscribedByDefault;
    }

    static final class Activity {
        long id;
        String sellerKey;
        long discount;
        long condition;
        long start;
        long end;
        int limit;
    }

    static final class Ticket {
        long id;
        long activityId;
        String sellerKey;
        String buyerKey;
    }

    static final class Patch {
        String version;
        int patchVersion;
        String fileId;
        String md5;
        /** taken back: clients that have it are told to drop it */
        boolean withdrawn;
    }

    static final Map<String, Profile> PROFILES = new LinkedHashMap<String, Profile>();
    static final Map<String, StoredFile> FILES = new LinkedHashMap<String, StoredFile>();
    /** uploader key + "/" + file id to the upload in progress */
    static final Map<String, Upload> UPLOADS = new HashMap<String, Upload>();
    static final Map<Integer, SubType> SUB_TYPES = new LinkedHashMap<Integer, SubType>();
    static final Map<Long, Activity> ACTIVITIES = new LinkedHashMap<Long, Activity>();
    static final List<Ticket> TICKETS = new ArrayList<Ticket>();
    static final Map<String, Patch> PATCHES = new HashMap<String, Patch>();
    /** uploaded log files: name to content, in the order they came */
    static final Map<String, byte[]> LOGS = new LinkedHashMap<String, byte[]>();
    /** buyer key + "/" + main account to the child account it was sent to */
    static final Map<String, String> ROUTES = new HashMap<String, String>();
    /** app key to the account prefix handed out for it */
    static final Map<String, String> PREFIXES = new HashMap<String, String>();
    static long sNextId = 1;

    static void clear() {
        PROFILES.clear();
        FILES.clear();
        UPLOADS.clear();
        SUB_TYPES.clear();
        ACTIVITIES.clear();
        TICKETS.clear();
        PATCHES.clear();
        LOGS.clear();
        ROUTES.clear();
        PREFIXES.clear();
        sNextId = 1;
    }

    static long nextId() {
        return sNextId++;
    }
}
