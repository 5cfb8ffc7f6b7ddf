// Stand-in for PhotoView's PhotoView: a plain ImageView usable in XML (touch handling comes from PhotoViewAttacher).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
