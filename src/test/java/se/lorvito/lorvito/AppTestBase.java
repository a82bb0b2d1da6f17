package se.lorvito.lorvito;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import se.lorvito.lorvito.db.AppDatabase;
import se.lorvito.lorvito.db.RemoteDB;
import se.lorvito.lorvito.misc.GlobalMapper;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Type;
import stub.server.StubServer;

/**
 * Starts the stub server once and points the app's settings at it; helpers to run the main looper
 * and to sign in as a new user the way the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
// The stub server's TLS runs in this JVM on the JDK's own providers, which Conscrypt on top would break.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", StubServer.STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("lorvito.server", "127.0.0.1:" + server.getPort());
            System.setProperty("lorvito.upload", "http://127.0.0.1:" + server.getUploadPort() + "/uploadFile");
        }
    }

    @Before
    public void realClock() {
        // The framework's clock (DateUtils.isToday) starts at 1970 under Robolectric.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** A PUT to the stub server, as the app sends them; the answer as JSON, or as text. */
    static JsonNode call(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(RemoteDB.URL + path).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return answer.startsWith("{") ? GlobalMapper.getInstance().readTree(answer) : new TextNode(answer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A user of the stub server tied to a new device id; returns its numeric id. */
    static int serverUser(String device) {
        return call("/loginUserid", "timezoneOffset=0&loginUserid=" + device).get("id").asInt();
    }

    static int serverType(int groupId, String name, String weekdays, int every, int startInDays) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, startInDays);
        return call("/addtype", "{\"name\":\"" + name + "\",\"groupId\":" + groupId + ",\"weekdays\":" + (weekdays == null ? "null" : "\"" + weekdays + "\"")
                + ",\"every\":" + every + ",\"startdate\":" + start.getTimeInMillis() + ",\"color\":1}").get("id").asInt();
    }

    /** Another user's device: no prefs, no local database. */
    static void newDevice() {
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        app().deleteDatabase(app().getString(R.string.database));
    }

    /** The launcher on a device whose user id was kept: it signs in by itself and opens MainActivity. */
    static MainActivity startAs(String device) {
        newDevice();
        app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("userid", device).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        return open(MainActivity.class, nextStarted());
    }

    static List<String> names(GroupTypeAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (Type type : adapter.typeList) {
            names.add(type.getName());
        }
        return names;
    }

    static View row(MainActivity main, int rv, int position) {
        RecyclerView list = main.findViewById(rv);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A user with one group and the given setup on the server; returns the device id and group id. */
    static Object[] userWithGroup() {
        String device = "home" + System.nanoTime();
        int uid = serverUser(device);
        int gid = call("/newgroup", "name=Gym&userid=" + uid).get("id").asInt();
        return new Object[] {device, gid, uid};
    }

    static void purchase(MainActivity main) throws Exception {
        main.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), List.of(new Purchase(
                "{\"productId\":\"wwm_week\",\"purchaseToken\":\"t\",\"purchaseState\":0,\"acknowledged\":true}", "sig")));
        waitFor(() -> app().getUserModel().isBought());
    }

    static Global app() {
        return (Global) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, waited for. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull(intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A new user: the launcher, its start button, then the MainActivity it opens. */
    static MainActivity startNewUser() {
        newDevice();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.startButton).performClick();
        return open(MainActivity.class, nextStarted());
    }

    /** Runs a query of the app's Room database off the main thread, as the app does. */
    static <T> T db(Function<AppDatabase, T> query) {
        return CompletableFuture.supplyAsync(() -> {
            AppDatabase db = MainActivity.RoomDB(app());
            try {
                return query.apply(db);
            } finally {
                db.close();
            }
        }).join();
    }
}
