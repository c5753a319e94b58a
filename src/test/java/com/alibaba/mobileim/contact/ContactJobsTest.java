/*
 * Runs the contact manager of a core against ImServer and HttpStandIn. The profile callbacks are
 * set on a core created without login, so the login itself already asks the app for ALICE's own
 * profile. After login, BOB is cached under his bare id, and loadContactInfo fills that cached
 * object from the HTTP profile list and reports it through the cross-contact callback. The
 * account's contact manager then fetches online states, and a second login shows the profile was
 * stored. The rule tests cover no login and a failing profile request.
 */
package com.alibaba.mobileim.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.CoreJobsTestBase;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.lib.presenter.contact.IIMContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.http.HttpStandIn;

/** Contact job: the contact manager of a core against the IM and HTTP stand-ins. */
public class ContactJobsTest extends CoreJobsTestBase {

    @Test
    public void contactsFromCacheAndProfileServerOnlineStatusAndOwnName() {
        // BOB stays logged in and CAROL logs out at once, giving one online and one offline
        // account for the status check.
        peer(BOB);
        peer(CAROL).logout();
        // putFile returns the URL the avatar is served from, which setProfile gives as BOB's
        // avatar.
        String face = HttpStandIn.putFile("wxapi.taobao.com", "bob.png", "image/png", new byte[] {1, 2, 3});
        HttpStandIn.setProfile(longId(BOB), "Bob B", face);
        YWIMCore core = createIMCore();
        YWContactManager contacts = core.getContactManager();
        List<String> asked = new ArrayList<String>();
        // Records every id the core asks the app about. Only ALICE gets an app profile, so the own
        // show name comes from it.
        contacts.setContactProfileCallback(userId -> {
            asked.add(userId);
            return ALICE.equals(userId) ? appContact(ALICE, "Alice A") : null;
        });
        List<IYWContact> updated = new ArrayList<IYWContact>();
        // Collects the contacts a profile load updates.
        contacts.setCrossContactProfileCallback(updated::add);
        login(core, ALICE, PW);
        assertEquals(Collections.singletonList(ALICE), asked);
        assertEquals("Alice A", core.getShowName()); // the own name comes from the app's profile

        IYWContact bob = contacts.getWXIMContact(BOB); // not known yet: cached under its id
        assertEquals(BOB, bob.getUserId());
        assertEquals(BOB, bob.getShowName());
        // Before any load the cached contact shows its bare id and has no avatar.
        assertNull(bob.getAvatarPath());
        // CAROL is asked for too, but only BOB was fetched into the cache, so only his object
        // comes back: the very object held above.
        List<IYWContact> loaded = ok(cb -> contacts.loadContactInfo(Arrays.asList(longId(BOB), longId(CAROL)), cb));
        assertEquals(Collections.singletonList(bob), loaded); // only contacts already known are filled in
        assertEquals(loaded, updated);
        // The load fills the same object in place, so the earlier reference sees the avatar and
        // the profile name.
        assertEquals(face, bob.getAvatarPath());
        assertEquals("Bob B", ((IIMContact) bob).getUserProfileName());

        IYWContact carol = contacts.getWXIMContact(CAROL);
        // Online states come through the account's own contact manager, take long ids, and are
        // written onto the cached contacts.
        ok(cb -> account(core).getContactManager().syncContactsOnlineStatus(Arrays.asList(longId(BOB), longId(CAROL)), cb));
        assertEquals(0, ((IIMContact) bob).getOnlineStatus()); // 0: on line
        assertEquals(1, ((IIMContact) carol).getOnlineStatus());

        // the profile was stored: a new login of the account reads it back into the cache
        ok(cb -> core.getLoginService().logout(cb));
        YWIMCore again = login(ALICE, PW);
        IYWContact stored = again.getContactManager().getWXIMContact(BOB);
        assertEquals(face, stored.getAvatarPath());
        assertEquals("Bob B", ((IIMContact) stored).getUserProfileName());
    }

    // ---- the rules the contact job rests on ----

    @Test
    public void withoutALoginThereIsNoContactAndNoLoad() {
        YWIMCore core = createIMCore();
        YWContactManager contacts = core.getContactManager();
        // Without a login getWXIMContact gives null, and a load fails with error 2.
        assertNull(contacts.getWXIMContact(BOB));
        assertEquals(2, error(cb -> contacts.loadContactInfo(Arrays.asList(longId(BOB)), cb)));
    }

    @Test
    public void aFailingProfileServerIsAnErrorAndTellsTheAppNothing() {
        peer(BOB);
        YWIMCore core = login(ALICE, PW);
        YWContactManager contacts = core.getContactManager();
        List<IYWContact> updated = new ArrayList<IYWContact>();
        contacts.setCrossContactProfileCallback(updated::add);
        IYWContact bob = contacts.getWXIMContact(BOB);
        // the request is tried again once before it fails
        HttpStandIn.failNext("/api/profile/getUserList.json", 0, 500);
        HttpStandIn.failNext("/api/profile/getUserList.json", 0, 500);
        int code = error(cb -> contacts.loadContactInfo(Arrays.asList(longId(BOB)), cb));
        // Only a non-zero code is required; its value comes from the HTTP failure.
        assertTrue("http failure code " + code, code != 0);
        // A failed load tells the cross-contact callback nothing and leaves the cached contact as
        // it was.
        assertTrue(updated.isEmpty());
        assertEquals(BOB, bob.getShowName());
        assertNull(bob.getAvatarPath());
    }

    /**
     * A minimal app-side contact with the test app key and no avatar.
     */
    private static IYWContact appContact(String userId, String name) {
        return new IYWContact() {
            @Override
            public String getUserId() {
                return userId;
            }

            @Override
            public String getAppKey() {
                return APP_KEY;
            }

            @Override
            public String getShowName() {
                return name;
            }

            @Override
            public String getAvatarPath() {
                return null;
            }
        };
    }
}
