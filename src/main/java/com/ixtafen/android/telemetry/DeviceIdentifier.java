/*
 * Produces one stable device identifier by trying sources in a fixed order: a MediaDrm device
 * unique id, the secure Android id, the advertising id, and last a random UUID kept in shared
 * preferences. The first source that succeeds is used. Each source is turned into a 32-character
 * base-32 id, so results from different sources have the same shape, and the source value is kept
 * alongside as raw. The first resolved Identifier is stored in a static field and returned on
 * later calls without probing the sources again. Resolution refuses to run on the main thread.
 */
package com.ixtafen.android.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Holds only static members; being abstract, it is never instantiated directly.
 */
public abstract class DeviceIdentifier {

    /**
     * Carries the source type code, the derived id and the raw source value; being Parcelable lets
     * it travel inside Intents and Bundles.
     */
    public static final class Identifier implements Parcelable {
        /**
         * Written by cache() with no synchronization, so two threads making a first call at the
         * same time can each run the full resolution.
         */
        private static Identifier cachedInstance = null;
        /**
         * 0 - android id
         * 1 - drm id
         * 2 - ads id
         * 3 - persisted guid
         * other - unknown
         */
        public final int type;
        /**
         * For every source built in this file, a 32-character base-32 string.
         */
        public final String id;
        /**
         * The source value before conversion: the Android id, the DRM bytes in hex, the
         * advertising id, or the persisted UUID string.
         */
        public final String raw;

        public Identifier(int type, String id, String raw) {
            this.type = type;
            this.id = id;
            this.raw = raw;
        }


        /**
         * Publishes this instance as the shared cached result and returns it, so callers can write
         * return x.cache().
         */
        private Identifier cache() {
            cachedInstance = this;
            return this;
        }

        public String getTypeName() {
            switch (type) {
                case 0:
                    return "Android Id";
                case 1:
                    return "Drm Id";
                case 2:
                    return "Android Ads Id";
                case 3:
                    return "GUID";
                default:
                    return "Unknown";
            }
        }

        @Override
        public String toString() {
            return "Identifier{" +
                    "type=" + getTypeName() +
                    ", id='" + id + '\'' +
                    ", raw='" + raw + '\'' +
                    '}';
        }

        public static final Creator<Identifier> CREATOR = new Creator<Identifier>() {
            @Override
            public Identifier createFromParcel(Parcel source) {
                return new Identifier(source);
            }

            @Override
            public Identifier[] newArray(int size) {
                return new Identifier[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes type, then id, then raw; the Identifier(Parcel) constructor must read them back
         * in that same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.type);
            dest.writeString(this.id);
            dest.writeString(this.raw);
        }

        Identifier(Parcel in) {
            this.type = in.readInt();
            this.id = in.readString();
            this.raw = in.readString();
        }
    }

    /**
     * Writes lower-case hex, two digits per byte; Formatter treats a negative byte as unsigned, so
     * {0x0a, -1} gives "0aff".
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Reads the bytes as one unsigned big-endian number, by way of hex so BigInteger stays
     * non-negative, then writes it in radix 32 (0-9, then a-v) and left-pads it with '0'. A
     * 20-byte input holds 160 bits, and 160/5 = 32, so such input always comes out exactly 32
     * characters long. An empty array throws NumberFormatException.
     */
    private static String toBase32(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        final String base32 = new BigInteger(builder.toString(), 16).toString(32);
        if (base32.length() >= 32) return base32;
        builder.setLength(0);
        builder.append(base32);
        while (builder.length() < 32) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }

    /**
     * Keeps exceptions from escaping, because this runs in getDrmIdentifier's finally block, where
     * a throw would replace the method's result.
     */
    private static void releaseDrm(MediaDrm mediaDrm) {
        if (mediaDrm == null) {
            return;
        }
        applyQuietly(m -> releaseDrmInstance((MediaDrm) m, mediaDrm), mediaDrm);
    }

    public interface Applier {
        void apply(Object object);
    }

