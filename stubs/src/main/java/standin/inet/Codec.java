package standin.inet;

/*
 * Stand-in for the wire codec of the native network library: packData/unpackData of the protocol
 * packers (channel.itf.mimsc / channel.itf.mpcsc). The format is this stand-in's own: a tagged,
 * self-describing dump of the packer's own fields (its declared fields and those of its
 * superclasses up to Object, static and transient ones left out), read back by field name.
 */

import com.alibaba.mobileim.channel.itf.PackData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Codec {

    private static final byte MAGIC_0 = 'S';
    private static final byte MAGIC_1 = 'I';
    private static final byte VERSION = 1;

    private static final byte T_NULL = 0;
    private static final byte T_BOOL = 1;
    private static final byte T_BYTE = 2;
    private static final byte T_SHORT = 3;
    private static final byte T_CHAR = 4;
    private static final byte T_INT = 5;
    private static final byte T_LONG = 6;
    private static final byte T_FLOAT = 7;
    private static final byte T_DOUBLE = 8;
    private static final byte T_STRING = 9;
    private static final byte T_BYTES = 10;
    private static final byte T_ARRAY = 11;
    private static final byte T_LIST = 12;
    private static final byte T_SET = 13;
    private static final byte T_MAP = 14;
    private static final byte T_ENUM = 15;
    private static final byte T_OBJECT = 16;

    private static final int MAX_DEPTH = 32;

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    private Codec() {
    }

    /** Packs the fields of a packer; null when the object cannot be written. */
    public static byte[] pack(Object packer) {
        if (packer == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(MAGIC_0);
            out.writeByte(MAGIC_1);
            out.writeByte(VERSION);
            writeObject(out, packer, new IdentityHashMap<Object, Boolean>(), 0);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Fills the packer's fields from data; returns PackData.PACK_RIGHT or a PackData error code. */
    public static int unpack(Object packer, byte[] data) {
        if (packer == null) {
            return PackData.PACK_INVALID;
        }
        if (data == null || data.length < 4) {
            return PackData.PACK_LENGTH_ERROR;
        }
        if (data[0] != MAGIC_0 || data[1] != MAGIC_1) {
            return PackData.PACK_STARTER_ERROR;
        }
        if (data[2] != VERSION) {
            return PackData.PACK_VERSION_ERROR;
        }
        Reader in = new Reader(data, 3, packer.getClass().getClassLoader());
        try {
            if (in.readByte() != T_OBJECT) {
                return PackData.PACK_TYPEMATCH_ERROR;
            }
            String className = in.readString();
            if (!packer.getClass().getName().equals(className)) {
                return PackData.PACK_TYPEMATCH_ERROR;
            }
            readFields(in, packer, 0);
            return PackData.PACK_RIGHT;
        } catch (IndexOutOfBoundsException e) {
            return PackData.PACK_LENGTH_ERROR;
        } catch (IllegalStateException e) {
            return PackData.PACK_INVALID;
        } catch (RuntimeException e) {
            return PackData.PACK_SYSTEM_ERROR;
        }
    }

    /** Decodes data into a new instance of cls; null when the data is not a packet of that class. */
    public static <T> T decode(Class<T> cls, byte[] data) {
        T obj = newInstance(cls);
        if (obj == null || unpack(obj, data) != PackData.PACK_RIGHT) {
            return null;
        }
        return obj;
    }

    // ---- writing ----

    private static void writeObject(DataOutputStream out, Object obj, IdentityHashMap<Object, Boolean> seen,
            int depth) throws IOException {
        if (depth > MAX_DEPTH || seen.containsKey(obj)) {
            out.writeByte(T_NULL);
            return;
        }
        seen.put(obj, Boolean.TRUE);
        out.writeByte(T_OBJECT);
        writeString(out, obj.getClass().getName());
        List<Field> fields = fieldsOf(obj.getClass());
        out.writeInt(fields.size());
        for (Field f : fields) {
            writeString(out, fieldKey(obj.getClass(), f));
            Object value;
            try {
                value = f.get(obj);
            } catch (IllegalAccessException e) {
                value = null;
            }
            writeValue(out, value, seen, depth + 1);
        }
        seen.remove(obj);
    }

    private static void writeValue(DataOutputStream out, Object v, IdentityHashMap<Object, Boolean> seen,
            int depth) throws IOException {
        if (v == null) {
            out.writeByte(T_NULL);
        } else if (v instanceof Boolean) {
            out.writeByte(T_BOOL);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Byte) {
            out.writeByte(T_BYTE);
            out.writeByte((Byte) v);
        } else if (v instanceof Short) {
            out.writeByte(T_SHORT);
            out.writeShort((Short) v);
        } else if (v instanceof Character) {
            out.writeByte(T_CHAR);
            out.writeChar((Character) v);
        } else if (v instanceof Integer) {
            out.writeByte(T_INT);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(T_LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Float) {
            out.writeByte(T_FLOAT);
            out.writeFloat((Float) v);
        } else if (v instanceof Double) {
            out.writeByte(T_DOUBLE);
            out.writeDouble((Double) v);
        } else if (v instanceof String) {
            out.writeByte(T_STRING);
            writeString(out, (String) v);
        } else if (v instanceof byte[]) {
            byte[] b = (byte[]) v;
            out.writeByte(T_BYTES);
            out.writeInt(b.length);
            out.write(b);
        } else if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            out.writeByte(T_ARRAY);
            writeString(out, v.getClass().getComponentType().getName());
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                writeValue(out, Array.get(v, i), seen, depth + 1);
            }
        } else if (v instanceof List) {
            writeElements(out, T_LIST, (Collection<?>) v, seen, depth);
        } else if (v instanceof Set) {
            writeElements(out, T_SET, (Collection<?>) v, seen, depth);
        } else if (v instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) v;
            out.writeByte(T_MAP);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeValue(out, e.getKey(), seen, depth + 1);
                writeValue(out, e.getValue(), seen, depth + 1);
            }
        } else if (v instanceof Enum) {
            out.writeByte(T_ENUM);
            writeString(out, ((Enum<?>) v).getDeclaringClass().getName());
            writeString(out, ((Enum<?>) v).name());
        } else {
            writeObject(out, v, seen, depth);
        }
    }

    private static void writeElements(DataOutputStream out, byte tag, Collection<?> c,
            IdentityHashMap<Object, Boolean> seen, int depth) throws IOException {
        Object[] items = c.toArray();
        out.writeByte(tag);
        out.writeInt(items.length);
        for (Object item : items) {
            writeValue(out, item, seen, depth + 1);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    // ---- reading ----

    private static void readFields(Reader in, Object target, int depth) {
        int n = in.readInt();
        if (n < 0) {
            throw new IllegalStateException("field count");
        }
        Class<?> cls = target.getClass();
        for (int i = 0; i < n; i++) {
            String key = in.readString();
            Field f = findField(cls, key);
            Object value = readValue(in, f == null ? null : f.getType(), depth + 1);
            if (f != null) {
                assign(target, f, value);
            }
        }
    }

    private static Object readValue(Reader in, Class<?> expected, int depth) {
        if (depth > MAX_DEPTH + 2) {
            throw new IllegalStateException("nesting");
        }
        byte tag = in.readByte();
        switch (tag) {
        case T_NULL:
            return null;
        case T_BOOL:
            return in.readByte() != 0;
        case T_BYTE:
            return in.readByte();
        case T_SHORT:
            return (short) ((in.readByte() << 8) | (in.readByte() & 0xff));
        case T_CHAR:
            return (char) (((in.readByte() & 0xff) << 8) | (in.readByte() & 0xff));
        case T_INT:
            return in.readInt();
        case T_LONG:
            return in.readLong();
        case T_FLOAT:
            return Float.intBitsToFloat(in.readInt());
        case T_DOUBLE:
            return Double.longBitsToDouble(in.readLong());
        case T_STRING:
            return in.readString();
        case T_BYTES:
            return in.readBytes(in.readInt());
        case T_ARRAY: {
            Class<?> component = in.classFor(in.readString());
            int n = in.readInt();
            Object array = Array.newInstance(component == null ? Object.class : component, n);
            for (int i = 0; i < n; i++) {
                Object item = readValue(in, component, depth + 1);
                Object coerced = coerce(item, array.getClass().getComponentType());
                if (coerced != null || !array.getClass().getComponentType().isPrimitive()) {
                    Array.set(array, i, coerced);
                }
            }
            return array;
        }
        case T_LIST:
        case T_SET: {
            int n = in.readInt();
            Collection<Object> c = newCollection(expected, tag == T_SET, n);
            for (int i = 0; i < n; i++) {
                c.add(readValue(in, null, depth + 1));
            }
            return c;
        }
        case T_MAP: {
            int n = in.readInt();
            Map<Object, Object> map = newMap(expected);
            for (int i = 0; i < n; i++) {
                Object k = readValue(in, null, depth + 1);
                map.put(k, readValue(in, null, depth + 1));
            }
            return map;
        }
        case T_ENUM: {
            Class<?> enumClass = in.classFor(in.readString());
            String name = in.readString();
            if (enumClass == null || !enumClass.isEnum()) {
                return null;
            }
            for (Object constant : enumClass.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
            return null;
        }
        case T_OBJECT: {
            Class<?> cls = in.classFor(in.readString());
            Object obj = cls == null ? null : newInstance(cls);
            if (obj == null) {
                obj = new Object();
            }
            readFields(in, obj, depth);
            return obj.getClass() == Object.class ? null : obj;
        }
        default:
            throw new IllegalStateException("tag " + tag);
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> expected, boolean set, int size) {
        if (expected != null && Collection.class.isAssignableFrom(expected) && !expected.isInterface()
                && !Modifier.isAbstract(expected.getModifiers())) {
            Object c = newInstance(expected);
            if (c != null) {
                return (Collection<Object>) c;
            }
        }
        if (set) {
            return new LinkedHashSet<Object>();
        }
        return new ArrayList<Object>(Math.max(0, Math.min(size, 1024)));
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> newMap(Class<?> expected) {
        if (expected != null && Map.class.isAssignableFrom(expected) && !expected.isInterface()
                && !Modifier.isAbstract(expected.getModifiers())) {
            Object m = newInstance(expected);
            if (m != null) {
                return (Map<Object, Object>) m;
            }
        }
        return expected != null && expected == HashMap.class ? new HashMap<Object, Object>()
                : new LinkedHashMap<Object, Object>();
    }

    private static void assign(Object target, Field f, Object value) {
        Class<?> type = f.getType();
        Object v = coerce(value, type);
        if (v == null && type.isPrimitive()) {
            return;
        }
        if (v != null && !type.isPrimitive() && !type.isInstance(v)) {
            return;
        }
        try {
            f.set(target, v);
        } catch (IllegalAccessException e) {
            // a field that cannot be written keeps its value
        } catch (IllegalArgumentException e) {
            // an incompatible value leaves the field as it was
        }
    }

    /** Converts numbers and booleans between the primitive widths; other values pass unchanged. */
    private static Object coerce(Object v, Class<?> type) {
        if (v == null || type == null) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            } else if (type == long.class || type == Long.class) {
                return n.longValue();
            } else if (type == byte.class || type == Byte.class) {
                return n.byteValue();
            } else if (type == short.class || type == Short.class) {
                return n.shortValue();
            } else if (type == float.class || type == Float.class) {
                return n.floatValue();
            } else if (type == double.class || type == Double.class) {
                return n.doubleValue();
            } else if (type == boolean.class || type == Boolean.class) {
                return n.longValue() != 0;
            }
        } else if (v instanceof Boolean && type.isPrimitive() && type != boolean.class) {
            return coerce(((Boolean) v) ? 1 : 0, type);
        } else if (v instanceof Character && (type == int.class || type == Integer.class)) {
            return (int) (Character) v;
        }
        return v;
    }

    // ---- reflection helpers ----

    /** The packer's own fields, most-derived class first, static, transient and synthetic ones left out. */
    static List<Field> fieldsOf(Class<?> cls) {
        List<Field> cached = FIELDS.get(cls);
        if (cached != null) {
            return cached;
        }
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                list.add(f);
            }
        }
        FIELDS.put(cls, list);
        return list;
    }

    /** A field hidden by a same-named field of a subclass is written as "Declaring#name". */
    private static String fieldKey(Class<?> cls, Field f) {
        for (Field other : fieldsOf(cls)) {
            if (other == f) {
                return f.getName();
            }
            if (other.getName().equals(f.getName())) {
                return f.getDeclaringClass().getName() + "#" + f.getName();
            }
        }
        return f.getName();
    }

    private static Field findField(Class<?> cls, String key) {
        int hash = key.indexOf('#');
        String declaring = hash < 0 ? null : key.substring(0, hash);
        String name = hash < 0 ? key : key.substring(hash + 1);
        for (Field f : fieldsOf(cls)) {
            if (f.getName().equals(name)
                    && (declaring == null || f.getDeclaringClass().getName().equals(declaring))) {
                return f;
            }
        }
        return null;
    }

    /** Reads a field of any packer by name (for packers without a getter). */
    public static Object field(Object obj, String name) {
        if (obj == null) {
            return null;
        }
        Field f = findField(obj.getClass(), name);
        if (f == null) {
            return null;
        }
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * A new instance of cls: through its no-argument constructor when it has one, else through the
     * constructor with the fewest parameters given zero / false / null.
     */
    @SuppressWarnings("unchecked")
    static <T> T newInstance(Class<T> cls) {
        if (cls == null || cls.isInterface() || Modifier.isAbstract(cls.getModifiers()) || cls.isArray()
                || cls.isPrimitive()) {
            return null;
        }
        Constructor<?>[] ctors = cls.getDeclaredConstructors();
        java.util.Arrays.sort(ctors, new java.util.Comparator<Constructor<?>>() {
            @Override
            public int compare(Constructor<?> a, Constructor<?> b) {
                return a.getParameterTypes().length - b.getParameterTypes().length;
            }
        });
        for (Constructor<?> c : ctors) {
            Class<?>[] types = c.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = defaultValue(types[i]);
            }
            try {
                c.setAccessible(true);
                return (T) c.newInstance(args);
            } catch (Throwable e) {
                // try the next constructor
            }
        }
        return null;
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == char.class) {
            return (char) 0;
        } else if (type == byte.class) {
            return (byte) 0;
        } else if (type == short.class) {
            return (short) 0;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        }
        return 0d;
    }

    private static final class Reader {
        private final byte[] buf;
        private int pos;
        private final ClassLoader loader;
        private final Set<String> missing = new HashSet<String>();

        Reader(byte[] buf, int pos, ClassLoader loader) {
            this.buf = buf;
            this.pos = pos;
            this.loader = loader;
        }

        byte readByte() {
            if (pos >= buf.length) {
                throw new IndexOutOfBoundsException();
            }
            return buf[pos++];
        }

        int readInt() {
            return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8)
                    | (readByte() & 0xff);
        }

        long readLong() {
            return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
        }

        byte[] readBytes(int n) {
            if (n < 0 || pos + n > buf.length) {
                throw new IndexOutOfBoundsException();
            }
            byte[] b = new byte[n];
            System.arraycopy(buf, pos, b, 0, n);
            pos += n;
            return b;
        }

        String readString() {
            return new String(readBytes(readInt()), StandardCharsets.UTF_8);
        }

        Class<?> classFor(String name) {
            if (missing.contains(name)) {
                return null;
            }
            Class<?> primitive = primitive(name);
            if (primitive != null) {
                return primitive;
            }
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                missing.add(name);
                return null;
            } catch (LinkageError e) {
                missing.add(name);
                return null;
            }
        }

        private static Class<?> primitive(String name) {
            if ("int".equals(name)) {
                return int.class;
            } else if ("long".equals(name)) {
                return long.class;
            } else if ("byte".equals(name)) {
                return byte.class;
            } else if ("short".equals(name)) {
                return short.class;
            } else if ("char".equals(name)) {
                return char.class;
            } else if ("boolean".equals(name)) {
                return boolean.class;
            } else if ("float".equals(name)) {
                return float.class;
            } else if ("double".equals(name)) {
                return double.class;
            }
            return null;
        }
    }
}
