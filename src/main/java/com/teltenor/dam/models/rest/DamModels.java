/*
 * Encodes and decodes the ad service messages by hand. Each Message subclass declares a static
 * FIELDS table giving the number, kind, optional class and repeated flag of each field, and keeps
 * its values in a TreeMap keyed by field number. Builders write into their own working message
 * through set and add, and build() copies that message into a fresh instance. toByteArray walks
 * the map in ascending field order and emits each entry through write and writeVarint. parseFrom
 * creates an empty instance by reflection, and mergeFrom reads tags through Reader and looks each
 * number up in the same table, so encoding and decoding share one field description.
 */
package com.teltenor.dam.models.rest;

import com.teltenor.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 广告服务协议的消息，按protobuf线格式编码（varint、定长32位、长度前缀）。
 * 每个消息的字段号和类型列在其FIELDS中；枚举按序号编码。
 */
public final class DamModels {

    private DamModels() {
    }

    /** 字段说明：kind为 s字符串 i整数 l长整数 f浮点 e枚举 m消息；repeated为重复字段 */
    static final class Field {
        /**
         * Field number that goes into the tag as (number << 3) | wireType. For example, field 11
         * of kind 'm' gets tag (11 << 3) | 2 = 90.
         */
        final int number;
        final char kind;
        /**
         * Only read for kinds 'e' and 'm'. For 'e', mergeFrom takes its enum constants to turn an
         * ordinal back into a value. For 'm', newMessage instantiates it to hold a nested message;
         * for other kinds it is null.
         */
        final Class<?> type;
        /**
         * A repeated field is stored as a List in the values map and written with one tag per
         * element. While decoding, each occurrence is appended instead of replacing the last one.
         */
        final boolean repeated;

        Field(int number, char kind, Class<?> type, boolean repeated) {
            this.number = number;
            this.kind = kind;
            this.type = type;
            this.repeated = repeated;
        }
    }

    /**
     * Builds a non-repeated field with no class. That suits only kinds 's', 'i', 'l' and 'f',
     * because mergeFrom dereferences fd.type for 'e' and 'm'.
     */
    static Field f(int number, char kind) {
        return new Field(number, kind, null, false);
    }

    static Field f(int number, char kind, Class<?> type, boolean repeated) {
        return new Field(number, kind, type, repeated);
    }

    public abstract static class Message {
        /**
         * Maps field number to a String, Integer, Long, Float, enum constant or nested Message, or
         * to a List of those for repeated fields. Ordering by number makes toByteArray emit fields
         * in ascending field order.
         */
        final TreeMap<Integer, Object> values = new TreeMap<Integer, Object>();

        /**
         * Each subclass returns its own static FIELDS table. Every number stored in values must
         * appear in it, because both write and mergeFrom rely on the lookup.
         */
        abstract Field[] fields();

        /**
         * Linear scan of the table; the largest table, DamDevice, has 41 entries. It returns null
         * for an undeclared number, which mergeFrom treats as an unknown field to skip.
         */
        Field field(int number) {
            for (Field fd : fields()) {
                if (fd.number == number) {
                    return fd;
                }
            }
            return null;
        }

        /**
         * True as soon as any value is stored, so a field explicitly set to 0 or "" counts as
         * present and is still serialized. Only set(n, null) makes it absent again.
         */
        boolean has(int n) {
            return values.containsKey(n);
        }

        String str(int n) {
            Object v = values.get(n);
            // An absent string field reads as "" rather than null.
            return v == null ? "" : (String) v;
        }

        int i32(int n) {
            Object v = values.get(n);
            // Absent numeric fields read as 0. Stored values go through Number, so an Integer,
            // Long or Float converts to the requested width; for example, a Long 5000000000 read
            // here yields 705032704.
            return v == null ? 0 : ((Number) v).intValue();
        }

        long i64(int n) {
            Object v = values.get(n);
            return v == null ? 0 : ((Number) v).longValue();
        }

        float f32(int n) {
            Object v = values.get(n);
            return v == null ? 0 : ((Number) v).floatValue();
        }

        @SuppressWarnings("unchecked")
        <T> T obj(int n, T defaultValue) {
            // When absent, the caller's default is returned without being stored, so a later
            // has(n) is still false.
            Object v = values.get(n);
            return v == null ? defaultValue : (T) v;
        }

        @SuppressWarnings("unchecked")
        <T> List<T> list(int n) {
            // Returns a read-only view of the stored list, so elements added later through add
            // show up in a view obtained earlier. An absent field gives an empty list.
            Object v = values.get(n);
            return v == null ? Collections.<T>emptyList() : Collections.unmodifiableList((List<T>) v);
        }

        /** null清除该字段（不发送） */
        void set(int n, Object v) {
            if (v == null) {
                values.remove(n);
            } else {
                // Replaces any earlier value. The value must match the field's kind (String,
                // Number, enum or Message), because write casts it by kind only at serialization
                // time.
                values.put(n, v);
            }
        }

