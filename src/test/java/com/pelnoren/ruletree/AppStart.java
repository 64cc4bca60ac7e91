/*
 * The README's start: plays the host's part for one launch. It copies the app's files folder in
 * from target/app-files (or -Druletree.files), starts the manifest's launcher activity, draws its
 * window to target/start.png, prints the texts it shows, and copies the files folder back. Its
 * name keeps surefire's normal run from picking it up; run it with -Dtest=AppStart.
 */
package com.pelnoren.ruletree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes draw produce real pixels. The qualifiers fix the locale and a 400x800
 * dp xhdpi screen, so the PNG is always 800x1600 px at a density factor of 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w400dp-h800dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The default path is relative to the working directory the test runs in.
        File store = new File(System.getProperty("ruletree.files", "target/app-files"));
        // Copied before the launch, so the activity reads the stored files when it is first
        // created.
        copy(store, app.getFilesDir());
        // Resolves the manifest's MAIN/LAUNCHER activity, and Class.forName loads that class by
        // name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity to resumed and visible, so the decor view is laid out.
        // createBitmap would throw on a zero width or height.
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/start.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== " + launch.getComponent().getShortClassName() + " 显示的文字：");
        print(root);
        System.out.println("== 画面：" + png.getAbsolutePath());
        // Copying back last keeps whatever the launch wrote for the next run.
        copy(app.getFilesDir(), store);
    }

    /**
     * Walks depth-first. An INVISIBLE or GONE view is skipped together with its whole subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        // listFiles returns null when the folder is missing, such as on a first run. Nothing is
        // copied then and no folder is made; subfolders are never copied.
        if (files == null) return;
        to.mkdirs();
        for (File f : files) {
            if (f.isFile()) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
