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
        final int number;
        final char kind;
        final Class<?> type;
        final boolean repeated;

        Field(int number, char kind, Class<?> type, boolean repeated) {
            this.number = number;
            this.kind = kind;
            this.type = type;
            this.repeated = repeated;
        }
    }

    static Field f(int number, char kind) {
        return new Field(number, kind, null, false);
    }

    static Field f(int number, char kind, Class<?> type, boolean repeated) {
        return new Field(number, kind, type, repeated);
    }

    public abstract static class Message {
        final TreeMap<Integer, Object> values = new TreeMap<Integer, Object>();

        abstract Field[] fields();

        Field field(int number) {
            for (Field fd : fields()) {
                if (fd.number == number) {
                    return fd;
                }
            }
            return null;
        }

        boolean has(int n) {
            return values.containsKey(n);
        }

        String str(int n) {
            Object v = values.get(n);
            return v == null ? "" : (String) v;
        }

        int i32(int n) {
            Object v = values.get(n);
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
            Object v = values.get(n);
            return v == null ? defaultValue : (T) v;
        }

        @SuppressWarnings("unchecked")
        <T> List<T> list(int n) {
            Object v = values.get(n);
            return v == null ? Collections.<T>emptyList() : Collections.unmodifiableList((List<T>) v);
        }

        void set(int n, Object v) {
            if (v == null) {
                throw new NullPointerException("field " + n);
            }
            values.put(n, v);
        }

        @SuppressWarnings("unchecked")
        void add(int n, Object v) {
            if (v == null) {
                throw new NullPointerException("field " + n);
            }
            List<Object> l = (List<Object>) values.get(n);
            if (l == null) {
                l = new ArrayList<Object>();
                values.put(n, l);
            }
            l.add(v);
        }

        void copyFrom(Message other) {
            for (Map.Entry<Integer, Object> e : other.values.entrySet()) {
                Object v = e.getValue();
                values.put(e.getKey(), v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
            }
        }

        public byte[] toByteArray() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, Object> e : values.entrySet()) {
                Field fd = field(e.getKey());
                if (e.getValue() instanceof List) {
                    for (Object item : (List<?>) e.getValue()) {
                        write(out, fd, item);
                    }
                } else {
                    write(out, fd, e.getValue());
                }
            }
            return out.toByteArray();
        }

        public int getSerializedSize() {
            return toByteArray().length;
        }

        private static void write(ByteArrayOutputStream out, Field fd, Object v) {
            switch (fd.kind) {
                case 'i':
                case 'l':
                    writeVarint(out, (fd.number << 3));
                    writeVarint(out, ((Number) v).longValue());
                    break;
                case 'e':
                    writeVarint(out, (fd.number << 3));
                    writeVarint(out, ((Enum<?>) v).ordinal());
                    break;
                case 'f':
                    writeVarint(out, (fd.number << 3) | 5);
                    int bits = Float.floatToIntBits(((Number) v).floatValue());
                    for (int i = 0; i < 4; i++) {
                        out.write((bits >>> (8 * i)) & 0xFF);
                    }
                    break;
                default:
                    byte[] bytes = fd.kind == 's' ? utf8((String) v) : ((Message) v).toByteArray();
                    writeVarint(out, (fd.number << 3) | 2);
                    writeVarint(out, bytes.length);
                    out.write(bytes, 0, bytes.length);
            }
        }

        void mergeFrom(byte[] data) throws InvalidProtocolBufferException {
            Reader in = new Reader(data);
            while (in.pos < data.length) {
                long tag = in.varint();
                int number = (int) (tag >>> 3);
                int wire = (int) (tag & 7);
                Field fd = field(number);
                Object v;
                if (wire == 0) {
                    long raw = in.varint();
                    if (fd == null) {
                        continue;
                    }
                    if (fd.kind == 'e') {
                        Object[] constants = fd.type.getEnumConstants();
                        if (raw < 0 || raw >= constants.length) {
                            continue;
                        }
                        v = constants[(int) raw];
                    } else if (fd.kind == 'l') {
                        v = raw;
                    } else {
                        v = (int) raw;
                    }
                } else if (wire == 5) {
                    int bits = 0;
                    for (int i = 0; i < 4; i++) {
                        bits |= (in.next() & 0xFF) << (8 * i);
                    }
                    if (fd == null) {
                        continue;
                    }
                    v = Float.intBitsToFloat(bits);
                } else if (wire == 1) {
                    in.skip(8);
                    continue;
                } else if (wire == 2) {
                    byte[] bytes = in.bytes((int) in.varint());
                    if (fd == null) {
                        continue;
                    }
                    if (fd.kind == 's') {
                        v = new String(bytes, UTF8);
                    } else if (fd.kind == 'm') {
                        Message m = newMessage(fd.type);
                        m.mergeFrom(bytes);
                        v = m;
                    } else {
                        throw new InvalidProtocolBufferException("field " + number + " has wrong wire type");
                    }
                } else {
                    throw new InvalidProtocolBufferException("unsupported wire type " + wire);
                }
                if (fd.repeated) {
                    add(number, v);
                } else {
                    values.put(number, v);
                }
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + values;
        }
    }

    static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    static byte[] utf8(String s) {
        return s.getBytes(UTF8);
    }

    static void writeVarint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static Message newMessage(Class<?> type) throws InvalidProtocolBufferException {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return (Message) c.newInstance();
        } catch (Exception e) {
            throw new InvalidProtocolBufferException("cannot create " + type.getName());
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Message> T parse(Class<T> type, byte[] data) throws InvalidProtocolBufferException {
        if (data == null) {
            throw new InvalidProtocolBufferException("null data");
        }
        T m = (T) newMessage(type);
        m.mergeFrom(data);
        return m;
    }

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
            return data[pos++];
        }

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
            if (pos + n > data.length) {
                throw new InvalidProtocolBufferException("truncated message");
            }
            pos += n;
        }

        byte[] bytes(int n) throws InvalidProtocolBufferException {
            if (n < 0 || pos + n > data.length) {
                throw new InvalidProtocolBufferException("truncated message");
            }
            byte[] b = new byte[n];
            System.arraycopy(data, pos, b, 0, n);
            pos += n;
            return b;
        }
    }

    /** 各消息Builder的共同部分：build()返回当前字段的副本 */
    abstract static class Builder<M extends Message> {
        final M m;

        Builder(M m) {
            this.m = m;
        }

        public M build() {
            M copy;
            try {
                copy = (M) newMessage(m.getClass());
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalStateException(e);
            }
            copy.copyFrom(m);
            return copy;
        }
    }