        @SuppressWarnings("unchecked")
        void add(int n, Object v) {
            // A null element is rejected at once, with the field number in the exception message.
            if (v == null) {
                throw new NullPointerException("field " + n);
            }
            List<Object> l = (List<Object>) values.get(n);
            // The list is created on the first add, so a repeated field with no elements stays
            // absent from the map and writes nothing.
            if (l == null) {
                l = new ArrayList<Object>();
                values.put(n, l);
            }
            l.add(v);
        }

        void copyFrom(Message other) {
            for (Map.Entry<Integer, Object> e : other.values.entrySet()) {
                Object v = e.getValue();
                // Entries from other overwrite same-numbered entries here, and keys present only
                // here are kept. Lists are copied into new ArrayLists, so later adds on either
                // message stay separate, but the elements, including nested Message objects, are
                // shared.
                values.put(e.getKey(), v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
            }
        }

        /**
         * Produces an empty array when no field is set. For example, an AdImpurl with url "ab"
         * encodes as 0A 02 61 62: tag (1 << 3) | 2 = 0x0A, length 2, then the UTF-8 bytes.
         */
        public byte[] toByteArray() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, Object> e : values.entrySet()) {
                // A non-null result is required here, since write reads fd.kind; hence the rule
                // that only declared numbers may be stored.
                Field fd = field(e.getKey());
                if (e.getValue() instanceof List) {
                    // Repeated values are written unpacked, with a full tag before every element.
                    for (Object item : (List<?>) e.getValue()) {
                        write(out, fd, item);
                    }
                } else {
                    write(out, fd, e.getValue());
                }
            }
            return out.toByteArray();
        }

        private static void write(ByteArrayOutputStream out, Field fd, Object v) {
            switch (fd.kind) {
                case 'i':
                case 'l':
                    // Wire type 0 adds nothing to the shifted number. Both 'i' and 'l' write the
                    // value widened to long, so a negative int such as -1 becomes ten bytes: nine
                    // 0xFF then 0x01.
                    writeVarint(out, (fd.number << 3));
                    writeVarint(out, ((Number) v).longValue());
                    break;
                case 'e':
                    writeVarint(out, (fd.number << 3));
                    // Enums go out as their declaration ordinal. Reordering constants in any of
                    // the enums below changes the numbers sent and how incoming numbers decode.
                    writeVarint(out, ((Enum<?>) v).ordinal());
                    break;
                case 'f':
                    // Wire type 5 carries a fixed 32-bit float. For field 17 the tag is (17 << 3)
                    // | 5 = 141, written as 8D 01.
                    writeVarint(out, (fd.number << 3) | 5);
                    int bits = Float.floatToIntBits(((Number) v).floatValue());
                    for (int i = 0; i < 4; i++) {
                        // Bytes go out least significant first; for example, 1.0f (bits
                        // 0x3F800000) is written as 00 00 80 3F.
                        out.write((bits >>> (8 * i)) & 0xFF);
                    }
                    break;
                default:
                    // Covers kinds 's' and 'm'. A nested message is fully encoded into its own
                    // array first, so its length can be written before its bytes under wire type
                    // 2.
                    byte[] bytes = fd.kind == 's' ? utf8((String) v) : ((Message) v).toByteArray();
                    writeVarint(out, (fd.number << 3) | 2);
                    writeVarint(out, bytes.length);
                    out.write(bytes, 0, bytes.length);
            }
        }

        /**
         * Reads fields until the input ends and layers them onto whatever the map already holds.
         * An empty array leaves the message unchanged.
         */
        void mergeFrom(byte[] data) throws InvalidProtocolBufferException {
            Reader in = new Reader(data);
            while (in.pos < data.length) {
                long tag = in.varint();
                // The low three bits of the tag are the wire type and the rest is the field
                // number; for example, tag 0x5A gives field 11, wire type 2.
                int number = (int) (tag >>> 3);
                int wire = (int) (tag & 7);
                Field fd = field(number);
                Object v;
                if (wire == 0) {
                    // The value is consumed even for an unknown field, so the read position stays
                    // in step before the skip.
                    long raw = in.varint();
                    if (fd == null) {
                        continue;
                    }
                    if (fd.kind == 'e') {
                        Object[] constants = fd.type.getEnumConstants();
                        // An out-of-range ordinal is dropped and the field keeps its previous
                        // state. For example, 3 for PriorityType, which has only ordinals 0 to 2,
                        // is dropped.
                        if (raw < 0 || raw >= constants.length) {
                            continue;
                        }
                        v = constants[(int) raw];
                    } else if (fd.kind == 'l') {
                        v = raw;
                    } else {
                        // Kinds other than 'e' and 'l' keep only the low 32 bits, so a ten-byte
                        // encoding of -1 reads back as the int -1.
                        v = (int) raw;
                    }
                } else if (wire == 5) {
                    int bits = 0;
                    for (int i = 0; i < 4; i++) {
                        // Reassembles the four bytes least significant first, mirroring write, and
                        // reads them before the unknown-field check so the position advances.
                        bits |= (in.next() & 0xFF) << (8 * i);
                    }
                    if (fd == null) {
                        continue;
                    }
                    v = Float.intBitsToFloat(bits);
                } else if (wire == 1) {
                    // Wire type 1 (64-bit) has no kind in the tables, so its eight bytes are
                    // always skipped.
                    in.skip(8);
                    continue;
                } else if (wire == 2) {
                    // A negative length, or one that runs past the end, makes Reader throw
                    // "truncated message".
                    byte[] bytes = in.bytes((int) in.varint());
                    if (fd == null) {
                        continue;
                    }
                    if (fd.kind == 's') {
                        v = new String(bytes, UTF8);
                    } else if (fd.kind == 'm') {
                        // A nested message is decoded recursively into a fresh instance of the
                        // declared class.
                        Message m = newMessage(fd.type);
                        m.mergeFrom(bytes);
                        v = m;
                    } else {
                        // A length-delimited payload on a field declared as a number, enum or
                        // float is rejected rather than skipped.
                        throw new InvalidProtocolBufferException("field " + number + " has wrong wire type");
                    }
                } else {
                    // Wire types 3, 4, 6 and 7 end decoding with an exception; fields already read
                    // stay in the map.
                    throw new InvalidProtocolBufferException("unsupported wire type " + wire);
                }
                // Repeated fields append in arrival order. A non-repeated field keeps the last
                // occurrence, so a nested message seen twice is replaced, not merged.
                if (fd.repeated) {
                    add(number, v);
                } else {
                    values.put(number, v);
                }
            }
        }

