/*
 * Round-trips the mimsc packers. Each test fills a message, turns it into bytes with packData, and
 * reads the bytes back with unpackData on a fresh instance, which must return PackData.PACK_RIGHT
 * and restore every field. The cases cover fixed-width strings, a string map, and a list of nested
 * ReadTimes records. They also cover a record carrying a field the reader does not know, truncated
 * or altered bytes, and bytes that end before the optional trailing fields. The byte checks rely
 * on a layout the tests themselves show. Byte 0 holds the field count and byte 1 the first field's
 * type tag. An ImRspEhelpChgSrvMode is 133 bytes through its required fields and 144 in all.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.mobileim.channel.itf.PackData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pack into bytes and unpack into a new instance, for each shape of field the packers use. */
@RunWith(RobolectricTestRunner.class)
public class PackersTest {

    /**
     * Fills all five fields. The negative retcode and timestamp show whether signs survive the
     * byte and long encodings, and onServer is 1 so it differs from the 0xff it has when absent,
     * as in the last test.
     */
    private static ImRspEhelpChgSrvMode srvMode(String uid, String fid) {
        ImRspEhelpChgSrvMode rsp = new ImRspEhelpChgSrvMode();
        rsp.setUid(uid);
        rsp.setFid(fid);
        rsp.setRetcode((byte) -3);
        rsp.setOnServer((byte) 1);
        rsp.setTimestamp(-1234567890123L);
        return rsp;
    }

    @Test
    public void fixedLengthStringsArePaddedOrCutToTheirLength() {
        // Seventy 'f' characters, made by replacing the NUL chars of a fresh char array. That is
        // six more than the 64 the fid comes back as.
        String longFid = new String(new char[70]).replace('\0', 'f');
        byte[] data = srvMode("cnhhupan张三", longFid).packData();
        // 144 is the whole message: 133 bytes through uid, fid and retcode, plus 11 for onServer
        // and timestamp. The uid is shorter than its slot and the fid longer, so the length
        // follows neither string.
        assertEquals(144, data.length);

        ImRspEhelpChgSrvMode out = new ImRspEhelpChgSrvMode();
        assertEquals(PackData.PACK_RIGHT, out.unpackData(data));
        // The uid comes back without its padding, multi-byte characters included.
        assertEquals("cnhhupan张三", out.getUid());
        // Only the first 64 characters of the fid are kept.
        assertEquals(longFid.substring(0, 64), out.getFid());
        assertEquals(-3, out.getRetcode());
        assertEquals(1, out.getOnServer());
        assertEquals(-1234567890123L, out.getTimestamp());
    }

    @Test
    public void mapOfStringsRoundTrips() {
        // A non-ASCII value and a URL full of punctuation check that map keys and values keep
        // their characters.
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("title", "新消息");
        info.put("url", "http://example.com/a?b=1");
        ImNtfEsSysMsg ntf = new ImNtfEsSysMsg();
        ntf.setType((byte) 7);
        ntf.setInfo(info);

        ImNtfEsSysMsg out = new ImNtfEsSysMsg();
        assertEquals(PackData.PACK_RIGHT, out.unpackData(ntf.packData()));
        assertEquals(7, out.getType());
        // HashMap.equals compares entries, so the order in which unpackData inserts them does not
        // matter.
        assertEquals(info, out.getInfo());
    }

    /**
     * Every field derives from n, so two records differ everywhere. For n = 2: timestamp
     * 1700000002, lastmsgTime 3400000000246, msgId Long.MAX_VALUE - 2, which needs all 64 bits.
     * The 0xff byte must come back as -1.
     */
    private static ReadTimes readTimes(String contact, int n) {
        ReadTimes t = new ReadTimes();
        t.setContact(contact);
        t.setTimestamp(1700000000 + n);
        t.setMsgCount(n);
        t.setLastmsgTime(1700000000123L * n);
        t.setLastMessage(new byte[] {1, (byte) n, (byte) 0xff});
        t.setMsgId(Long.MAX_VALUE - n);
        return t;
    }

