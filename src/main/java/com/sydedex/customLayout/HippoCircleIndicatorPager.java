/*
 * Draws a horizontally centred row of ovals for a ViewPager. configureIndicator turns dp sizes
 * into pixels and colour resources into colours. setViewPager reads the page count and current
 * page, then listens for page changes to redraw the highlight. Both calls request a new layout
 * because the measured size depends on count, dot size and margin. Until configureIndicator runs,
 * the sizes are zero and no dot is visible. The page count is read only once, in setViewPager.
 */
package com.sydedex.customLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per pager page; the current page's dot has the selected colour.
 */
public class HippoCircleIndicatorPager extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * All sizes are in pixels after configureIndicator; colours are resolved ARGB values.
     */
    private int dotWidth, dotHeight, margin, selectedColor, unselectedColor, count, current;

    public HippoCircleIndicatorPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sizes are in dp; colours are colour resources. */
    public void configureIndicator(int width, int height, int margin, int selectedColorRes, int unselectedColorRes) {
        float density = getResources().getDisplayMetrics().density;
        // For example, width 8 dp at density 2.0 gives 16 px; the cast truncates any fraction.
        dotWidth = (int) (width * density);
        dotHeight = (int) (height * density);
        this.margin = (int) (margin * density);
        selectedColor = ContextCompat.getColor(getContext(), selectedColorRes);
        unselectedColor = ContextCompat.getColor(getContext(), unselectedColorRes);
        requestLayout();
    }

    public void setViewPager(ViewPager viewPager) {
        // A pager without an adapter gives zero dots.
        count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the highlight changes, so a redraw is enough and no new layout is needed.
                current = position;
                invalidate();
            }
        });
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 3 dots of 16 px with an 8 px margin give 3*16 + 2*8 = 64. A zero count is
        // handled separately, since the formula would give -margin.
        int width = count == 0 ? 0 : count * dotWidth + (count - 1) * margin;
        // resolveSize lets an exact or at-most size from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(count == 0 ? 0 : dotHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // This centres the row. For example, with a view width of 100 and a row of 64, the first
        // dot starts at 18.
        float left = (getWidth() - (count * dotWidth + (count - 1) * margin)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : unselectedColor);
            float x = left + i * (dotWidth + margin);
            // Each oval is centred vertically in the view's height.
            canvas.drawOval(x, (getHeight() - dotHeight) / 2f, x + dotWidth, (getHeight() + dotHeight) / 2f, paint);
        }
    }
}