        @Override
        public String toString() {
            // Prints the simple class name followed by the map, for example AdImpurl{1=ab, 2=1.5}.
            return getClass().getSimpleName() + values;
        }
    }

    /**
     * The same charset serves utf8 when writing and the String constructor when reading strings.
     */
    static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    static byte[] utf8(String s) {
        return s.getBytes(UTF8);
    }

    /**
     * Emits seven bits per byte, lowest first, with the high bit set while more follow; for
     * example, 300 becomes AC 02. A negative value loops until the unsigned shift clears it,
     * giving ten bytes.
     */
    static void writeVarint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static Message newMessage(Class<?> type) throws InvalidProtocolBufferException {
        try {
            // Requires a no-argument constructor. setAccessible lets non-public ones work too; any
            // reflection failure is reported as InvalidProtocolBufferException naming the class.
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return (Message) c.newInstance();
        } catch (Exception e) {
            throw new InvalidProtocolBufferException("cannot create " + type.getName());
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Message> T parse(Class<T> type, byte[] data) throws InvalidProtocolBufferException {
        // Null input throws, while an empty array yields a message with every field absent.
        if (data == null) {
            throw new InvalidProtocolBufferException("null data");
        }
        T m = (T) newMessage(type);
        m.mergeFrom(data);
        return m;
    }

    /**
     * Forward-only cursor over the input. pos only grows, and every read checks bounds against
     * data.length.
     */
    static final class Reader {
        final byte[] data;
        int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        int next() throws InvalidProtocolBufferException {
            if (pos >= data.length) {
                throw new InvalidProtocolBufferException("truncated message");
            }
            // Returns the byte sign-extended (-128 to 127), which is why callers mask with 0x7F or
            // 0xFF.
            return data[pos++];
        }

        /**
         * Reads at most ten bytes (shifts 0 to 63); a continuation bit still set on the tenth byte
         * throws "malformed varint". For example, AC 02 gives 0x2C | (2 << 7) = 300.
         */
        long varint() throws InvalidProtocolBufferException {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = next();
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return result;
                }
            }
            throw new InvalidProtocolBufferException("malformed varint");
        }

        void skip(int n) throws InvalidProtocolBufferException {
            // Checks the whole span before moving, so a short input fails without advancing pos.
            if (pos + n > data.length) {
                throw new InvalidProtocolBufferException("truncated message");
            }
            pos += n;
        }

        byte[] bytes(int n) throws InvalidProtocolBufferException {
            if (n < 0 || pos + n > data.length) {
                throw new InvalidProtocolBufferException("truncated message");
            }
            // Returns a separate copy, so a nested message parsed from it does not share the input
            // array.
            byte[] b = new byte[n];
            System.arraycopy(data, pos, b, 0, n);
            pos += n;
            return b;
        }
    }

    /** 各消息Builder的共同部分：build()返回当前字段的副本 */
    abstract static class Builder<M extends Message> {
        /**
         * Working message owned by this builder. Setters write into it in place, and build() hands
         * out only copies.
         */
        final M m;

        Builder(M m) {
            this.m = m;
        }

        public M build() {
            M copy;
            try {
                // Working from the runtime class means every message subclass gets a copy of its
                // own type.
                copy = (M) newMessage(m.getClass());
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalStateException(e);
            }
            // After this, further setter calls on the builder do not affect the returned message,
            // but nested Message objects and list elements set earlier are shared with it.
            copy.copyFrom(m);
            return copy;
        }
    }
