/*
 * Covers GDToolUtils' permission requests and checks, the notification dialog, and the notch and
 * screen queries. Answers are read both from Recorder callbacks and from the tool messages the
 * game receives. Several tests rewrite Build.VERSION.SDK_INT and ShadowBuild's brand and
 * manufacturer to steer which code path runs. restoreSdk() puts SDK_INT back after each test,
 * because the field is static. Permission answers are fed in through
 * UnityHost.answerPermissionRequest, the way the system would deliver them to the activity.
 */
package com.lanralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.lanralor.plugin.AdPermissionHelper;
import com.lanralor.tool.GDNotchFactory;
import com.lanralor.tool.GDToolUtils;
import com.lanralor.tool.fragment.GDRequestPermissionsFragment;
import com.lanralor.tool.notch.GDAndroidPNotch;
import com.lanralor.tool.notch.GDHuaweiNotch;
import com.lanralor.tool.notch.GDOppoNotch;
import com.lanralor.tool.notch.GDOtherNotch;
import com.lanralor.tool.notch.GDVivoNotch;
import com.lanralor.tool.notch.GDXiaomiNotch;
import com.unity3d.player.UnityHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Permissions, and notch and screen answers per brand and API level. */
public class PermissionAndNotchTest extends GameTestBase {

    /**
     * SDK_INT as it stood when this class loaded, saved so that it can be restored.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;

    /**
     * Runs after each test, since the value setSdk writes would otherwise carry into later tests.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private static void setSdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * A request in flight shows up as an attached GDRequestPermissionsFragment.
     */
    private boolean hasPermissionFragment() {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof GDRequestPermissionsFragment) {
                return true;
            }
        }
        return false;
    }

    /** Android's answer to the activity's last request, as the system delivers it. */
    private void answer(int... grants) throws Exception {
        // Before answering, checks that the last request carries GDToolUtils' own request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(GDToolUtils.GAME_PERMISSION_REST_CODE, request.requestCode);
        // Each grant lines up by position with an entry of requestedPermissions.
        UnityHost.answerPermissionRequest(activity, request, grants);
    }

    @Test
    public void requestPermissionReportsOnlyTheDeniedOnes() throws Exception {
        Recorder recorder = new Recorder();
        // Permissions are passed as one string separated by semicolons, and the request keeps
        // their order.
        GDToolUtils.requestPermission(CAMERA + ";" + AUDIO + ";" + CONTACTS, recorder);
        settle();
        assertTrue(hasPermissionFragment());
        assertEquals(List.of(CAMERA, AUDIO, CONTACTS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Granting the first and denying the other two gives status false, and only the denied
        // permissions are listed, joined with ";".
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals(1, recorder.results.size());
        assertFalse(recorder.last().getBoolean("status"));
        assertEquals(AUDIO + ";" + CONTACTS, recorder.last().getString("deniedPermissions"));
        // The fragment is gone once the request has been answered.
        assertFalse(hasPermissionFragment());

        GDToolUtils.requestPermission(CAMERA + ";" + AUDIO, recorder);
        settle();
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, recorder.results.size());
        assertTrue(recorder.last().getBoolean("status"));
        // When everything is granted, status is true and deniedPermissions is an empty string
        // rather than missing.
        assertEquals("", recorder.last().getString("deniedPermissions"));
    }

    @Test
    public void checkPermissionAndAdPermissionsFollowWhatIsGranted() {
        // A fresh Robolectric app has nothing granted.
        assertFalse(GDToolUtils.checkPermission(CAMERA));
        // The ad list holds only the permissions still ungranted, in this order; granting one
        // removes it from the list.
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                AdPermissionHelper.getAdNeedRequestPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), AdPermissionHelper.getAdNeedRequestPermissions(app));
        assertTrue(GDToolUtils.checkPermission(Manifest.permission.READ_PHONE_STATE));
        // Before Android 6.0 every permission counts as granted.
        setSdk(22);
        // API 22 is below 23, so CAMERA counts as granted even though it was never granted.
        assertTrue(GDToolUtils.checkPermission(CAMERA));
    }

    /**
     * Pending fragment transactions are run first so that a dialog just shown can be found by its
     * tag.
     */
    private DialogFragment notificationDialog() {
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("PermissionDialog");
    }

    @Test
    public void notificationDialogCancelTellsTheGame() throws Exception {
        GDToolUtils.requestNotificationAuthorization();
        DialogFragment first = notificationDialog();
        // A second request while the dialog is showing reuses it instead of adding another.
        GDToolUtils.requestNotificationAuthorization();
        assertTrue(first == notificationDialog());
        assertTrue(first.getDialog().isShowing());

        ((AlertDialog) first.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        JSONObject message = lastGameMessage();
        assertEquals("requestNotificationAuthorization", message.getString("function"));
        assertEquals("false", message.getString("status"));
        // Dismissing removes the fragment, so the next request must build a new dialog.
        first.dismiss();
        settle();

        // Once dismissed, the next request shows a new dialog.
        GDToolUtils.requestNotificationAuthorization();
        DialogFragment second = notificationDialog();
        assertNotNull(second);
        assertTrue(second != first && second.getDialog().isShowing());
        second.dismiss();
        settle();
    }

    /**
     * Maps each message's function to its status; a later message for the same function overwrites
     * an earlier one.
     */
    private static Map<String, String> statuses(List<JSONObject> messages) throws Exception {
        Map<String, String> statuses = new HashMap<>();
        for (JSONObject message : messages) {
            statuses.put(message.getString("function"), message.getString("status"));
        }
        return statuses;
    }

    @Test
    public void notchAndScreenAnswersReachGameAndCallbacks() throws Exception {
        Recorder recorder = new Recorder();
        // Four calls have no callback and three pass the recorder; getNotchScale(recorder) reports
        // under the function name getScale.
        GDToolUtils.hasNotch();
        GDToolUtils.hasNotch(recorder);
        GDToolUtils.hasRoundScreen();
        GDToolUtils.GetSetIsHideDisplayArea();
        GDToolUtils.GetSetIsHideDisplayArea(recorder);
        GDToolUtils.getNotchScale(recorder);
        GDToolUtils.getScale();
        settle();

        Map<String, String> game = statuses(toolMessages());
        // Four tool messages match the four calls without a callback, so the callback variants
        // send nothing to the game.
        assertEquals(4, toolMessages().size());
        assertEquals("0", game.get("hasNotch"));
        assertEquals("0", game.get("hasRoundScreen"));
        // No DisplayCutout: the P handler answers "hidden".
        assertEquals("1", game.get("IsHideDisplayArea"));
        // With no notch, the scale is 0.
        assertEquals(0f, Float.parseFloat(game.get("getScale")), 0f);

        Map<String, String> callback = statuses(recorder.results);
        assertEquals(3, recorder.results.size());
        assertEquals("0", callback.get("hasNotch"));
        assertEquals("1", callback.get("IsHideDisplayArea"));
        assertEquals(0f, Float.parseFloat(callback.get("getScale")), 0f);

        // A vendor height is reported as a share of the screen width.
        ShadowBuild.setBrand("OPPO");
        // The OPPO handler gives a height of 80 pixels, which is divided by the width; a 320-pixel
        // width, for example, would give 0.25.
        GDToolUtils.getNotchScale(recorder);
        settle();
        float width = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(String.valueOf(80 / width), recorder.last().getString("status"));
    }

    @Test
    public void notchFactoryPicksTheHandlerForBrandAndApiLevel() {
        // Each row gives manufacturer, brand, API level and the expected handler. Vendor brands
        // keep their handler even at 27, while Google gets the P handler at 28 and GDOtherNotch at
        // 27. Redmi under manufacturer Xiaomi maps to the Xiaomi handler, HONOR to Huawei and BBK
        // to vivo.
        Object[][] cases = {
                {"Xiaomi", "Redmi", 35, GDXiaomiNotch.class},
                {"HUAWEI", "HUAWEI", 35, GDHuaweiNotch.class},
                {"HONOR", "HONOR", 35, GDHuaweiNotch.class},
                {"OPPO", "OPPO", 35, GDOppoNotch.class},
                {"vivo", "vivo", 35, GDVivoNotch.class},
                {"BBK", "BBK", 35, GDVivoNotch.class},
                {"Google", "google", 28, GDAndroidPNotch.class},
                {"Google", "google", 27, GDOtherNotch.class},
                {"Xiaomi", "Xiaomi", 27, GDXiaomiNotch.class},
        };
        for (Object[] c : cases) {
            ShadowBuild.setManufacturer((String) c[0]);
            ShadowBuild.setBrand((String) c[1]);
            setSdk((Integer) c[2]);
            // The message names the row, so a failure shows which case broke.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], GDNotchFactory.getInstance().getBrandNotch().getClass());
        }
    }

    @Test
    public void vendorHideDisplayAreaSettingsAnswerBelowP() throws Exception {
        Recorder recorder = new Recorder();
        // Below API 28 the answer comes from vendor settings rather than from the cutout.
        setSdk(27);
        ShadowBuild.setBrand("HUAWEI");
        // Huawei answers 0 before display_notch_status is written and 1 after it is set to 1.
        GDToolUtils.GetSetIsHideDisplayArea(recorder);
        Settings.Secure.putInt(app.getContentResolver(), "display_notch_status", 1);
        GDToolUtils.GetSetIsHideDisplayArea(recorder);

        ShadowBuild.setBrand("Redmi");
        ShadowBuild.setManufacturer("Xiaomi");
        // Xiaomi reads force_black from the global settings and answers 0 before it is set.
        GDToolUtils.GetSetIsHideDisplayArea(recorder);
        Settings.Global.putInt(app.getContentResolver(), "force_black", 1);
        // Called without a callback after force_black is set to 1, so the answer goes to the game
        // with status 1.
        GDToolUtils.GetSetIsHideDisplayArea();
        settle();

        assertEquals(3, recorder.results.size());
        assertEquals("0", recorder.results.get(0).getString("status"));
        assertEquals("1", recorder.results.get(1).getString("status"));
        assertEquals("0", recorder.results.get(2).getString("status"));
        // This is the only tool message, because the three earlier calls had callbacks.
        assertEquals("{\"function\":\"IsHideDisplayArea\",\"status\":\"1\"}", toolMessages().get(0).toString());
    }

    @Test
    public void setFullScreenExtendsIntoTheCutoutFromP() throws Exception {
        // At API 27 setFullScreen leaves the cutout mode at DEFAULT; only from API 28 on does it
        // switch to SHORT_EDGES.
        setSdk(27);
        GDToolUtils.setFullScreen();
        settle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        setSdk(SDK);
        GDToolUtils.setFullScreen();
        settle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
