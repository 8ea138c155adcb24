/*
 * Tests the core helpers under Robolectric through UnityHost, which runs an expression as Unity
 * would and returns what it printed, with results shown as "= value". Dev logs that GLDev posts
 * are collected by the host's server in host.server.devLogs. awaitLogs polls that list, and
 * describe turns it into short words for comparing order. setUp clears GLDev's static queues and
 * starts a fresh host for each test, and tearDown stops it.
 */
package net.talveren.gamelib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        // GLDev keeps its queues in static fields that outlive a test, so they are emptied here.
        // Logging is switched off first because the log test expects dev support to start off.
        GLDev.enableLog(false);
        GLDev.pendingLogs.clear();
        GLDev.activeTransactions.clear();
        GLDev.activeRequests.clear();
        host = new UnityHost().start();
    }

    @After
    public void tearDown() {
        GLDev.enableLog(false);
        // Switching logging off again leaves dev support off for the next test, since GLDev's
        // state is static.
        host.stop();
    }

    @Test
    public void devSupportSwitchKeepsOnlySavedChoices() throws Exception {
        assertTrue(host.run("GamelibApi.setDevSupport(activity, true, true)").isEmpty() == false);
        assertTrue(host.run("GamelibApi.isDevSupport()").contains("= true"));
        host.run("GamelibApi.setDevSupport(activity, false)");
        assertTrue(host.run("GamelibApi.isDevSupport()").contains("= false"));
        // the unsaved switch leaves the stored "on"
        assertTrue(host.run("GamelibApi.getDevSupportFlagFormStorage(activity, false)").contains("= true"));
        host.run("GamelibApi.setDevSupport(activity, false, true)");
        // Once "off" is saved, the stored value wins over the fallback true passed as the second
        // argument.
        assertTrue(host.run("GamelibApi.getDevSupportFlagFormStorage(activity, true)").contains("= false"));
        // any other stored value falls back to the flag given
        host.run("GamelibApi.setExtraData(activity, \"devSupport\", \"maybe\")");
        assertTrue(host.run("GamelibApi.getDevSupportFlagFormStorage(activity, true)").contains("= true"));
    }

    @Test
    public void extraDataIsKeptAndEmptyWhenNeverSet() throws Exception {
        host.run("GamelibApi.setExtraData(activity, \"v4\", \"1\")");
        assertTrue(host.run("GamelibApi.getExtraData(activity, \"v4\")").contains("= 1"));
        // A key that was never set prints as an empty value, so "= " is followed directly by the
        // newline.
        assertTrue(host.run("GamelibApi.getExtraData(activity, \"none\")").contains("= \n"));
    }

    @Test
    public void devLogsReachTheEndpointInOrderAndFailedPostsAreSentAgain() throws Exception {
        GLDev.startTransaction("Test.api");
        // The not-found transaction is one shared object compared by reference. While dev support
        // is off, startTransaction records nothing, so the lookup returns it.
        assertTrue("nothing is logged while dev support is off", GLDev.findTransactionLog("Test.api") == GLDev.getNotFoundTransaction());
        host.run("GamelibApi.setDevSupport(activity, true)");
        GLDev.startTransaction("Test.api", "start");
        GLDev.errorLog("broken");
        GLDev.startRequestLog("http://127.0.0.1/v1.0/user/get", "h", "req", "Test.api");
        GLDev.endRequestLog("http://127.0.0.1/v1.0/user/get", "200");
        // Waiting for the first three posts (start, error, request) before failing the transaction
        // makes the failure the fourth entry.
        awaitLogs(3);
        GLDev.findTransactionLog("Test.api").failure(3, "bad");
        List<JSONObject> logs = awaitLogs(4);
        assertEquals("tran start error request tran NG", describe(logs));
        // The request was logged with a full URL, but the posted req_url keeps only the path.
        assertEquals("/v1.0/user/get", logs.get(2).getString("req_url"));
        assertEquals(logs.get(0).getString("tran_id"), logs.get(2).getString("tran_id"));
        assertEquals("code=3, msg=bad", logs.get(3).getString("end_msg"));

        // nothing listens there: the finished transaction's post fails, then goes again once the
        // endpoint answers, before the entry queued behind it
        int closedPort;
        // Binding port 0 lets the system pick a free port. Closing the socket leaves that port
        // with no listener, so posts to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String endpoint = GLDev.Properties.get(GLDev.PARAM_DEV_ENDPOINT);
        GLDev.Properties.put(GLDev.PARAM_DEV_ENDPOINT, "http://127.0.0.1:" + closedPort + "/develop/log");
        GLDev.startTransaction("Test.again", "", false);
        GLDev.findTransactionLog("Test.again").success();
        GLDev.errorLog("again");
        // The one-second wait gives the finished transaction's post time to fail against the
        // closed port before the real endpoint is restored.
        Thread.sleep(1000);
        GLDev.Properties.put(GLDev.PARAM_DEV_ENDPOINT, endpoint);
        // Six is exact, 4 earlier plus 2 here, so the failed post must be sent once more and not
        // twice.
        logs = awaitLogs(6);
        assertEquals("tran OK error", describe(logs.subList(4, 6)));
        assertEquals("again", logs.get(5).getString("end_msg"));
    }

    @Test
    public void messagesReachTheListener() throws Exception {
        // dispatch delivers at once, so the listener's line is already in this call's output.
        assertTrue(host.run("MessageDispatcher.dispatch(1, \"now\")").contains("onMessage 1 now"));
        MessageDispatcher.getInstance().dispatchMain(2, "main");
        MessageDispatcher.getInstance().dispatchMain(3, "later", 1000);
        String out = host.run("MessageDispatcher.dispatchMain(4, \"last\", 2000)");
        // The regex needs messages 2, 3 and 4 in that order in this one output, although 2 and 3
        // were queued outside the host call.
        assertTrue(out, out.matches("(?s).*onMessage 2 main.*onMessage 3 later.*onMessage 4 last.*"));
    }

    @Test
    public void customTabsOpenTheUrlOverUnitysActivity() throws Exception {
        String out = host.run("CustomTabs.launch(\"https://example.com/news\")");
        assertTrue(out, out.contains("startActivity https://example.com/news"));
    }

    private List<JSONObject> awaitLogs(int count) throws InterruptedException {
        // Polls every 50 ms, at most 300 times (about 15 seconds), and stops early once count
        // entries arrive. The exact-size assert then also fails on extra entries.
        for (int i = 0; i < 300 && host.server.devLogs.size() < count; i++) {
            Thread.sleep(50);
        }
        // The list is locked while it is checked and copied, so the returned snapshot has the size
        // just asserted.
        synchronized (host.server.devLogs) {
            assertEquals(count, host.server.devLogs.size());
            return new ArrayList<>(host.server.devLogs);
        }
    }

    private static String describe(List<JSONObject> logs) {
        StringBuilder text = new StringBuilder();
        for (JSONObject log : logs) {
            // A tran entry adds its result, or "start" when result is empty. Other types add only
            // their type. For example, a failed transaction after an error gives "error tran NG".
            String result = log.optString("result");
            text.append(text.length() == 0 ? "" : " ").append(log.optString("type"))
                    .append(log.optString("type").equals("tran") ? " " + (result.isEmpty() ? "start" : result) : "");
        }
        return text.toString();
    }
}