//MESSAGES
    public enum NetworkType {
        UNKNOWN, CELLULAR_NETWORK_WWAN, CELLULAR_NETWORK_2G, CELLULAR_NETWORK_3G, CELLULAR_NETWORK_4G
    }

    public enum CarrierType {
        CARRIER_99, CARRIER_1, CARRIER_2, CARRIER_3
    }

    public enum PriorityType {
        AUTO, HIGH, LOW
    }

    public enum DownloadActionType {
        DN_DOWNLOAD, DN_START, DN_PAUSE, DN_RESUME, DN_ONGOING, DN_SUCCESS, DN_FAILED, DN_FILE_INVALID, DN_EXIST, DN_INSTALL, DN_INSTALL_COMPLETE
    }

    public enum DownloadErrorType {
        DN_UNKNOWN, DN_NETWORK, DN_IO
    }

    public enum ThirdAdActionType {
        Request, Exposure, Click, Error
    }

    public enum ThirdAdType {
        GDT
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static AdImpurl parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(AdImpurl.class, data);
        }

        public boolean hasUrl() { return has(1); }
        public String getUrl() { return str(1); }
        public boolean hasTimeoffset() { return has(2); }
        public float getTimeoffset() { return f32(2); }
        public static final class Builder extends DamModels.Builder<AdImpurl> {
            Builder(AdImpurl m) {
                super(m);
            }

            public Builder setUrl(String v) { m.set(1, v); return this; }
            public Builder setTimeoffset(float v) { m.set(2, v); return this; }
        }
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static Exttracking parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(Exttracking.class, data);
        }

        public List<String> getDownloadStartList() { return list(1); }
        public int getDownloadStartCount() { return list(1).size(); }
        public String getDownloadStart(int index) { return this.<String>list(1).get(index); }
        public List<String> getDownloadCompleteList() { return list(2); }
        public int getDownloadCompleteCount() { return list(2).size(); }
        public String getDownloadComplete(int index) { return this.<String>list(2).get(index); }
        public List<String> getInstallationStartList() { return list(3); }
        public int getInstallationStartCount() { return list(3).size(); }
        public String getInstallationStart(int index) { return this.<String>list(3).get(index); }
        public List<String> getInstallationCompleteList() { return list(4); }
        public int getInstallationCompleteCount() { return list(4).size(); }
        public String getInstallationComplete(int index) { return this.<String>list(4).get(index); }
        public List<String> getDeeplinkEvokeList() { return list(5); }
        public int getDeeplinkEvokeCount() { return list(5).size(); }
        public String getDeeplinkEvoke(int index) { return this.<String>list(5).get(index); }
        public static final class Builder extends DamModels.Builder<Exttracking> {
            Builder(Exttracking m) {
                super(m);
            }

            public Builder addDownloadStart(String v) { m.add(1, v); return this; }
            public Builder addDownloadComplete(String v) { m.add(2, v); return this; }
            public Builder addInstallationStart(String v) { m.add(3, v); return this; }
            public Builder addInstallationComplete(String v) { m.add(4, v); return this; }
            public Builder addDeeplinkEvoke(String v) { m.add(5, v); return this; }
        }
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static Adobj parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(Adobj.class, data);
        }

        public boolean hasAdid() { return has(1); }
        public String getAdid() { return str(1); }
        public boolean hasAdtype() { return has(2); }
        public int getAdtype() { return i32(2); }
        public boolean hasAdtitle() { return has(3); }
        public String getAdtitle() { return str(3); }
        public boolean hasSubtitle() { return has(4); }
        public String getSubtitle() { return str(4); }
        public boolean hasAdcontent() { return has(5); }
        public String getAdcontent() { return str(5); }
        public boolean hasIconurl() { return has(6); }
        public String getIconurl() { return str(6); }
        public boolean hasImgpath() { return has(7); }
        public String getImgpath() { return str(7); }
        public boolean hasCrtimgurl() { return has(8); }
        public String getCrtimgurl() { return str(8); }
        public boolean hasClkurl() { return has(9); }
        public String getClkurl() { return str(9); }
        public boolean hasImpurl() { return has(10); }
        public String getImpurl() { return str(10); }
        public List<AdImpurl> getImpurlsetList() { return list(11); }
        public int getImpurlsetCount() { return list(11).size(); }
        public AdImpurl getImpurlset(int index) { return this.<AdImpurl>list(11).get(index); }
        public List<String> getClkdetectionurlsList() { return list(12); }
        public int getClkdetectionurlsCount() { return list(12).size(); }
        public String getClkdetectionurls(int index) { return this.<String>list(12).get(index); }
        public boolean hasDeeplink() { return has(13); }
        public String getDeeplink() { return str(13); }
        public boolean hasLayout() { return has(14); }
        public String getLayout() { return str(14); }
        public boolean hasAdbannerlayouturl() { return has(15); }
        public String getAdbannerlayouturl() { return str(15); }
        public boolean hasAdimaxlayouturl() { return has(16); }
        public String getAdimaxlayouturl() { return str(16); }
        public boolean hasStayoffset() { return has(17); }
        public float getStayoffset() { return f32(17); }
        public boolean hasWidth() { return has(18); }
        public int getWidth() { return i32(18); }
        public boolean hasHeight() { return has(19); }
        public int getHeight() { return i32(19); }
        public boolean hasExtinfo() { return has(20); }
        public String getExtinfo() { return str(20); }
        public boolean hasExttracking() { return has(21); }
        public Exttracking getExttracking() { return obj(21, new Exttracking()); }
        public boolean hasPType() { return has(22); }
        public PriorityType getPType() { return obj(22, PriorityType.values()[0]); }
        public static final class Builder extends DamModels.Builder<Adobj> {
            Builder(Adobj m) {
                super(m);
            }

            public Builder setAdid(String v) { m.set(1, v); return this; }
            public Builder setAdtype(int v) { m.set(2, v); return this; }
            public Builder setAdtitle(String v) { m.set(3, v); return this; }
            public Builder setSubtitle(String v) { m.set(4, v); return this; }
            public Builder setAdcontent(String v) { m.set(5, v); return this; }
            public Builder setIconurl(String v) { m.set(6, v); return this; }
            public Builder setImgpath(String v) { m.set(7, v); return this; }
            public Builder setCrtimgurl(String v) { m.set(8, v); return this; }
            public Builder setClkurl(String v) { m.set(9, v); return this; }
            public Builder setImpurl(String v) { m.set(10, v); return this; }
            public Builder addImpurlset(AdImpurl v) { m.add(11, v); return this; }
            public Builder addClkdetectionurls(String v) { m.add(12, v); return this; }
            public Builder setDeeplink(String v) { m.set(13, v); return this; }
            public Builder setLayout(String v) { m.set(14, v); return this; }
            public Builder setAdbannerlayouturl(String v) { m.set(15, v); return this; }
            public Builder setAdimaxlayouturl(String v) { m.set(16, v); return this; }
            public Builder setStayoffset(float v) { m.set(17, v); return this; }
            public Builder setWidth(int v) { m.set(18, v); return this; }
            public Builder setHeight(int v) { m.set(19, v); return this; }
            public Builder setExtinfo(String v) { m.set(20, v); return this; }
            public Builder setExttracking(Exttracking v) { m.set(21, v); return this; }
            public Builder setPType(PriorityType v) { m.set(22, v); return this; }
        }
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static DamPosition parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(DamPosition.class, data);
        }

        public boolean hasPositionid() { return has(1); }
        public String getPositionid() { return str(1); }
        public boolean hasWidth() { return has(2); }
        public int getWidth() { return i32(2); }
        public boolean hasHeight() { return has(3); }
        public int getHeight() { return i32(3); }
        public boolean hasExtheight() { return has(4); }
        public int getExtheight() { return i32(4); }
        public boolean hasAdmaxcount() { return has(5); }
        public int getAdmaxcount() { return i32(5); }
        public boolean hasActiontype() { return has(6); }
        public int getActiontype() { return i32(6); }
        public boolean hasContenttype() { return has(7); }
        public int getContenttype() { return i32(7); }
        public boolean hasType() { return has(8); }
        public int getType() { return i32(8); }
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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static DamApp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(DamApp.class, data);
        }

        public boolean hasAppid() { return has(1); }
        public String getAppid() { return str(1); }
        public boolean hasPublisherid() { return has(2); }
        public String getPublisherid() { return str(2); }
        public boolean hasAppname() { return has(3); }
        public String getAppname() { return str(3); }
        public boolean hasBundleid() { return has(4); }
        public String getBundleid() { return str(4); }
        public boolean hasAppversion() { return has(5); }
        public String getAppversion() { return str(5); }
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
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static DamDevice parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(DamDevice.class, data);
        }

        public boolean hasModel() { return has(1); }
        public String getModel() { return str(1); }
        public boolean hasLocalmodel() { return has(2); }
        public String getLocalmodel() { return str(2); }
        public boolean hasMachine() { return has(3); }
        public String getMachine() { return str(3); }
        public boolean hasOsname() { return has(4); }
        public String getOsname() { return str(4); }
        public boolean hasOsversion() { return has(5); }
        public String getOsversion() { return str(5); }
        public boolean hasIsjailbreak() { return has(6); }
        public int getIsjailbreak() { return i32(6); }
        public boolean hasIsvm() { return has(7); }
        public int getIsvm() { return i32(7); }
        public boolean hasBoottime() { return has(8); }
        public String getBoottime() { return str(8); }
        public boolean hasRam() { return has(9); }
        public long getRam() { return i64(9); }
        public boolean hasRom() { return has(10); }
        public long getRom() { return i64(10); }
        public boolean hasDisplay() { return has(11); }
        public String getDisplay() { return str(11); }
        public boolean hasDisplaysize() { return has(12); }
        public String getDisplaysize() { return str(12); }
        public boolean hasGpurenderer() { return has(13); }
        public String getGpurenderer() { return str(13); }
        public boolean hasGpuvendor() { return has(14); }
        public String getGpuvendor() { return str(14); }
        public boolean hasGpuversion() { return has(15); }
        public String getGpuversion() { return str(15); }
        public boolean hasDevicename() { return has(16); }
        public String getDevicename() { return str(16); }
        public boolean hasCpunumber() { return has(17); }
        public int getCpunumber() { return i32(17); }
        public boolean hasCpufreq() { return has(18); }
        public long getCpufreq() { return i64(18); }
        public boolean hasCpucache() { return has(19); }
        public long getCpucache() { return i64(19); }
        public boolean hasLanguage() { return has(20); }
        public String getLanguage() { return str(20); }
        public boolean hasCountry() { return has(21); }
        public String getCountry() { return str(21); }
        public boolean hasSimnumber() { return has(22); }
        public String getSimnumber() { return str(22); }
        public boolean hasSerianumber() { return has(23); }
        public String getSerianumber() { return str(23); }
        public boolean hasAndroidid() { return has(24); }
        public String getAndroidid() { return str(24); }
        public boolean hasDeviceid() { return has(25); }
        public String getDeviceid() { return str(25); }
        public boolean hasPseudoid() { return has(26); }
        public String getPseudoid() { return str(26); }
        public boolean hasDamid() { return has(27); }
        public String getDamid() { return str(27); }
        public boolean hasDamidtype() { return has(28); }
        public int getDamidtype() { return i32(28); }
        public boolean hasUid() { return has(29); }
        public String getUid() { return str(29); }
        public boolean hasUidtype() { return has(30); }
        public String getUidtype() { return str(30); }
        public boolean hasMactype() { return has(31); }
        public int getMactype() { return i32(31); }
        public boolean hasMac() { return has(32); }
        public String getMac() { return str(32); }
        public boolean hasLocation() { return has(33); }
        public String getLocation() { return str(33); }
        public boolean hasSsid() { return has(34); }
        public String getSsid() { return str(34); }
        public boolean hasBssid() { return has(35); }
        public String getBssid() { return str(35); }
        public boolean hasTime() { return has(36); }
        public String getTime() { return str(36); }
        public boolean hasSysfcreate() { return has(37); }
        public String getSysfcreate() { return str(37); }
        public boolean hasSysfupdate() { return has(38); }
        public String getSysfupdate() { return str(38); }
        public boolean hasCarrier() { return has(39); }
        public CarrierType getCarrier() { return obj(39, CarrierType.values()[0]); }
        public boolean hasBatterylevel() { return has(40); }
        public String getBatterylevel() { return str(40); }
        public boolean hasBatterycharing() { return has(41); }
        public int getBatterycharing() { return i32(41); }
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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static BidRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(BidRequest.class, data);
        }

        public boolean hasPversion() { return has(1); }
        public String getPversion() { return str(1); }
        public boolean hasReqid() { return has(2); }
        public String getReqid() { return str(2); }
        public boolean hasToken() { return has(3); }
        public String getToken() { return str(3); }
        public boolean hasTime() { return has(4); }
        public String getTime() { return str(4); }
        public boolean hasPlatform() { return has(5); }
        public String getPlatform() { return str(5); }
        public boolean hasPosition() { return has(6); }
        public DamPosition getPosition() { return obj(6, new DamPosition()); }
        public boolean hasApp() { return has(7); }
        public DamApp getApp() { return obj(7, new DamApp()); }
        public boolean hasDevice() { return has(8); }
        public DamDevice getDevice() { return obj(8, new DamDevice()); }
        public boolean hasNetwork() { return has(9); }
        public NetworkType getNetwork() { return obj(9, NetworkType.values()[0]); }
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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static BidResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(BidResponse.class, data);
        }

        public boolean hasRespcode() { return has(1); }
        public int getRespcode() { return i32(1); }
        public List<Adobj> getAdobjsList() { return list(2); }
        public int getAdobjsCount() { return list(2).size(); }
        public Adobj getAdobjs(int index) { return this.<Adobj>list(2).get(index); }
        public static final class Builder extends DamModels.Builder<BidResponse> {
            Builder(BidResponse m) {
                super(m);
            }

            public Builder setRespcode(int v) { m.set(1, v); return this; }
            public Builder addAdobjs(Adobj v) { m.add(2, v); return this; }
        }
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static TokenReq parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(TokenReq.class, data);
        }

        public boolean hasPversion() { return has(1); }
        public String getPversion() { return str(1); }
        public boolean hasApp() { return has(2); }
        public DamApp getApp() { return obj(2, new DamApp()); }
        public boolean hasDevice() { return has(3); }
        public DamDevice getDevice() { return obj(3, new DamDevice()); }
        public static final class Builder extends DamModels.Builder<TokenReq> {
            Builder(TokenReq m) {
                super(m);
            }

            public Builder setPversion(String v) { m.set(1, v); return this; }
            public Builder setApp(DamApp v) { m.set(2, v); return this; }
            public Builder setDevice(DamDevice v) { m.set(3, v); return this; }
        }
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static TokenResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(TokenResp.class, data);
        }

        public boolean hasToken() { return has(1); }
        public String getToken() { return str(1); }
        public boolean hasDamid() { return has(2); }
        public String getDamid() { return str(2); }
        public static final class Builder extends DamModels.Builder<TokenResp> {
            Builder(TokenResp m) {
                super(m);
            }

            public Builder setToken(String v) { m.set(1, v); return this; }
            public Builder setDamid(String v) { m.set(2, v); return this; }
        }
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static AppSlot parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(AppSlot.class, data);
        }

        public boolean hasSlotId() { return has(1); }
        public String getSlotId() { return str(1); }
        public boolean hasThirdId() { return has(2); }
        public String getThirdId() { return str(2); }
        public boolean hasThirdAppid() { return has(3); }
        public String getThirdAppid() { return str(3); }
        public boolean hasThirdSlotid() { return has(4); }
        public String getThirdSlotid() { return str(4); }
        public boolean hasPriority() { return has(5); }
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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static AppInfoResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(AppInfoResponse.class, data);
        }

        public List<AppSlot> getSlotsList() { return list(1); }
        public int getSlotsCount() { return list(1).size(); }
        public AppSlot getSlots(int index) { return this.<AppSlot>list(1).get(index); }
        public static final class Builder extends DamModels.Builder<AppInfoResponse> {
            Builder(AppInfoResponse m) {
                super(m);
            }

            public Builder addSlots(AppSlot v) { m.add(1, v); return this; }
        }
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static ClickAction parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(ClickAction.class, data);
        }

        public boolean hasTime() { return has(1); }
        public String getTime() { return str(1); }
        public boolean hasAdid() { return has(2); }
        public String getAdid() { return str(2); }
        public boolean hasSlotid() { return has(3); }
        public String getSlotid() { return str(3); }
        public boolean hasPointx() { return has(4); }
        public float getPointx() { return f32(4); }
        public boolean hasPointy() { return has(5); }
        public float getPointy() { return f32(5); }
        public boolean hasShowTime() { return has(6); }
        public float getShowTime() { return f32(6); }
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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static DownloadAction parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(DownloadAction.class, data);
        }

        public boolean hasTime() { return has(1); }
        public String getTime() { return str(1); }
        public boolean hasAdid() { return has(2); }
        public String getAdid() { return str(2); }
        public boolean hasType() { return has(3); }
        public DownloadActionType getType() { return obj(3, DownloadActionType.values()[0]); }
        public boolean hasProgress() { return has(4); }
        public float getProgress() { return f32(4); }
        public boolean hasTotalbytes() { return has(5); }
        public int getTotalbytes() { return i32(5); }
        public boolean hasSession() { return has(6); }
        public String getSession() { return str(6); }
        public boolean hasSlotid() { return has(7); }
        public String getSlotid() { return str(7); }
        public boolean hasPackage() { return has(8); }
        public String getPackage() { return str(8); }
        public boolean hasVersion() { return has(9); }
        public String getVersion() { return str(9); }
        public boolean hasUrl() { return has(10); }
        public String getUrl() { return str(10); }
        public boolean hasError() { return has(11); }
        public DownloadErrorType getError() { return obj(11, DownloadErrorType.values()[0]); }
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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static UserActionReport parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(UserActionReport.class, data);
        }

        public boolean hasPversion() { return has(1); }
        public String getPversion() { return str(1); }
        public boolean hasAppid() { return has(2); }
        public String getAppid() { return str(2); }
        public boolean hasDamid() { return has(3); }
        public String getDamid() { return str(3); }
        public boolean hasToken() { return has(4); }
        public String getToken() { return str(4); }
        public List<ClickAction> getClickActionsList() { return list(5); }
        public int getClickActionsCount() { return list(5).size(); }
        public ClickAction getClickActions(int index) { return this.<ClickAction>list(5).get(index); }
        public List<DownloadAction> getDnActionsList() { return list(6); }
        public int getDnActionsCount() { return list(6).size(); }
        public DownloadAction getDnActions(int index) { return this.<DownloadAction>list(6).get(index); }
        public static final class Builder extends DamModels.Builder<UserActionReport> {
            Builder(UserActionReport m) {
                super(m);
            }

            public Builder setPversion(String v) { m.set(1, v); return this; }
            public Builder setAppid(String v) { m.set(2, v); return this; }
            public Builder setDamid(String v) { m.set(3, v); return this; }
            public Builder setToken(String v) { m.set(4, v); return this; }
            public Builder addClickActions(ClickAction v) { m.add(5, v); return this; }
            public Builder addDnActions(DownloadAction v) { m.add(6, v); return this; }
        }
    }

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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static ThirdAdAction parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(ThirdAdAction.class, data);
        }

        public boolean hasType() { return has(1); }
        public ThirdAdActionType getType() { return obj(1, ThirdAdActionType.values()[0]); }
        public boolean hasTime() { return has(2); }
        public String getTime() { return str(2); }
        public boolean hasSlotid() { return has(3); }
        public String getSlotid() { return str(3); }
        public boolean hasThirdSlotId() { return has(4); }
        public String getThirdSlotId() { return str(4); }
        public boolean hasAdType() { return has(5); }
        public ThirdAdType getAdType() { return obj(5, ThirdAdType.values()[0]); }
        public boolean hasAppid() { return has(6); }
        public String getAppid() { return str(6); }
        public boolean hasUnique() { return has(7); }
        public String getUnique() { return str(7); }
        public boolean hasErrorNo() { return has(8); }
        public int getErrorNo() { return i32(8); }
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

        public Builder toBuilder() {
            Builder b = newBuilder();
            b.m.copyFrom(this);
            return b;
        }

        public static ThirdAdActionReport parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(ThirdAdActionReport.class, data);
        }

        public boolean hasPversion() { return has(1); }
        public String getPversion() { return str(1); }
        public boolean hasToken() { return has(2); }
        public String getToken() { return str(2); }
        public boolean hasDamid() { return has(3); }
        public String getDamid() { return str(3); }
        public List<ThirdAdAction> getActionsList() { return list(4); }
        public int getActionsCount() { return list(4).size(); }
        public ThirdAdAction getActions(int index) { return this.<ThirdAdAction>list(4).get(index); }
        public static final class Builder extends DamModels.Builder<ThirdAdActionReport> {
            Builder(ThirdAdActionReport m) {
                super(m);
            }

            public Builder setPversion(String v) { m.set(1, v); return this; }
            public Builder setToken(String v) { m.set(2, v); return this; }
            public Builder setDamid(String v) { m.set(3, v); return this; }
            public Builder addActions(ThirdAdAction v) { m.add(4, v); return this; }
        }
    }
}
