/*
 * Checks how AccountUtils handles id strings, where a long id is an eight-character site prefix
 * such as cntaobao, cnhhupan, cnalichn or enaliint followed by the name, and a child account adds
 * ':' and a name. The cases show that cntaobao and cnhhupan are two forms of one account that
 * convert into each other, that other prefixes pass through unchanged, and that an app id chooses
 * the prefix and form an id takes.
 */
package com.alibaba.mobileim.channel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountUtilsTest {

    @Test
    public void taobaoAndHupanFormsOfAnIdConvertAndCompareEqual() {
        assertEquals("cnhhupantom", AccountUtils.tbIdToHupanId("cntaobaotom"));
        assertEquals("cntaobaotom", AccountUtils.hupanIdToTbId("cnhhupantom"));
        // A cnalichn id is neither form, so both conversions return it unchanged.
        assertEquals("cnalichntom", AccountUtils.tbIdToHupanId("cnalichntom"));
        assertEquals("cnalichntom", AccountUtils.hupanIdToTbId("cnalichntom"));

        // equalAccount ignores case and treats the two forms as one id. Two nulls are not equal.
        assertTrue(AccountUtils.equalAccount("cntaobaoTom", "cnhhupantom"));
        assertFalse(AccountUtils.equalAccount("cntaobaotom", "cnalichntom"));
        assertFalse(AccountUtils.equalAccount("cntaobaotom", "cntaobaotim"));
        assertFalse(AccountUtils.equalAccount(null, null));
    }

    @Test
    public void addingAPrefixReplacesTheOtherFormAndKeepsItsOwn() {
        // A bare name gains the prefix, the other form's prefix is swapped, an id already in this
        // form is kept, and the empty string stays empty rather than becoming the bare prefix.
        assertEquals("cntaobaotom", AccountUtils.addCnTaobaoPrefix("tom"));
        assertEquals("cntaobaotom", AccountUtils.addCnTaobaoPrefix("cnhhupantom"));
        assertEquals("cntaobaotom", AccountUtils.addCnTaobaoPrefix("cntaobaotom"));
        assertEquals("cnhhupantom", AccountUtils.addCnhHupanPrefix("tom"));
        assertEquals("cnhhupantom", AccountUtils.addCnhHupanPrefix("cntaobaotom"));
        assertEquals("cnhhupantom", AccountUtils.addCnhHupanPrefix("cnhhupantom"));
        assertEquals("", AccountUtils.addCnTaobaoPrefix(""));
    }

    @Test
    public void shortIdDropsTheSitePrefixOnly() {
        // Only a known prefix is cut. The child part after ':' stays, and a bare name or a phone
        // number is returned as is.
        assertEquals("tom", AccountUtils.getShortUserID("cnhhupantom"));
        assertEquals("shop:tom", AccountUtils.getShortUserID("cntaobaoshop:tom"));
        assertEquals("tom", AccountUtils.getShortUserID("tom"));
        assertEquals("13800138000", AccountUtils.getShortUserID("13800138000"));
        // a plugin sender is known by its short id, a subscription by the digits ending it
        assertEquals("wxdese", AccountUtils.getPluginMsgID("cnhhupanwxdese"));
        assertEquals("12", AccountUtils.getSubMsgID("cnhhupansubmsg12"));
    }

    @Test
    public void childAccountSplitsIntoMainAccountAndChildName() {
        // The main account is everything before ':', or the whole id when there is none. The child
        // name is what follows ':', or the short id when there is no ':'.
        assertEquals("cntaobaoshop", AccountUtils.getMainAccouintId("cntaobaoshop:tom"));
        assertEquals("cntaobaoshop", AccountUtils.getMainAccouintId("cntaobaoshop"));
        assertEquals("tom", AccountUtils.getChildAccountId("cntaobaoshop:tom"));
        assertEquals("shop", AccountUtils.getChildAccountId("cntaobaoshop"));
    }

    @Test
    public void theAppIdChoosesThePrefixAndTheFormOfIds() {
        // App id 2 gives cnhhupan, 31 and 33 give enaliint, 32 gives cnalichn and 3 gives
        // cntaobao.
        assertEquals("cnhhupan", AccountUtils.getPrefixFromAppid(2));
        assertEquals("enaliint", AccountUtils.getPrefixFromAppid(31));
        assertEquals("cnalichn", AccountUtils.getPrefixFromAppid(32));
        assertEquals("enaliint", AccountUtils.getPrefixFromAppid(33));
        assertEquals("cntaobao", AccountUtils.getPrefixFromAppid(3));

        // getLAccountOrId puts the id into the form for that app id: cnhhupan for 2, cntaobao for
        // 3 and 8. For 1 the cnhhupan id is kept as given.
        assertEquals("cnhhupantom", AccountUtils.getLAccountOrId("cntaobaotom", 2));
        assertEquals("cntaobaotom", AccountUtils.getLAccountOrId("cnhhupantom", 3));
        assertEquals("cntaobaotom", AccountUtils.getLAccountOrId("cnhhupantom", 8));
        assertEquals("cnhhupantom", AccountUtils.getLAccountOrId("cnhhupantom", 1));
    }

    @Test
    public void onlyPrefixedPersonAccountsTakeP2PMessages() {
        // Ids with a person-site prefix take P2P messages. A bare name, a chntribe group id and a
        // cnpublic account do not.
        assertTrue(AccountUtils.isSupportP2PImAccount("cnhhupantom"));
        assertTrue(AccountUtils.isSupportP2PImAccount("enaliinttom"));
        assertFalse(AccountUtils.isSupportP2PImAccount("tom"));
        assertFalse(AccountUtils.isSupportP2PImAccount("chntribe123456"));
        assertFalse(AccountUtils.isSupportP2PImAccount("cnpublicnews"));

        // A string of digits or one containing '@' counts as a phone or mail account; a prefixed
        // id does not.
        assertTrue(AccountUtils.isTelOrMailAccount("13800138000"));
        assertTrue(AccountUtils.isTelOrMailAccount("tom@example.com"));
        assertFalse(AccountUtils.isTelOrMailAccount("cnhhupantom"));
    }
}
