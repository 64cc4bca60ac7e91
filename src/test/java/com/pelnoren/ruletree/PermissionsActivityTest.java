/*
 * Drives PermissionsActivity under Robolectric and checks each permission row's state text and
 * colour, and what tapping a row starts. Rows are found by the text of their name label inside
 * permList. After a grant or a secure-setting change, the tests cycle pause and resume and expect
 * the rows to be refreshed.
 */
package com.pelnoren.ruletree;

import static com.pelnoren.ruletree.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 权限页：每项的状态、点了去要。 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * Scans the children of permList in order and returns the first whose tvPermName text equals
     * the name exactly. A missing row fails the test with an AssertionError instead of returning
     * null, so callers can chain findViewById on the result.
     */
    private static View row(PermissionsActivity a, String name) {
        LinearLayout list = a.findViewById(R.id.permList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvPermName)).getText().toString())) return row;
        }
        throw new AssertionError("没有这一项：" + name);
    }

    private static TextView state(PermissionsActivity a, String name) {
        return row(a, name).findViewById(R.id.tvPermState);
    }

    @Test
    public void locationAndAccessibilityShowGrantedAfterResume() {
        ActivityController<PermissionsActivity> c = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity a = c.get();
        assertEquals("权限", a.getTitle().toString());
        assertEquals("未授权", state(a, "定位").getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.perm_missing), state(a, "定位").getCurrentTextColor());
        // Grants the permission through the application shadow. The row is only checked again
        // after the pause/resume on the next line.
        shadowOf((Application) ctx()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        c.pause().resume();
        assertEquals("已授权", state(a, "定位").getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.perm_ok), state(a, "定位").getCurrentTextColor());
        // Accessibility must still read as missing here, because ENABLED_ACCESSIBILITY_SERVICES
        // has not been written yet.
        assertEquals("未授权", state(a, "无障碍").getText().toString());
        // 系统也会写短的那种
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Svc:com.pelnoren.ruletree/.GestureService");
        // The value written above is colon-separated and lists another service first. The row must
        // therefore find the app's entry among several, not only when it stands alone.
        c.pause().resume();
        assertEquals("已授权", state(a, "无障碍").getText().toString());
    }

    @Test
    public void policyRowOpensItsSettingsPage() {
        PermissionsActivity a = Robolectric.setupActivity(PermissionsActivity.class);
        // Clicks the whole row view, not a child inside it.
        row(a, "勿扰访问").performClick();
        // getNextStartedActivity takes the next intent recorded by the shadow. Only its action is
        // compared, not its extras or data.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationRowRequestsTheRuntimePermission() {
        PermissionsActivity a = Robolectric.setupActivity(PermissionsActivity.class);
        row(a, "通知").performClick();
        // The request must name exactly this one permission. An array with extra entries would
        // fail assertArrayEquals.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }
}
