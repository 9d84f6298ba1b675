// Stand-in for the lantouzi WheelView widget, which no registry serves: only the members FunPlayer
// calls. A horizontal wheel that shows its items around the selected one, with a centre mark, and
// changes the selection when dragged sideways.

package com.lantouzi.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    /**
     * Told while the wheel turns (onWheelItemChanged, once per index change during a drag) and when
     * it settles (onWheelItemSelected, when the finger is lifted).
     */
    public interface OnWheelItemSelectedListener {
        void onWheelItemChanged(WheelView wheelView, int position);

        void onWheelItemSelected(WheelView wheelView, int position);
    }

    private static final int TEXT_COLOR = 0xFF505050;
    private static final int DISABLED_TEXT_COLOR = 0xFFB0B0B0;
    private static final int MARK_COLOR = 0xFFFF8800;

    private List<String> items = new ArrayList<>();
    private int selected_index = 0;
    private int min_selectable_index = 0;
    private int max_selectable_index = Integer.MAX_VALUE;
    private String addition_center_mark = "";
    private OnWheelItemSelectedListener listener;

    private final Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // distance between two items in pixels
    private final float item_width;
    private final float text_size;
    private final float selected_text_size;

    // drag state: x where the finger went down, the index at that moment and the current shift
    private float down_x;
    private int down_index;
    private float drag_offset = 0f;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        item_width = dp(36);
        text_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());
        selected_text_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        text_paint.setTextAlign(Paint.Align.CENTER);
        tick_paint.setColor(DISABLED_TEXT_COLOR);
        tick_paint.setStrokeWidth(dp(1));
        mark_paint.setColor(MARK_COLOR);
        mark_paint.setStrokeWidth(dp(2));
        mark_paint.setTextAlign(Paint.Align.CENTER);
        mark_paint.setTextSize(selected_text_size);
    }

    public void setItems(List<String> items) {
        this.items = (items == null) ? new ArrayList<String>() : items;
        selected_index = clampIndex(selected_index);
        invalidate();
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Moves the wheel to the given index (clamped to the selectable range) without telling the
     * listener: the callers use this to show a value they already hold, and TimeMachineFragment
     * calls it from inside onWheelItemSelected, which a notification would turn into a loop.
     */
    public void selectIndex(int index) {
        selected_index = clampIndex(index);
        drag_offset = 0f;
        invalidate();
    }

    public void setAdditionCenterMark(String mark) {
        addition_center_mark = (mark == null) ? "" : mark;
        invalidate();
    }

    public void setMinSelectableIndex(int index) {
        min_selectable_index = index;
        selected_index = clampIndex(selected_index);
        invalidate();
    }

    public void setMaxSelectableIndex(int index) {
        max_selectable_index = index;
        selected_index = clampIndex(selected_index);
        invalidate();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    // Lowest and highest index the user may reach, within the item list.
    private int clampIndex(int index) {
        int last = items.size() - 1;
        int high = Math.min(last, max_selectable_index);
        int low = Math.max(0, Math.min(min_selectable_index, high));
        if (last < 0) {
            return 0;
        }
        return Math.max(low, Math.min(high, index));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) dp(200), widthMeasureSpec);
        int height = resolveSize((int) dp(64), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center_x = getWidth() / 2f;
        float height = getHeight();
        float tick_top = height * 0.55f;
        float text_y = height * 0.45f;

        // only the items that fit on screen
        int half_count = (int) (center_x / item_width) + 2;
        int from = Math.max(0, selected_index - half_count);
        int to = Math.min(items.size() - 1, selected_index + half_count);
        for (int i = from; i <= to; i++) {
            float x = center_x + (i - selected_index) * item_width + drag_offset;
            boolean selectable = clampIndex(i) == i;
            canvas.drawLine(x, tick_top, x, height - dp(4), tick_paint);
            // the selected value is drawn larger at the centre, with its unit: its neighbours'
            // labels would run into it
            if (Math.abs(i - selected_index) <= 1) {
                continue;
            }
            text_paint.setColor(selectable ? TEXT_COLOR : DISABLED_TEXT_COLOR);
            text_paint.setTextSize(text_size);
            canvas.drawText(items.get(i), x, text_y, text_paint);
        }

        // centre mark: a line through the middle and the selected value with its unit
        canvas.drawLine(center_x, tick_top - dp(6), center_x, height, mark_paint);
        if (!items.isEmpty()) {
            canvas.drawText(items.get(selected_index) + addition_center_mark, center_x, text_y, mark_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down_x = event.getX();
                down_index = selected_index;
                drag_offset = 0f;
                ViewParent parent = getParent();
                if (parent != null) {
                    // keep a surrounding scroll view from taking over the sideways drag
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - down_x;
                // dragging to the left brings higher indices to the centre
                int index = clampIndex(down_index - Math.round(dx / item_width));
                if (index != selected_index) {
                    selected_index = index;
                    if (listener != null) {
                        listener.onWheelItemChanged(this, selected_index);
                    }
                    // the listener may have narrowed the selectable range
                    selected_index = clampIndex(selected_index);
                }
                // the part of the drag not yet used up by whole items, at most half an item
                drag_offset = dx + (selected_index - down_index) * item_width;
                drag_offset = Math.max(-item_width / 2f, Math.min(item_width / 2f, drag_offset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // the wheel settles on the current index; a cancelled drag settles too, so the
                // listener never keeps a value that was only passed through
                drag_offset = 0f;
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                if (listener != null) {
                    listener.onWheelItemSelected(this, selected_index);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
