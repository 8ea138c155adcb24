/*
 * Robolectric tests of moving a user between devices: by migration code, user account, linked
 * third-party account, QR token, and browser flows. newDevice() wipes the stored preferences and
 * restarts Payment, which then authorizes a new user, while the server keeps every earlier user. A
 * Payment kept from before the switch still acts as the first device. web() starts a browser flow
 * and then feeds the redirect URL back through the host, and the output of that run is kept in
 * opened.
 */
package net.talveren.gamelib.payment.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import net.talveren.gamelib.core.BrowserViewHelper;
import net.talveren.gamelib.core.migration.ThirdPartyLinkResult;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentTestSupport;
import net.talveren.gamelib.payment.PaymentTestSupport.Answer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.UnityHost;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class MigrationTest {
    private UnityHost host;
    private Payment payment;
    // What the host printed for the last "@open", which tests search for the browser launch and
    // the page path.
    private String opened;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost().start();
        newDevice();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A new device, where the game starts afresh and authorizes a new user. */
    private void newDevice() throws Exception {
        // Clearing the "gamelib" preferences drops the stored uuid, so the next authorize creates
        // a new user; commit() writes them at once, before Payment restarts.
        host.activity.getSharedPreferences("gamelib", 0).edit().clear().commit();
        payment = PaymentTestSupport.restart(host.activity, "game1", host.server.url(), Collections.emptyMap());
        ok(l -> payment.authorize("key", l));
    }

    /** The shared call, with an untyped listener that fits every call here. */
    private static Answer call(Consumer<Answer> call) throws InterruptedException {
        // The raw cast lets Answer-typed lambdas stand in for any PaymentListener, whatever its
        // answer type.
        return PaymentTestSupport.call((Consumer) call);
    }

    private static <T> T ok(Consumer<Answer> call) throws InterruptedException {
        Answer answer = call(call);
        assertNull(answer.error);
        // The data is cast to whatever the caller assigns it to, unchecked, after the error was
        // asserted null.
        return (T) answer.data;
    }

    /** Starts a web flow, then the browser comes back with the query. */
    private Answer web(Consumer<Answer> flow, String query) throws Exception {
        return call(l -> {
            // The flow is started first so its callback waits for the redirect that the next step
            // delivers.
            flow.accept(l);
            try {
                opened = host.run("@open " + BrowserViewHelper.getRedirectURL() + "?" + query);
            } catch (Exception e) {
                // A Consumer cannot throw checked exceptions, so a host failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

    private static JSONObject json(Object data) throws Exception {
        return new JSONObject(data.toString());
    }

    @Test
    public void migrationFromAnotherDeviceByCodeOrUserId() throws Exception {
        String uuid = payment.getUuid();
        // The code and both passwords are registered on the first device; the old uuid is the one
        // each later verify must return.
        String code = ok(l -> payment.requestMigrationCode(5000, l));
        ok(l -> payment.registerMigrationPassword("pw", l));
        ok(l -> payment.registerMigrationUserAccount("alice", "pw2", l));

        newDevice();
        assertNotEquals(uuid, payment.getUuid());
        // The wrong password fails with 18001 and leaves the code usable for the right one.
        assertEquals("18001 The password is wrong.", call(l -> payment.verifyMigrationCode(code, "bad", l)).error);
        MigrationCodeVerifyResult result = ok(l -> payment.verifyMigrationCode(code, "pw", l));
        assertEquals(uuid, json(result).getString("uuid"));
        // as Unity hands it back
        MigrationCodeVerifyResult back = new MigrationCodeVerifyResult(result.toString());
        ok(l -> payment.requestMigration(back, l));
        // After migration this run takes over the old uuid, the server's token for it and the
        // stored payment_uuid.
        assertEquals(uuid, payment.getUuid());
        assertEquals(host.server.users.get(uuid).getString("token"), payment.getCore().token);
        assertEquals(uuid, host.activity.getSharedPreferences("gamelib", 0).getString("payment_uuid", ""));
        // The same result a second time fails with 18002, so a migration token works once.
        assertEquals("18002 The migration token is not valid.", call(l -> payment.requestMigration(back, l)).error);

        newDevice();
        // The account takes its own password, pw2, not the migration code's pw.
        assertEquals("18001 The password is wrong.", call(l -> payment.verifyMigrationUserAccount("alice", "pw", l)).error);
        MigrationVerifyResult verified = ok(l -> payment.verifyMigrationUserAccount("alice", "pw2", l));
        // A user-account result is turned into a MigrationCodeVerifyResult through its string and
        // then migrates the same way.
        MigrationCodeVerifyResult byUserId = new MigrationCodeVerifyResult(verified.toString());
        ok(l -> payment.requestMigration(byUserId, l));
        assertEquals(uuid, payment.getUuid());
    }

    @Test
    public void thirdPartyAccounts() throws Exception {
        String uuid = payment.getUuid();
        ok(l -> payment.register3rdPartyUserAccount(1, "fb1", "t1", l));
        ok(l -> payment.register3rdPartyUserAccount(2, "tw1", "t2", l));
        // Registering type 1 again replaces fb1 with fb2, and type 2 is removed, so one account is
        // listed; removing type 2 again fails with 18020.
        ok(l -> payment.register3rdPartyUserAccount(1, "fb2", "t3", l));
        ok(l -> payment.unregister3rdPartyUserAccount(2, l));
        assertEquals("{\"accounts\":[{\"type\":1,\"user_id\":\"fb2\"}]}", ok(payment::request3rdPartyUserAccount).toString());
        assertEquals("18020 The account is not linked.", call(l -> payment.unregister3rdPartyUserAccount(2, l)).error);

        newDevice();
        // On the new device the account verifies only with its latest token, t3, and names the old
        // uuid.
        assertEquals("18001 The password is wrong.", call(l -> payment.verify3rdPartyUserAccount(1, "fb2", "t1", l)).error);
        assertEquals(uuid, json(ok(l -> payment.verify3rdPartyUserAccount(1, "fb2", "t3", l))).getString("uuid"));
        // An account linked to one user cannot be linked to another until
        // clear3rdPartyUserAccount, which answers the old owner's uuid, frees it.
        assertEquals("18021 The account is linked to another user.", call(l -> payment.register3rdPartyUserAccount(1, "fb2", "t3", l)).error);
        assertEquals(uuid, ok(l -> payment.clear3rdPartyUserAccount(1, "fb2", "t3", l)));
        ok(l -> payment.register3rdPartyUserAccount(1, "fb2", "t3", l));
        // fb1 was replaced earlier, so it is no longer linked.
        assertEquals("18020 The account is not linked.", call(l -> payment.verify3rdPartyUserAccount(1, "fb1", "t1", l)).error);
    }

    @Test
    public void qrMigrationFromStartToApproval() throws Exception {
        Payment old = payment;
        String uuid = payment.getUuid();
        ok(payment::initializeMigration);
        ok(l -> payment.generateQrMigrationToken("pw", l));
        String qr = ok(payment::queryQrMigrationToken);

        newDevice();
        // Submitting the old device's QR token is not enough: requestQrMigration keeps failing
        // with 18030 until the account's own device approves.
        ok(l -> payment.requestSimpleQrMigrationSubmit(qr, l));
        assertEquals("18030 QR migration is submitted.", call(payment::requestQrMigration).error);
        // Approval from the new device is refused with 18031; only old, the first device, may
        // approve.
        assertEquals("18031 Not the account's device.", call(l -> payment.requestQrMigrationApproval(qr, l)).error);
        ok(l -> old.requestQrMigrationApproval(qr, l));
        ok(payment::requestQrMigration);
        assertEquals(uuid, payment.getUuid());
        assertEquals(host.server.users.get(uuid).getString("token"), payment.getCore().token);
    }

    @Test
    public void qrMigrationCancelTimeoutAndAccessToken() throws Exception {
        Payment old = payment;
        // Each round generates a new token on the old device, so one ending does not spoil the
        // next.
        ok(l -> old.generateQrMigrationToken("pw", l));
        String first = ok(old::queryQrMigrationToken);
        newDevice();
        ok(l -> payment.requestSimpleQrMigrationSubmit(first, l));
        // Cancelling from the old device makes the new device's request fail with the cancelled
        // message.
        ok(l -> old.requestQrMigrationCancel(first, l));
        assertEquals("18030 QR migration is cancelled.", call(payment::requestQrMigration).error);

        ok(l -> old.generateQrMigrationToken("pw", l));
        String second = ok(old::queryQrMigrationToken);
        // The access-token path checks the password set with the token: "bad" fails, "pw"
        // succeeds.
        assertEquals("18001 The password is wrong.", call(l -> payment.requestQrMigrationAccessToken(second, "bad", l)).error);
        ok(l -> payment.requestQrMigrationAccessToken(second, "pw", l));
        // After a timeout request the migration reports timed out, and initializeMigration on the
        // old device leaves no QR token to query.
        ok(payment::requestQrMigrationTimeout);
        assertEquals("18030 QR migration is timed out.", call(payment::requestQrMigration).error);
        ok(old::initializeMigration);
        assertEquals("18030 QR migration is not found.", call(old::queryQrMigrationToken).error);

        ok(l -> old.generateQrMigrationToken("pw", l));
        String third = ok(old::queryQrMigrationToken);
        // With a valid access token, requestQrMigration completes without an approval step and
        // takes over the old uuid.
        ok(l -> payment.requestQrMigrationAccessToken(third, "pw", l));
        ok(payment::requestQrMigration);
        assertEquals(old.getUuid(), payment.getUuid());
    }

    @Test
    public void captchaTokenAndSecureBridgeJwt() throws Exception {
        // The captcha page opens with type=1, and the captcha_response in the redirect becomes the
        // token.
        String captcha = (String) web(l -> payment.tryCaptchaAuth(1, l), "captcha_response=solved").data;
        assertTrue(opened, opened.contains("startActivity") && opened.contains("/web/captcha?") && opened.contains("type=1"));
        Map<String, String> params = Collections.singletonMap("item", "sword");
        String jwt = ok(l -> payment.requestSecurebridgeJwt(params, true, "site", 1, captcha, l));
        // a captcha token serves once
        assertEquals("18040 The captcha token is not valid.", call(l -> payment.requestSecurebridgeJwt(params, true, "site", 1, captcha, l)).error);

        // The claims come back as a map with the requested item and this user's uuid; expecting
        // another value fails with 18051.
        Map<String, String> claims = ok(l -> payment.validateSecurebridgeJwt(jwt, "{\"item\":\"sword\"}", l));
        assertEquals("sword", claims.get("item"));
        assertEquals(payment.getUuid(), claims.get("uuid"));
        assertEquals("18051 The JWT does not carry item.", call(l -> payment.validateSecurebridgeJwt(jwt, "{\"item\":\"shield\"}", l)).error);
        // Splits header, payload and signature, swaps "sword" for "shield" inside the Base64url
        // payload and keeps the old signature, so validation must fail with 18050.
        String[] parts = jwt.split("\\.");
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                new String(Base64.getUrlDecoder().decode(parts[1])).replace("sword", "shield").getBytes()) + "." + parts[2];
        assertEquals("18050 The JWT is not valid.", call(l -> payment.validateSecurebridgeJwt(forged, "{}", l)).error);
    }

    @Test
    public void webFlowsFinishFromTheirRedirect() throws Exception {
        // The password page is opened for this user's uuid, and result=OK in the redirect counts
        // as success.
        Answer password = web(payment::registerMigrationPasswordByWeb, "result=OK");
        assertNull(password.error);
        assertTrue(opened.contains("/web/migration/password?") && opened.contains("uuid=" + payment.getUuid()));
        assertEquals("u1", json(web(payment::verifyMigrationCodeByWeb, "uuid=u1&migration_token=m1").data).getString("uuid"));
        assertEquals("m2", json(web(payment::verify3rdPartyUserAccountByWeb, "uuid=u2&migration_token=m2").data).getString("migration_token"));
        JSONObject credential = json(web(l -> payment.login3rdPartyUserAccountByWeb(3, l), "user_id=x&password=y").data);
        assertEquals(3, credential.getInt("type"));
        assertEquals("y", credential.getString("password"));
        // error_code and error_message in the redirect become a "code message" error.
        assertEquals("18001 bad", web(payment::verifyMigrationCodeByWeb, "error_code=18001&error_message=bad").error);
        // manage3rdPartyAccountLinks takes a plain callback, so the answer's onSuccess is passed
        // and the redirect's parameters come back as links.
        ThirdPartyLinkResult links = (ThirdPartyLinkResult) web(l -> payment.manage3rdPartyAccountLinks(l::onSuccess), "linked=1").data;
        assertEquals("1", links.toJSONObject().getString("linked"));

        // left open: the flow ends, and a late redirect answers nothing more
        assertFalse(payment.tryExecuteWebUICallback());
        Answer left = new Answer();
        payment.verifyMigrationCodeByWeb(left);
        // Closing an open flow answers true and ends it with WEB_UI_CLOSED.
        assertTrue(payment.tryExecuteWebUICallback());
        assertEquals(Payment.WEB_UI_CLOSED + " The page was closed.", left.error);
        // done is reset so the next assert can tell whether the late redirect answered again.
        left.done = false;
        host.run("@open " + BrowserViewHelper.getRedirectURL() + "?uuid=u1");
        assertFalse(left.done);
        Answer manage = new Answer();
        payment.manage3rdPartyAccountLinks(manage::onSuccess);
        assertTrue(payment.tryExecuteWebUICallback());
        // The link manager, once closed, answers an empty result rather than an error.
        assertEquals("{}", ((ThirdPartyLinkResult) manage.data).toJSONObject().toString());
    }
}
