/*
 * Tests GDLog's queue. Each log is first stored as a JSON row in the logInfo table of the gdlog_db
 * SQLite database, then uploaded to the server's logger.do path, and the row is deleted once the
 * upload succeeds. queued() reads the table directly, and waitFor() runs the main looper until a
 * condition holds, so a test can watch a row appear and then go. Custom logs upload on their own
 * after a delay, while UI logs wait for startSendLog(). Destroying the activity stops the uploads.
 */
package com.lanralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanralor.plugin.GDPluginChannel;
import com.lanralor.server.log.GDLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Log queue in SQLite and its upload to the server's logger. */
public class LogUploadTest extends GameTestBase {

    /**
     * This prefix marks the server's printed upload lines; the rest of each line holds the
     * uploaded data followed by the reply.
     */
    private static final String UPLOADS = "server /usercenter/logger.do ";

    /** The queued rows' data, oldest first. */
    private List<JSONObject> queued() {
        List<JSONObject> rows = new ArrayList<>();
        // The database is opened read-only, so inspecting the queue never changes it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("gdlog_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("select data from logInfo order by _id", null)) {
            while (c.moveToNext()) {
                rows.add(new JSONObject(c.getString(0)));
            }
        } catch (JSONException e) {
            // A row that is not JSON fails the test.
            throw new AssertionError(e);
        }
        return rows;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    private static boolean waitFor(BooleanSupplier condition) throws Exception {
        // The deadline is five seconds; each round runs the looper once through settle() and
        // checks the condition again.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle();
        }
        return true;
    }

    @Test
    public void customLogIsQueuedUploadedAndDeleted() throws Exception {
        // The row is written at once, before any upload, so it can be read without settle().
        GDLog.getInstance().doSendCustomLog(new JSONObject().put("CustomGameLog", "level 3 cleared"));

        List<JSONObject> rows = queued();
        assertEquals(1, rows.size());
        // Custom logs are queued with act 1005 and their text under gameLog; the guid ties the row
        // to its upload.
        assertEquals(1005, rows.get(0).getInt("act"));
        assertEquals("level 3 cleared", rows.get(0).getString("gameLog"));
        String guid = rows.get(0).getString("guid");

        assertTrue(waitFor(() -> queued().isEmpty()));
        List<String> uploads = printed(UPLOADS);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).contains("\"guid\":\"" + guid + "\""));
        // The printed line ends with the server's reply, code 0 and the same guid.
        assertTrue(uploads.get(0).endsWith("{\"code\":0,\"guid\":\"" + guid + "\"}"));
    }

    @Test
    public void rowIsKeptWhenTheServerIsUnreachable() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        GDPluginChannel.configSDK("{\"serverIP\":\"http://127.0.0.1:" + closed + "\"}");
        GDLog.getInstance().doSendCustomLog(new JSONObject().put("CustomGameLog", "offline"));

        // A GDLog.BASE_TAG message beginning "msg = " shows that the upload failed.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag(GDLog.BASE_TAG).stream()
                .anyMatch(item -> item.msg.startsWith("msg = ")))); // the upload failed
        // The failed upload leaves the row in the queue.
        assertEquals(1, queued().size());
    }

    @Test
    public void destroyingTheActivityStopsTheUploads() throws Exception {
        GDLog.getInstance().doSendCustomLog(new JSONObject().put("CustomGameLog", "bye"));
        // The activity is destroyed before the first upload is due, so nothing is sent and the row
        // stays.
        game.pause().stop().destroy();

        Thread.sleep(2000); // the first upload was due after one second
        assertTrue(printed(UPLOADS).isEmpty());
        assertEquals(1, queued().size());
    }

    @Test
    public void uiLogWaitsForStartSendLog() throws Exception {
        GDLog.getInstance().doSendGoodUILog(new JSONObject().put("page", "shop"));
        // UI logs are queued with act 1006.
        assertEquals(1006, queued().get(0).getInt("act"));
        // Two seconds is past the delay that custom logs wait, yet no UI log is uploaded.
        Thread.sleep(2000);
        assertTrue(printed(UPLOADS).isEmpty());

        // startSendLog() releases the waiting row for upload.
        GDLog.getInstance().startSendLog();
        assertTrue(waitFor(() -> queued().isEmpty()));
        assertEquals(1, printed(UPLOADS).size());
    }
}