    private static void applyQuietly(Applier applier, Object object) {
        try {
            applier.apply(object);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns null if the Play services lookup throws, or if the id is null or not in UUID form,
     * so the resolver moves on to the next source.
     */
    static Identifier getAdvertisingIdentifier(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String rawId = info.getId();
            UUID uuid = parseUuid(rawId);
            if (uuid == null) return null;
            return new Identifier(2, hashUuid(uuid, 2), rawId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts only a 16-character value that is not the one excluded string; anything else gives
     * null.
     */
    static Identifier getAndroidIdIdentifier(Context context) {
        try {
            String rawId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (rawId != null &&
                    rawId.length() == 16 && !"9774d56d682e549c".equals(rawId)) {
                // Sixteen hex digits are exactly 64 bits, and longValue keeps every bit, so
                // "ffffffffffffffff" becomes -1L; a non-hex character throws and is caught below.
                long androidId = new BigInteger(rawId, 16).longValue();
                // The 8 id bytes plus 12 zero bytes make the same 20-byte length the other sources
                // use, so toBase32 yields 32 characters.
                byte[] bytes = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
                        .putLong(androidId)
                        .putLong(0)
                        .putInt(0).array();
                return new Identifier(0, toBase32(bytes), rawId);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }



    /**
     * The final fallback, which never returns null: it reuses the UUID stored under
     * device.identifier, or makes and stores a new one when that value is missing or unparsable;
     * apply() writes to disk asynchronously.
     */
    static Identifier getPersistedIdentifier(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("ew.general.parameters", Context.MODE_PRIVATE);
        String rawId = prefs.getString("device.identifier", null);
        UUID uuid = parseUuid(rawId);
        if (uuid == null) {
            uuid = UUID.randomUUID();
            rawId = uuid.toString();
            prefs.edit().putString("device.identifier", rawId).apply();
        }
        return new Identifier(3, hashUuid(uuid, 3), rawId);
    }

    /**
     * @throws IllegalStateException if run on device-main-thread
     */
    public static Identifier getIdentifier(Context context) {
        // The cache is checked before the thread check, so once an identifier is cached,
        // main-thread calls get it without throwing.
        if (Identifier.cachedInstance != null) return Identifier.cachedInstance;
        return resolveIdentifier(context);
    }

    /**
     * @throws IllegalStateException if run on device-main-thread
     */
    private static Identifier resolveIdentifier(Context context) {
        Identifier tempId;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run main thread!");
        }

        // Order is priority: the first non-null result wins and is cached.
        tempId = getDrmIdentifier();
        if (tempId != null) {
            return tempId.cache();
        }
        tempId = getAndroidIdIdentifier(context);
        if (tempId != null) {
            return tempId.cache();
        }
        tempId = getAdvertisingIdentifier(context);
        if (tempId != null) {
            return tempId.cache();
        }
        tempId = getPersistedIdentifier(context);
        return tempId.cache();
    }

    /**
     * Reads the device unique id property from a MediaDrm made for widevineUuid. The id is the
     * base-32 form of its 20-byte SHA-1 digest, and raw is the unhashed bytes in hex. It returns
     * null when the property is empty or anything throws.
     */
    static Identifier getDrmIdentifier() {
        MediaDrm mediaDrmWidevine = null;
        try {
            UUID widevineUuid = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            mediaDrmWidevine = new MediaDrm(widevineUuid);
            byte[] widevineId = mediaDrmWidevine.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (widevineId != null && widevineId.length != 0) {
                return new Identifier(1, toBase32(sha1(widevineId)), toHexString(widevineId));
            } else return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            // Runs after the return value is computed; mediaDrmWidevine is still null if the
            // constructor threw, and releaseDrm allows for that.
            releaseDrm(mediaDrmWidevine);
        }
    }

    private static void releaseDrmInstance(MediaDrm m, MediaDrm mediaDrmWidevine) {
        if (Build.VERSION.SDK_INT >= 28) {
            mediaDrmWidevine.release();
        } else {
            mediaDrmWidevine.release();
        }
    }

    /**
     * Always returns a 20-byte digest; the checked exception is rethrown unchecked carrying only
     * its message.
     */
    public static byte[] sha1(byte[] bytes) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
        return messageDigest.digest(bytes);
    }

    /**
     * Returns null for both null and malformed input instead of throwing.
     */
    private static UUID parseUuid(String s) {
        if (s == null) return null;
        UUID uuid;
        try {
            uuid = UUID.fromString(s);
        } catch (Throwable t) {
            uuid = null;
        }
        return uuid;
    }

    /**
     * Packs the high 64 bits, the low 64 bits and the 4-byte type into 20 bytes without digesting
     * them, so one UUID under types 2 and 3 gives different ids.
     */
    private static String hashUuid(UUID uuid, int type) {
        byte[] bytes = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .putInt(type).array();
        return toBase32(bytes);
    }

}
