/*
 * Packs a user login token into a fixed binary layout and back, with base64url text as its outward
 * form. The bytes are a magic marker, then the sign version, type and location bytes, then
 * createAt, age and id, and last the name bytes, which fill the rest. getEncode builds the byte
 * array and its text on the first call and keeps both. decode rebuilds a token from either form
 * and keeps the given bytes as that cached data. Times are stored as seconds relative to a fixed
 * offset so that they fit in an int.
 */
package cn.com.pc.cloud.aaa.model;

import java.nio.ByteBuffer;
import java.util.Base64;

public class Token {
    static final byte MAGIC = 0x42; // 起始码
    /**
     * Bytes for magic, version, type and location (1 each), createAt and age (4 each) and id (8),
     * so 20 bytes always come before the name.
     */
    static final int FIX_LEN = 1 + 1 + 1 + 1 + 4 + 4 + 8; // 从start至扩展数据前的定长数据
    // 自定义一个偏移时间，createAt 按此偏移存储秒数
    static final int OFFSET_SECONDS = 1603468800;

    byte signVersion; // 签名秘钥版本（1字节）

    byte type; // 所属系统
    byte location; // 授权来源

    int createAt; // 创建时间 - 相对 OFFSET_SECONDS 的秒数
    int age; // 有效期 - 秒
    long id; // 用户ID（8字节，类型为long）

    String name = ""; // 用户名 - 扩展数据，位于定长数据之后
    private byte[] data; // 整个token二进制数据
    private String encode; // 整个token数据，base64url结果

    public Token() {
        // A new token is stamped with the current time, so setCreateAt is only needed when
        // restoring an earlier value.
        this.createAt = initCreateAt(System.currentTimeMillis());
    }

    public void setSignVersion(int signVersion) {
        this.signVersion = (byte) signVersion;
    }

    public void setType(int type) {
        this.type = (byte) type;
    }

    public void setLocation(int location) {
        this.location = (byte) location;
    }

    public void setCreateAt(int createAt) {
        this.createAt = createAt;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLocation() {
        return location;
    }

    public int getSignVersion() {
        return signVersion;
    }

    public int getCreateAt() {
        return createAt;
    }

    public int getAge() {
        return age;
    }

    static int initCreateAt(long currentTimeMillis) {
        // Converts milliseconds to seconds and subtracts the offset, e.g. 1603468900000 ms gives
        // 1603468900 - 1603468800 = 100.
        return (int) ((currentTimeMillis / 1000L) - OFFSET_SECONDS);
    }

    /**
     * 单位秒 获取token剩余有效时间，校验时用
     *
     * @return 剩余秒数，小于0表示已过期
     */
    public int getTtl() {
        long now = System.currentTimeMillis() / 1000;
        // Remaining time is offset + createAt + age - now. For example, createAt 100, age 3600 and
        // now = offset + 200 give 3500.
        return (int) ((age + createAt) + OFFSET_SECONDS - now);
    }

    /**
     * 获取token过期时间（秒级时间戳）
     */
    public long exp() {
        // Multiplying by 1L makes the sum long arithmetic before the int fields are added.
        return 1L * createAt + OFFSET_SECONDS + age;
    }

    /**
     * 获取token创建时间（秒级时间戳）
     */
    public long iat() {
        return 1L * createAt + OFFSET_SECONDS;
    }

    public byte[] getBinaryData() {
        return data;
    }

    public String getEncode() {
        // Once encode or data is set, later setter calls no longer change the returned text. For a
        // decoded token, the decoded bytes are re-encoded as they are.
        if (encode == null) {
            if (data == null) {
                byte[] names = name.getBytes();
                // The buffer is sized exactly to 20 + name length, so array() returns the whole
                // layout with no unused tail.
                ByteBuffer buffer = ByteBuffer.allocate(FIX_LEN + names.length);
                buffer.put(MAGIC);
                buffer.put(signVersion);
                buffer.put(type);
                buffer.put(location);
                // ByteBuffer writes big-endian by default, which is the order decode reads back.
                buffer.putInt(createAt);
                buffer.putInt(age);
                buffer.putLong(id);
                buffer.put(names);
                this.data = buffer.array();
            }

            encode = Base64.getUrlEncoder().encodeToString(data);
        }

        return encode;
    }

    public static Token decode(String data) {
        // The base64url decoder throws IllegalArgumentException for text that is not valid
        // base64url.
        return decode(Base64.getUrlDecoder().decode(data));
    }


    public static Token decode(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte magic = buffer.get();
        // Any byte array that does not start with the marker byte is rejected before other fields
        // are read.
        if (magic != MAGIC) {
            throw new IllegalArgumentException("Invalid token format!");
        }
        byte signVersion = buffer.get();
        byte type = buffer.get();
        byte location = buffer.get();
        int createAt = buffer.getInt();
        int age = buffer.getInt();
        long id = buffer.getLong();

        // The name is everything after the 20 fixed bytes, so a 20-byte array yields an empty
        // name. Both sides use the platform default charset.
        String name = new String(data, FIX_LEN, data.length - FIX_LEN);

        // The constructor stamps the current time, which the decoded createAt then overwrites.
        Token token = new Token();
        token.signVersion = signVersion;
        token.id = id;
        token.type = type;
        token.location = location;
        token.createAt = createAt;
        token.age = age;
        token.name = name;
        token.data = data;
        return token;
    }
}
