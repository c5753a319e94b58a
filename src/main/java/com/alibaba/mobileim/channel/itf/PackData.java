/*
 * Serializes and parses a big-endian binary record format. An instance holds one input buffer with
 * a read cursor and one output buffer with a write cursor, and each pack or unpack call moves the
 * matching cursor past the field it handled. Callers must set a buffer with resetInBuff or
 * resetOutBuff before reading or writing. The pack methods do no capacity checks, so the output
 * buffer must already be large enough. Field types are encoded as a tag byte followed by the
 * nested tags of map and vector elements, and peekField uses these tags to skip a value without
 * decoding it. Static helpers deflate or inflate the body after a header, compute an XOR check
 * byte and a byte-sum check code, and widen signed bytes and shorts to unsigned values.
 */
package com.alibaba.mobileim.channel.itf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class PackData {
    static public final String ENCODE = "utf-8";
    /**
     * Upper limit of 10 MiB (10485760 bytes) that decompressData enforces on both the declared
     * length and the inflated output.
     */
    public static final int MAX_RECORD_SIZE = 1024 * 1024 * 10;
    public static final int COMPRESS_THRESHOLD = 128;

    /**
     * Error codes carried by PackException. Here the unpack methods raise PACK_LENGTH_ERROR for
     * short or negative lengths, and peekField raises PACK_INVALID for an unknown type tag.
     */
    public static final int PACK_RIGHT = 0;
    public static final int PACK_STARTER_ERROR = 1;
    public static final int PACK_VERSION_ERROR = 2;
    public static final int PACK_LENGTH_ERROR = 3;
    public static final int PACK_CHECKCODE_ERROR = 4;
    public static final int PACK_TYPEMATCH_ERROR = 5;
    public static final int PACK_INVALID = 6;
    public static final int PACK_SYSTEM_ERROR = 7;

    /**
     * These tags take the whole tag byte, with no room for a pack mode.
     */
    public static final byte FT_PACK = 0x0;
    public static final byte FT_INT8 = 0x1;
    public static final byte FT_UINT8 = 0x2;
    public static final byte FT_INT16 = 0x3;
    public static final byte FT_UINT16 = 0x4;
    public static final byte FT_INT32 = 0x5;
    public static final byte FT_UINT32 = 0x6;
    public static final byte FT_INT64 = 0x7;
    public static final byte FT_UINT64 = 0x8;
    public static final byte FT_STRUCT = 0x9;
    public static final byte FT_MAP = 0xa;
    public static final byte FT_BOOL = 0xb;
    public static final byte FT_FLOAT = 0xc;
    public static final byte FT_DOUBLE = 0xd;
    public static final byte FT_HASHMAP = 0xe;

    /**
     * String and vector tags use only the high nibble, so the low nibble of their tag byte can
     * carry a pack mode: 0x41 is a string with a one-byte length prefix, and 0x52 is a vector with
     * a two-byte count.
     */
    public static final byte FT_STRING = 0x40;
    public static final byte FT_VECTOR = 0x50;

    /**
     * Read position in inBuffer_; every unpack call reads from here and moves it forward.
     */
    private int inCursor_ = 0;
    private byte[] inBuffer_;
    /**
     * Write position in outBuffer_; every pack call writes at this index and moves it forward.
     */
    private int outCursor_ = 0;
    private byte[] outBuffer_;

    /**
     * Starts parsing the given array from index 0. The field refers to the caller's array itself,
     * so later changes to that array are seen by the unpack methods.
     */
    public void resetInBuff(byte[] buff) {
        inBuffer_ = buff;
        inCursor_ = 0;
    }

    /**
     * Moves the read position without checks; an index past the end makes the next fixed-width
     * unpack call throw PACK_LENGTH_ERROR.
     */
    public void setInCursor(int idx) {
        inCursor_ = idx;
    }

    public void resetOutCursor() {
        outCursor_ = 0;
    }

    /**
     * Moves the write position without checks, so later pack calls overwrite or skip bytes from
     * that index.
     */
    public void setOutCursor(int idx) {
        outCursor_ = idx;
    }

    /**
     * The array must already be big enough for everything that will be packed, since the pack
     * methods never grow it.
     */
    public void resetOutBuff(byte[] buff) {
        outBuffer_ = buff;
        outCursor_ = 0;
    }

    /**
     * Counts UTF-8 bytes, which is what packString writes after its 4-byte length; for example "é"
     * gives 2. Null gives 0, the same length packString writes for null.
     */
    public static int stringLen(String str) {
        try {
            if (str == null) {
                return 0;
            }
            return str.getBytes(ENCODE).length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * XORs the first len bytes together; for example {0x01, 0x03} with len 2 gives 0x02. It
     * returns 0 when len is larger than the array, and also when len is 0.
     */
    public static byte calcLrc(byte[] buff, int len) {
        if (buff.length < len) {
            return 0;
        }
        byte result = 0;
        for (int i = 0; i < len; i++) {
            result ^= buff[i];
        }
        return result;
    }

    /**
     * Deflates everything after the first headLen bytes. The result is the unchanged header, then
     * a 4-byte big-endian length of the deflated data, then that data. The length field plus data
     * is zero-padded up to a multiple of 8; for example, 13 deflated bytes give 17, rounded up to
     * 24, so the result is headLen + 24 bytes.
     */
    public static byte[] compressData(byte[] buff, int headLen) throws IOException {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(byteArray);
        out.write(buff, headLen, buff.length - headLen);
        // finish must run before size() is read; otherwise the deflater's buffered output and
        // trailer would be left out of the count.
        out.finish();
        out.flush();
        out.close();

        int dataLen = byteArray.size();
        int outLen = dataLen + 4;
        if ((outLen % 8) != 0) {
            outLen += (8 - (outLen % 8));
        }

        byte[] result = new byte[outLen + headLen];
        System.arraycopy(buff, 0, result, 0, headLen);
        // From here headLen is used as a write index, and after these four bytes it points to
        // where the deflated data starts.
        result[headLen++] = (byte) (dataLen >> 24);
        result[headLen++] = (byte) (dataLen >> 16);
        result[headLen++] = (byte) (dataLen >> 8);
        result[headLen++] = (byte) (dataLen & 0xff);

        System.arraycopy(byteArray.toByteArray(), 0, result, headLen, dataLen);
        byteArray.close();
        return result;
    }

    /**
     * Reverses compressData: it reads the 4-byte length after the header, inflates the rest of the
     * buffer, and returns the header followed by the inflated bytes, with the length field
     * removed. The inflater stops at the end of the deflate stream, so the zero padding added by
     * compressData is not read.
     */
    public static byte[] decompressData(byte[] buff, int headLen) throws IOException {
        if (headLen < 0 || buff.length < headLen + 4) {
            throw new IOException("PACK_LENGTH_ERROR");
        }
        // The top byte is not widened, so a length with its high bit set comes out negative and is
        // rejected by the check below.
        int dataLen = (buff[headLen++] << 24) + (toUnsigned(buff[headLen++]) << 16)
                + (toUnsigned(buff[headLen++]) << 8) + (toUnsigned(buff[headLen++]));
        // The declared length only sizes the read buffer, and the inflated output need not match
        // it; the declared length and the inflated size are both capped at MAX_RECORD_SIZE.
        if (dataLen < 0 || dataLen > MAX_RECORD_SIZE) {
            throw new IOException("PACK_LENGTH_ERROR");
        }

        byte[] result;
        ByteArrayInputStream byteArray = new ByteArrayInputStream(buff, headLen, buff.length - headLen);
        InflaterInputStream in = new InflaterInputStream(byteArray);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This is only a chunk size: a declared length of 0 still reads in 100-byte chunks.
        byte[] tmpBuff = new byte[dataLen + 100];
        int len = -1;
        while ((len = in.read(tmpBuff)) > 0) {
            // Checked before each write, so an oversized stream is stopped before it is fully
            // buffered.
            if (out.size() + len > MAX_RECORD_SIZE) {
                in.close();
                out.close();
                throw new IOException("PACK_LENGTH_ERROR");
            }
            out.write(tmpBuff, 0, len);
        }

        in.close();
        byte[] outByte = out.toByteArray();
        // headLen was advanced past the length field, so this gives back the header size; for
        // example, a 10-byte header leaves headLen at 14 and copies 10 bytes.
        int resultLen = headLen - 4;
        result = new byte[resultLen + outByte.length];
        System.arraycopy(buff, 0, result, 0, resultLen);
        System.arraycopy(outByte, 0, result, resultLen, outByte.length);
        out.close();
        return result;
    }

    /**
     * Widens a signed byte to the range 0..255; for example (byte) 0xF0, which is -16, becomes
     * 240.
     */
    public static short toUnsigned(byte val) {
        short result = (short) val;
        if (val < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Widens a signed short to the range 0..65535; for example -1 becomes 65535.
     */
    public static int toUnsigned(short val) {
        int result = val;
        if (val < 0) {
            result += 65536;
        }
        return result;
    }

    /**
     * Sums the unsigned bytes from offset to the end into a short, so the total wraps modulo
     * 65536; for example 300 bytes of 0xFF sum to 76500, stored as 10964.
     */
    public static short calcCheckCode(byte[] buff, int offset) {
        short result = 0;
        for (int idx = offset; idx < buff.length; idx++) {
            result += toUnsigned(buff[idx]);
        }
        return result;
    }

    /**
     * The fixed-width readers check the remaining length before touching the cursor, so a failed
     * read leaves the cursor where it was.
     */
    public byte unpackByte() throws PackException {
        if (inBuffer_.length < (inCursor_ + 1)) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }
        return inBuffer_[inCursor_++];
    }

    public short unpackShort() throws PackException {
        if (inBuffer_.length < (inCursor_ + 2)) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }
        // Only the high byte keeps its sign and the low byte is widened, so 0x01 0xFF decodes to
        // 511 rather than 255.
        return (short) ((inBuffer_[inCursor_++] << 8) + toUnsigned(inBuffer_[inCursor_++]));
    }

    public int unpackInt() throws PackException {
        if (inBuffer_.length < (inCursor_ + 4)) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }
        // Same pattern over four bytes; for example 0xFF 0xFF 0xFF 0xFE decodes to -2.
        return (inBuffer_[inCursor_++] << 24) + (toUnsigned(inBuffer_[inCursor_++]) << 16)
                + (toUnsigned(inBuffer_[inCursor_++]) << 8) + (toUnsigned(inBuffer_[inCursor_++]));
    }

    public float unpackFloat() throws PackException {
        // Reinterprets the four bytes written by packFloat as IEEE 754 bits.
        return Float.intBitsToFloat(unpackInt());
    }

    public long unpackLong() throws PackException {
        if (inBuffer_.length < (inCursor_ + 8)) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }
        // The casts to long come before the shifts; otherwise an int shift by 56 would act as a
        // shift by 24.
        return ((long) inBuffer_[inCursor_++] << 56) + ((long) toUnsigned(inBuffer_[inCursor_++]) << 48)
                + ((long) toUnsigned(inBuffer_[inCursor_++]) << 40) + ((long) toUnsigned(inBuffer_[inCursor_++]) << 32)
                + ((long) toUnsigned(inBuffer_[inCursor_++]) << 24) + ((long) toUnsigned(inBuffer_[inCursor_++]) << 16)
                + ((long) toUnsigned(inBuffer_[inCursor_++]) << 8) + (long) toUnsigned(inBuffer_[inCursor_++]);
    }

    public double unpackDouble() throws PackException {
        return Double.longBitsToDouble(unpackLong());
    }

    /**
     * Reads a 4-byte length and then that many bytes. A length of 0 gives null rather than an
     * empty array, matching what packBytes writes for null. A bad length throws after the length
     * field has already been consumed.
     */
    public byte[] unpackBytes() throws PackException {
        int len = unpackInt();
        if (len == 0) {
            return null;
        }
        if (len < 0 || inBuffer_.length - inCursor_ < len) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }
        byte[] result = new byte[len];
        System.arraycopy(inBuffer_, inCursor_, result, 0, len);
        inCursor_ += len;
        return result;
    }
    /**
     * Prefixes for modes 1 and 2 are read as unsigned, so a prefix byte of 0xC8 means 200. A
     * resulting length of 0 returns null.
     */
    public byte[] unpackBytes(int len, int packMode) throws PackException {
        int trueLen = 0;
        switch (packMode) {
            case 0: // fixed length, 0 means the rest of the buffer
                trueLen=(len==0)?(inBuffer_.length-inCursor_):len;
                break;
            case 1: // byte length prefix
                trueLen = toUnsigned(unpackByte());
                break;
            case 2: // short length prefix
                trueLen = toUnsigned(unpackShort());
                break;
            default:
                trueLen = unpackInt();
                break;
        }
        if (trueLen == 0) {
            return null;
        }
        if (inBuffer_.length < (inCursor_ + trueLen)) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }
        byte[] result = new byte[trueLen];
        System.arraycopy(inBuffer_, inCursor_, result, 0, trueLen);
        inCursor_ += trueLen;
        return result;
    }

    /**
     * Uses the same framing as unpackBytes, decoded as UTF-8. If decoding throws, the result stays
     * null, but the cursor still moves past len bytes.
     */
    public String unpackString() throws PackException {
        int len = unpackInt();
        if (len == 0) {
            return null;
        }
        if (len < 0 || inBuffer_.length - inCursor_ < len) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }
        String result = null;
        try {
            result = new String(inBuffer_, inCursor_, len, ENCODE);
        } catch (Exception e) {
        }
        inCursor_ += len;
        return result;
    }
    
    /**
     * In fixed-length mode, trailing zero bytes are stripped: a 4-byte field holding 'a' 'b' 0 0
     * gives "ab" and still advances the cursor by 4, while an all-zero field gives null.
     */
    public String unpackString(int len, int packMode) throws PackException {
        int trueLen = 0;
        switch (packMode) {
            case 0: // fixed length, 0 means the rest of the buffer
                trueLen=(len==0)?(inBuffer_.length-inCursor_):len;
                break;
            case 1: // byte length prefix
                trueLen = toUnsigned(unpackByte());
                break;
            case 2: // short length prefix
                trueLen = toUnsigned(unpackShort());
                break;
            default:
                trueLen = unpackInt();
                break;
        }
        if (trueLen == 0) {
            return null;
        }
        if (inBuffer_.length < (inCursor_ + trueLen)) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }
        String result = null;
        int strLen = trueLen;
        while (packMode == 0 && strLen > 0 && inBuffer_[inCursor_ + strLen - 1] == 0) {
            strLen--; // a fixed-length field is zero padded: the padding is not part of the string
        }
        try {
            if (strLen > 0) result = new String(inBuffer_, inCursor_, strLen, ENCODE);
        } catch (Exception e) {
        }
        // The cursor moves by the full field width, padding included, so the next field is read
        // from the right place.
        inCursor_ += trueLen;
        return result;
    }

    /**
     * Skips one value of the given type and returns how many bytes it spanned. Fixed-width types
     * and string bodies are added through addLen. Containers read their counts through the unpack
     * methods and recurse into each element, moving the cursor as they go. The end-of-buffer check
     * runs only after addLen is applied.
     */
    public int peekField(FieldType fieldType) throws PackException {
        int startIdx = inCursor_;
        int addLen = 0;

        switch (fieldType.baseType_) {
            case FT_INT8:
            case FT_UINT8:
            case FT_BOOL: {
                addLen = 1;
                break;
            }
            case FT_INT16:
            case FT_UINT16: {
                addLen = 2;
                break;
            }
            case FT_INT32:
            case FT_UINT32:
            case FT_FLOAT:
            {
                addLen = 4;
                break;
            }
            case FT_INT64:
            case FT_UINT64:
            case FT_DOUBLE:
            {
                addLen = 8;
                break;
            }
            case FT_STRUCT: {
                // A struct is a one-byte member count followed by members that each begin with
                // their own type tag, which the no-argument peekField reads.
                int n = toUnsigned(unpackByte());
                for (int i = 0; i < n; i++) {
                    peekField();
                }
                break;
            }
            // A map count is one unsigned byte, so at most 255 pairs; FT_HASHMAP uses a 4-byte
            // count instead. Keys and values carry no tags, and their types come from subType_.
            case FT_MAP: {
                int n = toUnsigned(unpackByte());
                FieldType keyType = fieldType.subType_.get(0);
                FieldType valType = fieldType.subType_.get(1);
                for (int i = 0; i < n; i++) {
                    peekField(keyType);
                    peekField(valType);
                }
                break;
            }
            case FT_HASHMAP: {
                int n = unpackInt();
                FieldType keyType = fieldType.subType_.get(0);
                FieldType valType = fieldType.subType_.get(1);
                for (int i = 0; i < n; i++) {
                    peekField(keyType);
                    peekField(valType);
                }
                break;
            }
            case FT_STRING: {
                // A string tag with no mode nibble (packMode_ 0) is skipped as a 4-byte length
                // prefix, the layout packString(String) writes.
                if (fieldType.packMode_ == 1) {
                    addLen = toUnsigned(unpackByte());
                } else if (fieldType.packMode_ == 2) {
                    addLen = toUnsigned(unpackShort());
                } else {
                    addLen = unpackInt();
                }
                break;
            }

            // The vector count uses the same prefix widths as strings; elements are untagged and
            // typed by the single subtype.
            case FT_VECTOR: {
                int n = 0;
                if (fieldType.packMode_ == 1) {
                    n = toUnsigned(unpackByte());
                } else if (fieldType.packMode_ == 2) {
                    n = toUnsigned(unpackShort());
                } else {
                    n = unpackInt();
                }
                FieldType valType = fieldType.subType_.get(0);
                for (int i = 0; i < n; i++) {
                    peekField(valType);
                }
                break;
            }
            default: {
                throw new PackException(PackData.PACK_INVALID, "PACK_INVALID");
            }
        }

        // Containers reach this point with addLen 0, because their recursion already moved the
        // cursor.
        inCursor_ += addLen;
        if (inBuffer_.length < inCursor_) {
            throw new PackException(PACK_LENGTH_ERROR, "PACK_LENGTH_ERROR");
        }

        // The span includes tags and prefixes read inside the value, but not the tag that
        // peekField() reads before calling this method.
        return inCursor_ - startIdx;
    }

    /**
     * Reads a tag byte and then, for maps and vectors, their element types recursively; for
     * example 0x0a 0x05 0x41 is a map from FT_INT32 to strings with one-byte length prefixes.
     */
    public FieldType unpackFieldType() throws PackException {
        FieldType fieldType = new FieldType();
        byte val = unpackByte();
        // Tags of 0x80 and above are negative as Java bytes, so they land in the else branch and
        // later make peekField throw PACK_INVALID.
        if (val >= FT_STRING) {
            fieldType.baseType_ = (byte) (val & 0xf0);
            fieldType.packMode_ = (val & 0xf);
        } else {
            fieldType.baseType_ = val;
            fieldType.packMode_ = 0;
        }

        switch (fieldType.baseType_) {
            case FT_MAP:
            case FT_HASHMAP: {
                fieldType.subType_ = new ArrayList<FieldType>(2);
                fieldType.subType_.add(unpackFieldType());
                fieldType.subType_.add(unpackFieldType());
                break;
            }
            case FT_VECTOR: {
                fieldType.subType_ = new ArrayList<FieldType>(1);
                fieldType.subType_.add(unpackFieldType());
                break;
            }
            default: {
                break;
            }
        }
        return fieldType;
    }

    /**
     * Skips a self-describing value: first its tag, then the value itself.
     */
    public void peekField() throws PackException {
        peekField(unpackFieldType());
    }

    /**
     * There is no capacity check here; outBuffer_ must have room at outCursor_.
     */
    public void packByte(byte val) {
        outBuffer_[outCursor_++] = val;
    }

    /**
     * Big-endian, so 511 is written as 0x01 0xFF, the order unpackShort reads.
     */
    public void packShort(short val) {
        outBuffer_[outCursor_++] = (byte) (val >> 8);
        outBuffer_[outCursor_++] = (byte) (val & 0xff);
    }

    public void packInt(int val) {
        outBuffer_[outCursor_++] = (byte) (val >> 24);
        outBuffer_[outCursor_++] = (byte) (val >> 16);
        outBuffer_[outCursor_++] = (byte) (val >> 8);
        outBuffer_[outCursor_++] = (byte) (val & 0xff);
    }

    /**
     * Each cast to byte keeps only the low 8 bits of the shifted value, with the most significant
     * byte first.
     */
    public void packLong(long val) {
        outBuffer_[outCursor_++] = (byte) (val >> 56);
        outBuffer_[outCursor_++] = (byte) (val >> 48);
        outBuffer_[outCursor_++] = (byte) (val >> 40);
        outBuffer_[outCursor_++] = (byte) (val >> 32);
        outBuffer_[outCursor_++] = (byte) (val >> 24);
        outBuffer_[outCursor_++] = (byte) (val >> 16);
        outBuffer_[outCursor_++] = (byte) (val >> 8);
        outBuffer_[outCursor_++] = (byte) (val & 0xffL);
    }

    /**
     * Writes the raw IEEE 754 bits, so NaN and negative zero round-trip through unpackFloat.
     */
    public void packFloat(float val) {
        packInt(Float.floatToIntBits(val));
    }

    public void packDouble(double val) {
        packLong(Double.doubleToLongBits(val));
    }

    /**
     * Null and an empty array both write length 0, which unpackBytes reads back as null.
     */
    public void packBytes(byte[] buff) {
        if (buff == null) {
            packInt(0);
        } else {
            int len = buff.length;
            packInt(len);
            System.arraycopy(buff, 0, outBuffer_, outCursor_, len);
            outCursor_ += len;
        }
    }
    /**
     * This is the writer for unpackBytes(len, packMode). Mode 1 and 2 prefixes hold only the low 8
     * or 16 bits of the length, so data must stay under 256 or 65536 bytes to read back intact.
     */
    public void packBytes(byte[] buff, int len, int packMode) {
        int srcLen = 0;
        if (buff == null) {
            switch (packMode) {
                case 0: // fixed length, zero filled
                    Arrays.fill(outBuffer_, outCursor_, outCursor_+len, (byte)0);
                    outCursor_+=len;
                    return;
                case 1: // byte length prefix
                    packByte((byte)0);
                    return;
                case 2: // short length prefix
                    packShort((short)0);
                    return;
                default:
                    packInt(0);
                    return;
            }
        } else {
            srcLen = buff.length;
            switch (packMode) {
                case 0: // fixed length, truncated or zero padded
                    // For example, 2 bytes into a len of 4 writes b0 b1 0 0.
                    if(srcLen<len){
                        System.arraycopy(buff, 0, outBuffer_, outCursor_, srcLen);
                        for(int i=srcLen;i<len;i++){
                            outBuffer_[outCursor_+i]=0;
                        }
                    }else{
                        System.arraycopy(buff, 0, outBuffer_, outCursor_, len);
                    }
                    outCursor_+=len;
                    return;
                case 1: // byte length prefix
                    packByte((byte) srcLen);
                    break;
                case 2: // short length prefix
                    packShort((short) srcLen);
                    break;
                default:
                    packInt(srcLen);
                    break;
            }
        }
        // Only modes 1 and 2 and the default mode with a non-null array get here, after their
        // prefix; mode 0 and all null cases have already returned.
        System.arraycopy(buff, 0, outBuffer_, outCursor_, srcLen);
        outCursor_ += srcLen;
    }

    /**
     * Both null and the empty string write length 0, and unpackString reads either back as null.
     */
    public void packString(String str) {
        try {
            if (str == null) {
                packInt(0);
            } else {
                byte[] buff = str.getBytes(ENCODE);
                packBytes(buff);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Null is passed to packBytes as a null array, so mode 0 writes len zero bytes, which
     * unpackString(len, 0) reads back as null.
     */
    public void packString(String str, int len, int packMode) {
        try {
            if (str == null) {
                packBytes(null,len,packMode);
            } else {
                byte[] buff = str.getBytes(ENCODE);
                packBytes(buff,len,packMode);
            }
        } catch (Exception e) {
        }
    }

    /**
     * For strings and vectors, only pack modes 1 and 2 are folded into the tag's low nibble. Any
     * other mode writes the bare tag, which unpackFieldType reads back as mode 0.
     */
    public void packFieldType(FieldType ftype) {
        byte val = ftype.baseType_;
        if (ftype.baseType_ >= FT_STRING) {
            if (ftype.packMode_ == 1
                    || ftype.packMode_ == 2) {
                val = (byte) (ftype.baseType_ + ftype.packMode_);
            } else {
                val = ftype.baseType_;
            }
        }
        packByte(val);
        // Element types follow the tag in the order unpackFieldType expects: the key type, then
        // the value type, for maps.
        switch (ftype.baseType_) {
            case FT_MAP:
            case FT_HASHMAP: {
                packFieldType(ftype.subType_.get(0));
                packFieldType(ftype.subType_.get(1));
                break;
            }
            case FT_VECTOR: {
                packFieldType(ftype.subType_.get(0));
                break;
            }
            default: {
                break;
            }
        }
    }
}
