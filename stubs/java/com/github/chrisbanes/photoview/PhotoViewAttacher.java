// Stand-in for PhotoView's PhotoViewAttacher: taps and flings on the ImageView reach the listeners (no zoom).
package com.github.chrisbanes.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    final ImageView imageView;
    final GestureDetector detector;
    OnSingleFlingListener singleFlingListener;
    OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        detector = new GestureDetector(imageView.getContext(), this);
        imageView.setOnTouchListener(this);
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        singleFlingListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Fractions here are of the whole view's width and height, where PhotoView measures them
        // against the displayed image's bounds and skips taps outside it.
        if (photoTapListener != null)
            photoTapListener.onPhotoTap(imageView, e.getX() / imageView.getWidth(), e.getY() / imageView.getHeight());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return singleFlingListener != null && singleFlingListener.onFling(e1, e2, velocityX, velocityY);
    }
}
