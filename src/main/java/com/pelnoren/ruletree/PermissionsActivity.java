/*
 * Lists every grant the rules depend on, one card each with what needs it and whether it is
 * granted. Tapping a card asks for it: runtime permissions through the permission request, special
 * accesses by opening their system settings page. The states are read again in onResume, so
 * returning from a settings page shows the new state.
 */
package com.pelnoren.ruletree;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.function.BooleanSupplier;

/**
 * Each card is one Grant entry that holds its own check and request as lambdas, so adding a
 * permission means one more entry in the array built in onCreate; render needs no change.
 */
public class PermissionsActivity extends AppCompatActivity {

    /** 一项授权：名字、谁要用、现在有没有、点了怎么要 */
    private static class Grant {
        /**
         * name and why are only displayed. granted is called again on every render, and ask runs
         * when the card is tapped.
         */
        final String name, why;
        final BooleanSupplier granted;
        final Runnable ask;
        Grant(String name, String why, BooleanSupplier granted, Runnable ask) {
            this.name = name; this.why = why; this.granted = granted; this.ask = ask;
        }
    }

    private LinearLayout permList;
    /**
     * Built in onCreate because the lambdas use this activity's context. The array order is the
     * order in which the cards appear.
     */
    private Grant[] grants;

    // 运行时权限的结果回来就重画
    private final ActivityResultLauncher<String[]> requestLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), r -> render());

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_permissions);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("权限");
        permList = findViewById(R.id.permList);
        // The version checks count a grant as held on systems where it is not a runtime
        // permission, such as POST_NOTIFICATIONS below API 33, and BLUETOOTH_CONNECT and exact
        // alarms below API 31. Location asks for fine and coarse together, but only fine is
        // checked.
        grants = new Grant[]{
            new Grant("定位", "日出日落按最近一次的位置来算",
                    () -> has(Manifest.permission.ACCESS_FINE_LOCATION),
                    () -> request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)),
            new Grant("勿扰访问", "免打扰、铃声模式和各路音量",
                    () -> nm().isNotificationPolicyAccessGranted(),
                    () -> open(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))),
            new Grant("通知", "规则发的通知、执行前确认",
                    () -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(Manifest.permission.POST_NOTIFICATIONS),
                    () -> request(Manifest.permission.POST_NOTIFICATIONS)),
            new Grant("通知使用权", "「收到通知」触发",
                    () -> NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName()),
                    () -> open(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))),
            new Grant("无障碍", "手势动作、截屏、「当前应用是」和打开应用触发",
                    this::accessibilityOn,
                    () -> open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))),
            new Grant("使用情况访问", "「当前应用是」在无障碍没开时的后备办法",
                    this::usageAccess,
                    () -> open(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))),
            new Grant("精确闹钟", "定时和日出日落准点触发",
                    () -> Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                            || ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms(),
                    () -> open(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkgUri()))),
            new Grant("蓝牙", "蓝牙触发和「连着蓝牙设备」条件",
                    () -> Build.VERSION.SDK_INT < Build.VERSION_CODES.S || has(Manifest.permission.BLUETOOTH_CONNECT),
                    () -> request(Manifest.permission.BLUETOOTH_CONNECT)),
            new Grant("修改系统设置", "亮度、屏幕超时、自动旋转等不走 root 时",
                    () -> Settings.System.canWrite(this),
                    () -> open(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, pkgUri()))),
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering in onResume catches changes made on settings pages. Runtime requests also
        // re-render through the launcher callback.
        render();
    }

    private void render() {
        // The old rows are removed first, so each render rebuilds the list instead of adding a
        // second copy.
        permList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Grant g : grants) {
            // Inflating with the parent but attachToRoot false applies item_perm's layout params.
            // addView below then attaches the row.
            View row = inflater.inflate(R.layout.item_perm, permList, false);
            ((TextView) row.findViewById(R.id.tvPermName)).setText(g.name);
            ((TextView) row.findViewById(R.id.tvPermWhy)).setText(g.why);
            TextView state = row.findViewById(R.id.tvPermState);
            // The state is never cached. A permission revoked while the screen was paused shows as
            // missing at the next onResume.
            boolean ok = g.granted.getAsBoolean();
            state.setText(ok ? "已授权" : "未授权");
            state.setTextColor(ContextCompat.getColor(this, ok ? R.color.perm_ok : R.color.perm_missing));
            // The tap asks again even for a granted item; for a special access this just reopens
            // its settings page.
            row.setOnClickListener(v -> g.ask.run());
            permList.addView(row);
        }
    }

    private boolean has(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    private NotificationManager nm() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private boolean accessibilityOn() {
        // The setting is a colon-separated list of flattened component names, and it is null when
        // none is set.
        String on = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (on == null) return false;
        // 设置里可能是全名，也可能是 com.pelnoren.ruletree/.GestureService 这种短写
        ComponentName me = new ComponentName(this, GestureService.class);
        // unflattenFromString expands a short ".Class" form against its package, so comparing
        // parsed ComponentName objects matches either spelling.
        for (String s : on.split(":")) if (me.equals(ComponentName.unflattenFromString(s))) return true;
        return false;
    }

    private boolean usageAccess() {
        AppOpsManager ops = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        if (ops == null) return false;
        // From Q, unsafeCheckOpNoThrow is used and checkOpNoThrow below it. Only MODE_ALLOWED
        // counts as granted; any other mode, MODE_DEFAULT included, shows as not granted.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
                : ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The package: Uri opens the exact-alarm and write-settings pages on this app's own entry.
     */
    private Uri pkgUri() { return Uri.parse("package:" + getPackageName()); }

    private void request(String... perms) {
        // The granted map in the result is ignored; the callback calls render, which reads every
        // state again.
        requestLauncher.launch(perms);
    }

    /**
     * Some devices have no activity for a settings action. startActivity then throws, and the user
     * sees a toast instead of a crash.
     */
    private void open(Intent i) {
        try {
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "这台机器打不开这个设置页：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
