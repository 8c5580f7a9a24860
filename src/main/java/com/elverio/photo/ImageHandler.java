/*
 * Hands finished image requests to their views on the thread of the given Looper. Each Message
 * carries a PhotoRequest, and its bitmap is shown only when the target view still shows the
 * request's location. The request is then returned to the ImageLoader for reuse.
 */
package com.elverio.photo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

class ImageHandler extends Handler {
    final ImageLoader loader;

    ImageHandler(final ImageLoader loader, final Looper looper) {
        super(looper);
        this.loader = loader;
    }

    @Override
    public void handleMessage(final Message message) {
        final PhotoRequest request;
        final ImageTarget target;

        // The message object must be a PhotoRequest, and for code 4 its target must be an
        // ImageView, or the casts throw.
        request = (PhotoRequest) message.obj;
        target = request.getTarget();

        // A collected target, or one now showing another location, falls through every branch, so
        // nothing is set and nothing is recycled.
        if (target != null) {
            // if target location does not match with request location, ignore set image
            final String targetLocation = target.getLocation();

            if (request.getLocation().equals(targetLocation)) {
                switch (message.what) {
                    // set image
                    case 4:
                        ((ImageView) target).setImageBitmap(request.getBitmap());
                        ((ImageView) target).setVisibility(View.VISIBLE);
                        loader.recycleRequest(request);
                        break;
                    // invalid target
                    case -1:
                        loader.recycleRequest(request);
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        }
    }
}