//MESSAGES
    public enum NetworkType {
        /**
         * Sent by ordinal: UNKNOWN is 0 up to CELLULAR_NETWORK_4G at 4.
         */
        UNKNOWN, CELLULAR_NETWORK_WWAN, CELLULAR_NETWORK_2G, CELLULAR_NETWORK_3G, CELLULAR_NETWORK_4G
    }

    public enum CarrierType {
        /**
         * Sent by ordinal in declared order, with CARRIER_99 as 0 and CARRIER_3 as 3.
         */
        CARRIER_99, CARRIER_1, CARRIER_2, CARRIER_3
    }

    public enum PriorityType {
        /**
         * AUTO is ordinal 0, so getPType returns it when the field is absent.
         */
        AUTO, HIGH, LOW
    }

    public enum DownloadActionType {
        /**
         * Ordinals run from DN_DOWNLOAD at 0 to DN_INSTALL_COMPLETE at 10; larger incoming values
         * are dropped by mergeFrom.
         */
        DN_DOWNLOAD, DN_START, DN_PAUSE, DN_RESUME, DN_ONGOING, DN_SUCCESS, DN_FAILED, DN_FILE_INVALID, DN_EXIST, DN_INSTALL, DN_INSTALL_COMPLETE
    }

    public enum DownloadErrorType {
        /**
         * Ordinals 0 to 2 in declared order.
         */
        DN_UNKNOWN, DN_NETWORK, DN_IO
    }

    public enum ThirdAdActionType {
        /**
         * Ordinals 0 to 3 in declared order.
         */
        Request, Exposure, Click, Error
    }

    public enum ThirdAdType {
        /**
         * The only constant, ordinal 0; getAdType returns it when the field is absent.
         */
        GDT
    }

    /**
     * A string at field 1 and a fixed 32-bit float at field 2; appears as repeated field 11 of
     * Adobj.
     */
    public static final class AdImpurl extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 'f', null, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new AdImpurl());
        }

        public String getUrl() { return str(1); }
        public float getTimeoffset() { return f32(2); }
        /**
         * Setters write straight into the shared working message and return this, so calls chain
         * before build().
         */
        public static final class Builder extends DamModels.Builder<AdImpurl> {
            Builder(AdImpurl m) {
                super(m);
            }

            public Builder setUrl(String v) { m.set(1, v); return this; }
            public Builder setTimeoffset(float v) { m.set(2, v); return this; }
        }
    }

    /**
     * Five repeated string fields, each read back as a list in arrival order; decoded as field 21
     * of Adobj.
     */
    public static final class Exttracking extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, true),
            f(2, 's', null, true),
            f(3, 's', null, true),
            f(4, 's', null, true),
            f(5, 's', null, true),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new Exttracking());
        }

        public List<String> getDownloadStartList() { return list(1); }
        public List<String> getDownloadCompleteList() { return list(2); }
        public List<String> getInstallationStartList() { return list(3); }
        public List<String> getInstallationCompleteList() { return list(4); }
        public List<String> getDeeplinkEvokeList() { return list(5); }
        public static final class Builder extends DamModels.Builder<Exttracking> {
            Builder(Exttracking m) {
                super(m);
            }

        }
    }

    /**
     * Mostly strings, with ints at 2, 18 and 19, a float at 17, repeated AdImpurl at 11, repeated
     * strings at 12, a nested Exttracking at 21 and a PriorityType at 22. Instances are decoded
     * either alone or as elements of BidResponse.
     */
    public static final class Adobj extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 'i', null, false),
            f(3, 's', null, false),
            f(4, 's', null, false),
            f(5, 's', null, false),
            f(6, 's', null, false),
            f(7, 's', null, false),
            f(8, 's', null, false),
            f(9, 's', null, false),
            f(10, 's', null, false),
            f(11, 'm', AdImpurl.class, true),
            f(12, 's', null, true),
            f(13, 's', null, false),
            f(14, 's', null, false),
            f(15, 's', null, false),
            f(16, 's', null, false),
            f(17, 'f', null, false),
            f(18, 'i', null, false),
            f(19, 'i', null, false),
            f(20, 's', null, false),
            f(21, 'm', Exttracking.class, false),
            f(22, 'e', PriorityType.class, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new Adobj());
        }

        /**
         * Delegates to parse, so null input throws and an empty array gives an all-absent Adobj.
         */
        public static Adobj parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(Adobj.class, data);
        }

        public String getAdid() { return str(1); }
        public int getAdtype() { return i32(2); }
        public String getAdtitle() { return str(3); }
        public String getSubtitle() { return str(4); }
        public String getAdcontent() { return str(5); }
        public String getIconurl() { return str(6); }
        public String getImgpath() { return str(7); }
        public String getCrtimgurl() { return str(8); }
        public String getClkurl() { return str(9); }
        public String getImpurl() { return str(10); }
        public List<AdImpurl> getImpurlsetList() { return list(11); }
        public List<String> getClkdetectionurlsList() { return list(12); }
        public String getDeeplink() { return str(13); }
        public String getLayout() { return str(14); }
        public String getAdbannerlayouturl() { return str(15); }
        public String getAdimaxlayouturl() { return str(16); }
        public float getStayoffset() { return f32(17); }
        /**
         * The has methods separate an explicit 0 width or height, or an empty extinfo, from an
         * unset field, since the getters return 0 or "" in both cases.
         */
        public boolean hasWidth() { return has(18); }
        public int getWidth() { return i32(18); }
        public boolean hasHeight() { return has(19); }
        public int getHeight() { return i32(19); }
        public boolean hasExtinfo() { return has(20); }
        public String getExtinfo() { return str(20); }
        /**
         * When the field is absent, each call builds a new empty Exttracking that is not stored,
         * so all of its lists are empty.
         */
        public Exttracking getExttracking() { return obj(21, new Exttracking()); }
        public boolean hasPType() { return has(22); }
        /**
         * Falls back to AUTO, the first constant, when absent or when the incoming ordinal was out
         * of range.
         */
        public PriorityType getPType() { return obj(22, PriorityType.values()[0]); }
        public static final class Builder extends DamModels.Builder<Adobj> {
            Builder(Adobj m) {
                super(m);
            }

            public Builder setAdid(String v) { m.set(1, v); return this; }
            public Builder setWidth(int v) { m.set(18, v); return this; }
            public Builder setHeight(int v) { m.set(19, v); return this; }
            public Builder setPType(PriorityType v) { m.set(22, v); return this; }
        }
    }

    /**
     * Eight fields: a string id at 1 and ints at 2 to 8; sent nested as field 6 of BidRequest.
     */
    public static final class DamPosition extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 'i', null, false),
            f(3, 'i', null, false),
            f(4, 'i', null, false),
            f(5, 'i', null, false),
            f(6, 'i', null, false),
            f(7, 'i', null, false),
            f(8, 'i', null, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new DamPosition());
        }

        public boolean hasWidth() { return has(2); }
        public int getWidth() { return i32(2); }
        public boolean hasHeight() { return has(3); }
        public int getHeight() { return i32(3); }
        public static final class Builder extends DamModels.Builder<DamPosition> {
            Builder(DamPosition m) {
                super(m);
            }

            public Builder setPositionid(String v) { m.set(1, v); return this; }
            public Builder setWidth(int v) { m.set(2, v); return this; }
            public Builder setHeight(int v) { m.set(3, v); return this; }
            public Builder setExtheight(int v) { m.set(4, v); return this; }
            public Builder setAdmaxcount(int v) { m.set(5, v); return this; }
            public Builder setActiontype(int v) { m.set(6, v); return this; }
            public Builder setContenttype(int v) { m.set(7, v); return this; }
            public Builder setType(int v) { m.set(8, v); return this; }
        }
    }

    /**
     * Five string fields; sent nested as field 7 of BidRequest and field 2 of TokenReq.
     */
    public static final class DamApp extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
            f(3, 's', null, false),
            f(4, 's', null, false),
            f(5, 's', null, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new DamApp());
        }

        public static final class Builder extends DamModels.Builder<DamApp> {
            Builder(DamApp m) {
                super(m);
            }

            public Builder setAppid(String v) { m.set(1, v); return this; }
            public Builder setPublisherid(String v) { m.set(2, v); return this; }
            public Builder setAppname(String v) { m.set(3, v); return this; }
            public Builder setBundleid(String v) { m.set(4, v); return this; }
            public Builder setAppversion(String v) { m.set(5, v); return this; }
        }
    }

    /**
     * 41 fields, mostly strings. Ints sit at 6, 7, 17, 28, 31 and 41, varint longs at 9, 10, 18
     * and 19, and a CarrierType at 39; sent nested in BidRequest and TokenReq.
     */
    public static final class DamDevice extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
            f(3, 's', null, false),
            f(4, 's', null, false),
            f(5, 's', null, false),
            f(6, 'i', null, false),
            f(7, 'i', null, false),
            f(8, 's', null, false),
            f(9, 'l', null, false),
            f(10, 'l', null, false),
            f(11, 's', null, false),
            f(12, 's', null, false),
            f(13, 's', null, false),
            f(14, 's', null, false),
            f(15, 's', null, false),
            f(16, 's', null, false),
            f(17, 'i', null, false),
            f(18, 'l', null, false),
            f(19, 'l', null, false),
            f(20, 's', null, false),
            f(21, 's', null, false),
            f(22, 's', null, false),
            f(23, 's', null, false),
            f(24, 's', null, false),
            f(25, 's', null, false),
            f(26, 's', null, false),
            f(27, 's', null, false),
            f(28, 'i', null, false),
            f(29, 's', null, false),
            f(30, 's', null, false),
            f(31, 'i', null, false),
            f(32, 's', null, false),
            f(33, 's', null, false),
            f(34, 's', null, false),
            f(35, 's', null, false),
            f(36, 's', null, false),
            f(37, 's', null, false),
            f(38, 's', null, false),
            f(39, 'e', CarrierType.class, false),
            f(40, 's', null, false),
            f(41, 'i', null, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new DamDevice());
        }

        public Builder toBuilder() {
            // The new builder gets list copies of this message's fields, so edits through it leave
            // this instance unchanged.
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public String getModel() { return str(1); }
        public String getDamid() { return str(27); }
        public String getLocation() { return str(33); }
        public String getSsid() { return str(34); }
        public String getBssid() { return str(35); }
        public static final class Builder extends DamModels.Builder<DamDevice> {
            Builder(DamDevice m) {
                super(m);
            }

            public Builder setModel(String v) { m.set(1, v); return this; }
            public Builder setLocalmodel(String v) { m.set(2, v); return this; }
            public Builder setMachine(String v) { m.set(3, v); return this; }
            public Builder setOsname(String v) { m.set(4, v); return this; }
            public Builder setOsversion(String v) { m.set(5, v); return this; }
            public Builder setIsjailbreak(int v) { m.set(6, v); return this; }
            public Builder setIsvm(int v) { m.set(7, v); return this; }
            public Builder setBoottime(String v) { m.set(8, v); return this; }
            public Builder setRam(long v) { m.set(9, v); return this; }
            public Builder setRom(long v) { m.set(10, v); return this; }
            public Builder setDisplay(String v) { m.set(11, v); return this; }
            public Builder setDisplaysize(String v) { m.set(12, v); return this; }
            public Builder setGpurenderer(String v) { m.set(13, v); return this; }
            public Builder setGpuvendor(String v) { m.set(14, v); return this; }
            public Builder setGpuversion(String v) { m.set(15, v); return this; }
            public Builder setDevicename(String v) { m.set(16, v); return this; }
            public Builder setCpunumber(int v) { m.set(17, v); return this; }
            public Builder setCpufreq(long v) { m.set(18, v); return this; }
            public Builder setCpucache(long v) { m.set(19, v); return this; }
            public Builder setLanguage(String v) { m.set(20, v); return this; }
            public Builder setCountry(String v) { m.set(21, v); return this; }
            public Builder setSimnumber(String v) { m.set(22, v); return this; }
            public Builder setSerianumber(String v) { m.set(23, v); return this; }
            public Builder setAndroidid(String v) { m.set(24, v); return this; }
            public Builder setDeviceid(String v) { m.set(25, v); return this; }
            public Builder setPseudoid(String v) { m.set(26, v); return this; }
            public Builder setDamid(String v) { m.set(27, v); return this; }
            public Builder setDamidtype(int v) { m.set(28, v); return this; }
            public Builder setUid(String v) { m.set(29, v); return this; }
            public Builder setUidtype(String v) { m.set(30, v); return this; }
            public Builder setMactype(int v) { m.set(31, v); return this; }
            public Builder setMac(String v) { m.set(32, v); return this; }
            public Builder setLocation(String v) { m.set(33, v); return this; }
            public Builder setSsid(String v) { m.set(34, v); return this; }
            public Builder setBssid(String v) { m.set(35, v); return this; }
            public Builder setTime(String v) { m.set(36, v); return this; }
            public Builder setSysfcreate(String v) { m.set(37, v); return this; }
            public Builder setSysfupdate(String v) { m.set(38, v); return this; }
            public Builder setCarrier(CarrierType v) { m.set(39, v); return this; }
            public Builder setBatterylevel(String v) { m.set(40, v); return this; }
            public Builder setBatterycharing(int v) { m.set(41, v); return this; }
        }
    }

    /**
     * Nests DamPosition, DamApp and DamDevice as length-delimited fields 6 to 8, each encoded
     * recursively when toByteArray runs, followed by NetworkType and PriorityType enums at 9 and
     * 10.
     */
    public static final class BidRequest extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
            f(3, 's', null, false),
            f(4, 's', null, false),
            f(5, 's', null, false),
            f(6, 'm', DamPosition.class, false),
            f(7, 'm', DamApp.class, false),
            f(8, 'm', DamDevice.class, false),
            f(9, 'e', NetworkType.class, false),
            f(10, 'e', PriorityType.class, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new BidRequest());
        }

        public String getToken() { return str(3); }
        public boolean hasPType() { return has(10); }
        public PriorityType getPType() { return obj(10, PriorityType.values()[0]); }
        public static final class Builder extends DamModels.Builder<BidRequest> {
            Builder(BidRequest m) {
                super(m);
            }

            public Builder setPversion(String v) { m.set(1, v); return this; }
            public Builder setReqid(String v) { m.set(2, v); return this; }
            public Builder setToken(String v) { m.set(3, v); return this; }
            public Builder setTime(String v) { m.set(4, v); return this; }
            public Builder setPlatform(String v) { m.set(5, v); return this; }
            public Builder setPosition(DamPosition v) { m.set(6, v); return this; }
            public Builder setApp(DamApp v) { m.set(7, v); return this; }
            public Builder setDevice(DamDevice v) { m.set(8, v); return this; }
            public Builder setNetwork(NetworkType v) { m.set(9, v); return this; }
            public Builder setPType(PriorityType v) { m.set(10, v); return this; }
        }
    }

    /**
     * A varint code at field 1 and repeated Adobj at field 2; each Adobj occurrence in the input
     * becomes one list element, in order.
     */
    public static final class BidResponse extends Message {
        private static final Field[] FIELDS = {
            f(1, 'i', null, false),
            f(2, 'm', Adobj.class, true),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new BidResponse());
        }

        public static BidResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(BidResponse.class, data);
        }

        /**
         * Reads 0 when the response carries no code.
         */
        public int getRespcode() { return i32(1); }
        public List<Adobj> getAdobjsList() { return list(2); }
        public static final class Builder extends DamModels.Builder<BidResponse> {
            Builder(BidResponse m) {
                super(m);
            }

        }
    }

    /**
     * A version string plus nested DamApp and DamDevice messages.
     */
    public static final class TokenReq extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 'm', DamApp.class, false),
            f(3, 'm', DamDevice.class, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new TokenReq());
        }

        public static final class Builder extends DamModels.Builder<TokenReq> {
            Builder(TokenReq m) {
                super(m);
            }

            public Builder setPversion(String v) { m.set(1, v); return this; }
            public Builder setApp(DamApp v) { m.set(2, v); return this; }
            public Builder setDevice(DamDevice v) { m.set(3, v); return this; }
        }
    }

    /**
     * Two strings: a token at field 1 and a damid at field 2.
     */
    public static final class TokenResp extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new TokenResp());
        }

        public static TokenResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(TokenResp.class, data);
        }

        public String getToken() { return str(1); }
        public String getDamid() { return str(2); }
        public static final class Builder extends DamModels.Builder<TokenResp> {
            Builder(TokenResp m) {
                super(m);
            }

            public Builder setToken(String v) { m.set(1, v); return this; }
            public Builder setDamid(String v) { m.set(2, v); return this; }
        }
    }

    /**
     * Four strings and an int priority at field 5; carried as repeated field 1 of AppInfoResponse.
     */
    public static final class AppSlot extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
            f(3, 's', null, false),
            f(4, 's', null, false),
            f(5, 'i', null, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new AppSlot());
        }

        public String getSlotId() { return str(1); }
        public String getThirdId() { return str(2); }
        public String getThirdAppid() { return str(3); }
        public String getThirdSlotid() { return str(4); }
        public int getPriority() { return i32(5); }
        public static final class Builder extends DamModels.Builder<AppSlot> {
            Builder(AppSlot m) {
                super(m);
            }

            public Builder setSlotId(String v) { m.set(1, v); return this; }
            public Builder setThirdId(String v) { m.set(2, v); return this; }
            public Builder setThirdAppid(String v) { m.set(3, v); return this; }
            public Builder setThirdSlotid(String v) { m.set(4, v); return this; }
            public Builder setPriority(int v) { m.set(5, v); return this; }
        }
    }

    public static final class AppInfoResponse extends Message {
        private static final Field[] FIELDS = {
            f(1, 'm', AppSlot.class, true),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new AppInfoResponse());
        }

        public static AppInfoResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(AppInfoResponse.class, data);
        }

        /**
         * An absent field counts as 0 slots.
         */
        public int getSlotsCount() { return list(1).size(); }
        /**
         * Throws IndexOutOfBoundsException for an index outside 0 to getSlotsCount() - 1,
         * including on an empty response.
         */
        public AppSlot getSlots(int index) { return this.<AppSlot>list(1).get(index); }
        public static final class Builder extends DamModels.Builder<AppInfoResponse> {
            Builder(AppInfoResponse m) {
                super(m);
            }

            public Builder addSlots(AppSlot v) { m.add(1, v); return this; }
        }
    }

    /**
     * Three strings followed by three fixed 32-bit floats at 4 to 6; carried as repeated field 5
     * of UserActionReport.
     */
    public static final class ClickAction extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
            f(3, 's', null, false),
            f(4, 'f', null, false),
            f(5, 'f', null, false),
            f(6, 'f', null, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new ClickAction());
        }

        public String getAdid() { return str(2); }
        public static final class Builder extends DamModels.Builder<ClickAction> {
            Builder(ClickAction m) {
                super(m);
            }

            public Builder setTime(String v) { m.set(1, v); return this; }
            public Builder setAdid(String v) { m.set(2, v); return this; }
            public Builder setSlotid(String v) { m.set(3, v); return this; }
            public Builder setPointx(float v) { m.set(4, v); return this; }
            public Builder setPointy(float v) { m.set(5, v); return this; }
            public Builder setShowTime(float v) { m.set(6, v); return this; }
        }
    }

    /**
     * Strings, a float progress at 4, an int at 5 and two enums: DownloadActionType at 3 and
     * DownloadErrorType at 11. Carried as repeated field 6 of UserActionReport and also parseable
     * alone.
     */
    public static final class DownloadAction extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
            f(3, 'e', DownloadActionType.class, false),
            f(4, 'f', null, false),
            f(5, 'i', null, false),
            f(6, 's', null, false),
            f(7, 's', null, false),
            f(8, 's', null, false),
            f(9, 's', null, false),
            f(10, 's', null, false),
            f(11, 'e', DownloadErrorType.class, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new DownloadAction());
        }

        public static DownloadAction parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(DownloadAction.class, data);
        }

        public String getAdid() { return str(2); }
        public String getUrl() { return str(10); }
        public static final class Builder extends DamModels.Builder<DownloadAction> {
            Builder(DownloadAction m) {
                super(m);
            }

            public Builder setTime(String v) { m.set(1, v); return this; }
            public Builder setAdid(String v) { m.set(2, v); return this; }
            public Builder setType(DownloadActionType v) { m.set(3, v); return this; }
            public Builder setProgress(float v) { m.set(4, v); return this; }
            public Builder setTotalbytes(int v) { m.set(5, v); return this; }
            public Builder setSession(String v) { m.set(6, v); return this; }
            public Builder setSlotid(String v) { m.set(7, v); return this; }
            public Builder setPackage(String v) { m.set(8, v); return this; }
            public Builder setVersion(String v) { m.set(9, v); return this; }
            public Builder setUrl(String v) { m.set(10, v); return this; }
            public Builder setError(DownloadErrorType v) { m.set(11, v); return this; }
        }
    }

    /**
     * Four strings, then repeated ClickAction at 5 and repeated DownloadAction at 6. Because of
     * the map order, all click actions are written before any download action, whatever order they
     * were added in.
     */
    public static final class UserActionReport extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
            f(3, 's', null, false),
            f(4, 's', null, false),
            f(5, 'm', ClickAction.class, true),
            f(6, 'm', DownloadAction.class, true),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new UserActionReport());
        }

        public String getDamid() { return str(3); }
        public String getToken() { return str(4); }
        public static final class Builder extends DamModels.Builder<UserActionReport> {
            Builder(UserActionReport m) {
                super(m);
            }

            public Builder setPversion(String v) { m.set(1, v); return this; }
            public Builder setAppid(String v) { m.set(2, v); return this; }
            public Builder setDamid(String v) { m.set(3, v); return this; }
            public Builder setToken(String v) { m.set(4, v); return this; }
            /**
             * Both adders go through add, so a null action throws NullPointerException
             * immediately.
             */
            public Builder addClickActions(ClickAction v) { m.add(5, v); return this; }
            public Builder addDnActions(DownloadAction v) { m.add(6, v); return this; }
        }
    }

    /**
     * Enums at 1 and 5, strings at 2 to 4, 6 and 7, and an int error number at 8; carried as
     * repeated field 4 of ThirdAdActionReport.
     */
    public static final class ThirdAdAction extends Message {
        private static final Field[] FIELDS = {
            f(1, 'e', ThirdAdActionType.class, false),
            f(2, 's', null, false),
            f(3, 's', null, false),
            f(4, 's', null, false),
            f(5, 'e', ThirdAdType.class, false),
            f(6, 's', null, false),
            f(7, 's', null, false),
            f(8, 'i', null, false),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new ThirdAdAction());
        }

        public ThirdAdType getAdType() { return obj(5, ThirdAdType.values()[0]); }
        public static final class Builder extends DamModels.Builder<ThirdAdAction> {
            Builder(ThirdAdAction m) {
                super(m);
            }

            public Builder setType(ThirdAdActionType v) { m.set(1, v); return this; }
            public Builder setTime(String v) { m.set(2, v); return this; }
            public Builder setSlotid(String v) { m.set(3, v); return this; }
            public Builder setThirdSlotId(String v) { m.set(4, v); return this; }
            public Builder setAdType(ThirdAdType v) { m.set(5, v); return this; }
            public Builder setAppid(String v) { m.set(6, v); return this; }
            public Builder setUnique(String v) { m.set(7, v); return this; }
            public Builder setErrorNo(int v) { m.set(8, v); return this; }
        }
    }

    /**
     * Three strings followed by a repeated nested ThirdAdAction at field 4, each written with its
     * own tag.
     */
    public static final class ThirdAdActionReport extends Message {
        private static final Field[] FIELDS = {
            f(1, 's', null, false),
            f(2, 's', null, false),
            f(3, 's', null, false),
            f(4, 'm', ThirdAdAction.class, true),
        };

        Field[] fields() {
            return FIELDS;
        }

        public static Builder newBuilder() {
            return new Builder(new ThirdAdActionReport());
        }

        public String getToken() { return str(2); }
        public String getDamid() { return str(3); }
        public static final class Builder extends DamModels.Builder<ThirdAdActionReport> {
            Builder(ThirdAdActionReport m) {
                super(m);
            }

            public Builder setPversion(String v) { m.set(1, v); return this; }
            public Builder setToken(String v) { m.set(2, v); return this; }
            public Builder setDamid(String v) { m.set(3, v); return this; }
            /**
             * Appends in call order, which is also the order the actions are serialized.
             */
            public Builder addActions(ThirdAdAction v) { m.add(4, v); return this; }
        }
    }
}
