/*
 * Records the user's taps and swipes on a translucent full-screen overlay as a list of JSON steps
 * and returns them to the caller. Touch events on the root layout set the press position and time.
 * When the finger lifts, record classifies the gesture and appends a step. The top bar can undo
 * the last step, cancel, or finish; finishing packs the steps into a JSON array string under the
 * "steps" extra with RESULT_OK. Coordinates are raw screen pixels, not view-relative.
 */
package com.pelnoren.ruletree;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 宏录制：全屏半透明层捕捉触摸坐标序列。setResult(RESULT_OK) + steps JSON 数组字符串。 */
public class MacroActivity extends Activity {
    /**
     * Recorded steps in gesture order. Each is a tap {delay,type,x,y} or a swipe
     * {delay,type,x1,y1,x2,y2,ms}, built by record.
     */
    private final List<JSONObject> steps = new ArrayList<>();
    private TextView counter;
    /**
     * Press position in raw screen pixels, set on ACTION_DOWN.
     */
    private float downX, downY, curX, curY;
    /**
     * downT is the wall-clock time of the current press; lastUpT is the time of the previous lift,
     * used to derive the wait before the next step.
     */
    private long downT, lastUpT;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x66000000);
        TextView hint = new TextView(this);
        hint.setText("在屏幕上点或划，会被记成坐标序列\n只记位置，不读内容");
        hint.setTextColor(0xFFFFFFFF); hint.setTextSize(13f); hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hp.gravity = Gravity.CENTER;
        root.addView(hint, hp);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        // A clickable bar consumes touches on its empty space, so presses there never reach the
        // root's touch listener and are not recorded as steps.
        bar.setBackgroundColor(0xE6000000); bar.setPadding(dp(16), dp(12), dp(16), dp(12)); bar.setClickable(true);
        counter = new TextView(this); counter.setText("已录 0 步"); counter.setTextColor(0xFFFFFFFF); counter.setTextSize(14f);
        bar.addView(counter, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView undo = new TextView(this); undo.setText("撤销"); undo.setTextColor(0xFFFFD54F); undo.setTextSize(14f);
        undo.setPadding(dp(12), dp(6), dp(12), dp(6));
        // Undo drops only the newest step and does not rewind lastUpT, so the next step's delay
        // still counts from the removed gesture's lift.
        undo.setOnClickListener(v -> { if (!steps.isEmpty()) { steps.remove(steps.size() - 1); refresh(); } });
        bar.addView(undo);
        TextView cancel = new TextView(this); cancel.setText("取消"); cancel.setTextColor(0xFFFFFFFF); cancel.setTextSize(14f);
        cancel.setPadding(dp(12), dp(6), dp(12), dp(6));
        cancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        bar.addView(cancel);
        TextView done = new TextView(this); done.setText("完成"); done.setTextColor(0xFF81C784); done.setTextSize(14f);
        done.setPadding(dp(12), dp(6), dp(12), dp(6));
        done.setOnClickListener(v -> {
            // Finishing with no steps is refused and the activity stays open.
            if (steps.isEmpty()) { Toast.makeText(this, "还没录到动作", Toast.LENGTH_SHORT).show(); return; }
            JSONArray arr = new JSONArray(); for (JSONObject o : steps) arr.put(o);
            Intent i = new Intent(); i.putExtra("steps", arr.toString());
            setResult(RESULT_OK, i); finish();
        });
        bar.addView(done);
        // The status-bar height as top margin keeps the bar below the system status bar.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); bp.gravity = Gravity.TOP; bp.topMargin = statusBarHeight();
        root.addView(bar, bp);

        // Returning true on ACTION_DOWN keeps the MOVE and UP events of that gesture coming to the
        // root; other actions such as ACTION_CANCEL return false and record nothing.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX(); downY = e.getRawY(); curX = downX; curY = downY;
                        downT = System.currentTimeMillis(); return true;
                    case MotionEvent.ACTION_MOVE:
                        curX = e.getRawX(); curY = e.getRawY(); return true;
                    case MotionEvent.ACTION_UP:
                        record(e.getRawX(), e.getRawY()); return true;
                }
                return false;
            }
        });
        setContentView(root);
        hint.setVisibility(View.VISIBLE);
    }

    /**
     * A gesture counts as a tap when it moved less than 24dp and lasted under 400 ms; otherwise it
     * is a swipe from the press point to (ux, uy). At density 2, a 30 px move in 200 ms is under
     * 48 px, so it becomes a tap at the press point, while a 100 px move becomes a swipe.
     */
    private void record(float ux, float uy) {
        long now = System.currentTimeMillis();
        long dur = now - downT;
        double dist = Math.hypot(ux - downX, uy - downY);
        boolean isTap = dist < dp(24) && dur < 400;
        try {
            JSONObject st = new JSONObject();
            // The first step always waits 400 ms. Later steps wait the gap between the previous
            // lift and this press, clamped to 0..3000 ms, so a 5 s pause becomes 3000.
            long delay = steps.isEmpty() ? 400 : Math.min(3000, Math.max(0, downT - lastUpT));
            st.put("delay", delay);
            if (isTap) {
                st.put("type", "tap"); st.put("x", Math.round(downX)); st.put("y", Math.round(downY));
            } else {
                st.put("type", "swipe");
                st.put("x1", Math.round(downX)); st.put("y1", Math.round(downY));
                st.put("x2", Math.round(ux)); st.put("y2", Math.round(uy));
                // Swipe duration is clamped to 100..3000 ms, so an 80 ms flick replays over 100
                // ms.
                st.put("ms", Math.max(100, Math.min(3000, dur)));
            }
            steps.add(st);
        } catch (Exception ignored) {}
        // Updated even if building the step threw, so the next delay still measures from this
        // lift.
        lastUpT = now;
        refresh();
    }

    private void refresh() { counter.setText("已录 " + steps.size() + " 步"); }
    private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }
    /**
     * Falls back to 28dp when the platform dimension is not found.
     */
    private int statusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : dp(28);
    }
}
