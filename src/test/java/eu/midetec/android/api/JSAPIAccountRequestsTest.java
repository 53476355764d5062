package eu.midetec.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import eu.midetec.engine.api.LocalServices;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;

/** Sign-in, password restore and the partner licence check against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JSAPIAccountRequestsTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServices.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws IOException {
        LocalServices.useServer(server);
    }

    @Test
    public void knownAccountSignsInWithItsApiKeyAndNoSubscription() throws Exception {
        LocalServices.Answer answer = new LocalServices.Answer();
        new JSAPIBMLogin().request("anna@example.lv", "Saule123", "device-1", "uuid-1", answer);
        JSAPIBMLoginItem login = answer.await();
        assertTrue(login.success());
        assertEquals("c2f1e6a4b9d04e83", login.apiKey);
        assertEquals(0, login.subscriptionExpiresDate);
    }

    @Test
    public void unknownAccountOrWrongPasswordIsRefused() throws Exception {
        LocalServices.Answer unknown = new LocalServices.Answer();
        new JSAPIBMLogin().request("nobody@example.lv", "Saule123", "device-1", "uuid-1", unknown);
        JSAPIBMLoginItem refused = unknown.await();
        assertFalse(refused.success());
        assertEquals("", refused.apiKey);

        LocalServices.Answer wrong = new LocalServices.Answer();
        new JSAPIBMLogin().request("anna@example.lv", "saule123", "device-1", "uuid-1", wrong);
        assertFalse(wrong.<JSAPIBMLoginItem>await().success());
    }

    @Test
    public void passwordRestoreAnswersForKnownAndUnknownEmail() throws Exception {
        LocalServices.Answer known = new LocalServices.Answer();
        new JSAPIBMPasswordRestore().request("janis@example.lv", "lv", known);
        assertTrue(known.<JSAPIBMResponseCodeItem>await().success());

        LocalServices.Answer unknown = new LocalServices.Answer();
        new JSAPIBMPasswordRestore().request("nobody@example.lv", "lv", unknown);
        assertNotEquals(0, unknown.<JSAPIBMResponseCodeItem>await().response_code);
    }

    @Test
    public void partnerLicenceIsRefused() throws Exception {
        LocalServices.Answer answer = new LocalServices.Answer();
        new JSAPIDpdLogin().request("partner-user", "device-1", answer);
        JSAPIDpdLoginItem item = answer.await();
        assertFalse(item.access_granted);
        assertEquals(200, item.response_code);
    }
}