    /**
     * Compares getter by getter, byte arrays by content and in list order, so unpacking must keep
     * the order the records were packed in.
     */
    private static void assertSameReadTimes(List<ReadTimes> expected, List<ReadTimes> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            ReadTimes e = expected.get(i);
            ReadTimes a = actual.get(i);
            assertEquals(e.getContact(), a.getContact());
            assertEquals(e.getTimestamp(), a.getTimestamp());
            assertEquals(e.getMsgCount(), a.getMsgCount());
            assertEquals(e.getLastmsgTime(), a.getLastmsgTime());
            assertArrayEquals(e.getLastMessage(), a.getLastMessage());
            assertEquals(e.getMsgId(), a.getMsgId());
        }
    }

    @Test
    public void listOfNestedRecordsRoundTrips() {
        ImRspReadTimes rsp = new ImRspReadTimes();
        rsp.setRetcode(-2);
        rsp.setReadTimesList(new ArrayList<ReadTimes>(Arrays.asList(
                readTimes("cnhhupanalice", 1), readTimes("cntaobaobob", 2))));

        ImRspReadTimes out = new ImRspReadTimes();
        assertEquals(PackData.PACK_RIGHT, out.unpackData(rsp.packData()));
        assertEquals(-2, out.getRetcode());
        assertSameReadTimes(rsp.getReadTimesList(), out.getReadTimesList());
    }

    @Test
    public void fieldsANewerRecordAddsAreSkipped() {
        List<ReadTimes> list = Arrays.asList(readTimes("cnhhupanalice", 1), readTimes("cntaobaobob", 2));
        // 256 bytes is more than the hand-built message needs, and the zero bytes left after the
        // second record are passed to unpackData too.
        byte[] buf = new byte[256];
        PackData pack = new PackData();
        pack.resetOutBuff(buf);
        // The outer ImRspReadTimes is written by hand: field count 2, retcode as FT_UINT32 0, then
        // a vector of FT_STRUCT with count 2. This lets a record be altered between its own
        // packData and the next one.
        pack.packByte((byte) 2);
        pack.packByte(PackData.FT_UINT32);
        pack.packInt(0);
        pack.packByte(PackData.FT_VECTOR);
        pack.packByte(PackData.FT_STRUCT);
        pack.packInt(2);
        list.get(0).packData(pack);
        // With one byte per count or type tag and four per int, the header above is 12 bytes, so
        // index 12 is the first record's own field-count byte. It is changed only after packData
        // wrote it; writing it earlier would be overwritten.
        buf[12] = 7; // the first record gets a seventh field: a list of two ints
        // The extra field follows the record's own fields: a vector tag, its element type, the
        // count 2 and the values 5 and 6, all before the second record starts.
        pack.packByte(PackData.FT_VECTOR);
        pack.packByte(PackData.FT_INT32);
        pack.packInt(2);
        pack.packInt(5);
        pack.packInt(6);
        list.get(1).packData(pack);

        ImRspReadTimes out = new ImRspReadTimes();
        // Success with equal records means the reader stepped over the unknown field, using its
        // tag and count, and landed on the second record.
        assertEquals(PackData.PACK_RIGHT, out.unpackData(buf));
        assertSameReadTimes(list, out.getReadTimesList());
    }

    @Test
    public void badDataGivesTheDefinedErrorCodes() {
        byte[] data = srvMode("alice", "bob").packData();
        // 100 bytes end inside the required fields, which need 133, so the length check fails.
        assertEquals(PackData.PACK_LENGTH_ERROR, new ImRspEhelpChgSrvMode().unpackData(Arrays.copyOf(data, 100)));
        byte[] fewFields = data.clone();
        // A count of 2 is fewer than the three required fields, which is a length error even
        // though every byte is present.
        fewFields[0] = 2;
        assertEquals(PackData.PACK_LENGTH_ERROR, new ImRspEhelpChgSrvMode().unpackData(fewFields));
        byte[] wrongType = data.clone();
        // Byte 1 is the first field's type tag. Replacing it with FT_INT32 no longer matches the
        // uid, giving the type-match error.
        wrongType[1] = PackData.FT_INT32;
        assertEquals(PackData.PACK_TYPEMATCH_ERROR, new ImRspEhelpChgSrvMode().unpackData(wrongType));

        // cut inside a nested record
        ImRspReadTimes rsp = new ImRspReadTimes();
        rsp.setReadTimesList(new ArrayList<ReadTimes>(Arrays.asList(readTimes("cnhhupanalice", 1))));
        // 20 bytes end inside the single ReadTimes record, and the nested failure comes out as the
        // whole message's length error.
        assertEquals(PackData.PACK_LENGTH_ERROR, new ImRspReadTimes().unpackData(Arrays.copyOf(rsp.packData(), 20)));
    }

    @Test
    public void dataCutInTheOptionalTailKeepsTheRequiredFields() {
        // 133 bytes end after the required uid, fid and retcode
        byte[] data = Arrays.copyOf(srvMode("alice", "bob").packData(), 133);
        ImRspEhelpChgSrvMode out = new ImRspEhelpChgSrvMode();
        assertEquals(PackData.PACK_RIGHT, out.unpackData(data));
        assertEquals("bob", out.getFid());
        assertEquals(-3, out.getRetcode());
        // Absent optional fields keep the values of a fresh instance: 0xff for onServer and 0 for
        // timestamp.
        assertEquals((byte) 0xff, out.getOnServer());
        assertEquals(0L, out.getTimestamp());
    }
}
