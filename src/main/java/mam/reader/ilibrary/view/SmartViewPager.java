/*
 * Behaves exactly as ViewPager; only the two-argument constructor is declared, so layouts inflate
 * it.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import androidx.viewpager.widget.ViewPager;

/**
 * The app's ViewPager, inflated from layouts.
 */
public class SmartViewPager extends ViewPager {

    public SmartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
