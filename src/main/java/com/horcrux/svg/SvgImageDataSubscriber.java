package com.horcrux.svg;

import android.graphics.Bitmap;

import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.horcrux.svg.events.SvgLoadEvent;

/**
 * Receives the decoded bitmap for an SvgImageView, dispatches the load event
 * and redraws the owning SvgView.
 */
public final class SvgImageDataSubscriber extends M1.b {
    public final SvgImageView view;

    public SvgImageDataSubscriber(SvgImageView view) {
        this.view = view;
    }

    public final void applyBitmap(Bitmap bitmap) {
        SvgImageView v = this.view;
        if (bitmap != null) {
            EventDispatcher eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(v.mContext, v.getId());
            eventDispatcher.dispatchEvent(
                new SvgLoadEvent(
                    UIManagerHelper.getSurfaceId(v), v.getId(), v.mContext, v.imageSource,
                    bitmap.getWidth(), bitmap.getHeight()
                )
            );
        }

        // The flag is cleared only after the load event, if any, is sent. onFailureImpl clears it
        // too, so either outcome resets it.
        v.requested.set(false);
        SvgView svgView = v.getSvgView();
        if (svgView != null) {
            svgView.invalidate();
        }
    }

    @Override
    public final void onFailureImpl(M1.c_2 dataSource) {
        this.view.requested.set(false);
        String errorMessage = "RNSVG: fetchDecodedImage failed!";
        D1.a_2.x(errorMessage, ((M1.a_2)dataSource).c());
    }

    @Override
    public final void onNewResultImpl(M1.c_2 dataSource) {
        M1.a_2 bitmapSource = (M1.a_2) dataSource;
        if (bitmapSource.f()) {
            G1.b imageRef = (G1.b) bitmapSource.getResult();
            Bitmap bitmap = null;
            // Only results of this type yield a bitmap; any other result leaves bitmap null.
            if (imageRef != null && imageRef.i() instanceof m2.c_2) {
                bitmap = ((m2.e) imageRef.i()).e;
            }
            try {
                // The finally block runs even if this throws, so imageRef reaches G1.b.h on every
                // path.
                applyBitmap(bitmap);
            } finally {
                G1.b.h(imageRef);
            }
        }
    }
}
