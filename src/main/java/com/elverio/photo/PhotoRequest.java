/*
 * Carries one image load from a target view to a finished bitmap. init binds the object to a
 * target, its location and three flags. The object owns a fetch task and a decode task built
 * around itself. Its callback setters turn fetch and display results into state codes, which
 * notifyState passes to the shared loader's handleState. recycle drops the view, bytes and bitmap
 * so the loader can rebind the object with init.
 */
package com.elverio.photo;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class PhotoRequest implements LoadRequest, LoadCallback {
    private Bitmap bitmap;
    private boolean cached;
    private boolean blurred;
    private boolean circular;
    private String location;

    private Thread thread;
    /**
     * Both tasks are created once per object and kept across recycle and init, so a reused request
     * hands out the same task instances.
     */
    private Runnable fetchTask = new FetchTask(this);
    private Runnable decodeTask = new DecodeTask(this);

    /**
     * The target is held weakly so a pending request does not keep its view alive; getTarget
     * returns null once the view is collected.
     */
    private WeakReference target;
    byte[] data;

    PhotoRequest() {
        manager = ImageLoader.getInstance();
    }

    @Override
    public void setData(final byte[] bytes) {
        data = bytes;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
    }

    /**
     * Maps the display result to a loader state: -1 stays -1, 1 becomes 4 (which ImageHandler
     * treats as set image), and any other value becomes 3.
     */
    @Override
    public void setDisplayState(int action) {
        int requestAction = -1;

        switch (action) {
            case -1:
                requestAction = -1;
                break;
            case 1:
                requestAction = 4;
                break;
            default:
                requestAction = 3;
        }

        notifyState(requestAction);
    }

    @Override
    public void attachWorker(Thread thread) {
        setThread(thread);
    }

    /**
     * Same scheme for fetching: -1 stays -1, 1 becomes 2, and anything else becomes 1.
     */
    @Override
    public void setFetchState(int action) {
        int requestAction = -1;

        switch (action) {
            case -1:
                requestAction = -1;
                break;
            case 1:
                requestAction = 2;
                break;
            default:
                requestAction = 1;
        }

        notifyState(requestAction);
    }

    @Override
    public void attachThread(Thread thread) {
        setThread(thread);
    }

    @Override
    public boolean isCircular() {
        return circular;
    }

    /**
     * Must run before getLocation or getTarget are used. The location is copied now, so a later
     * change on the target shows up as a mismatch in ImageHandler.
     */
    void init(final ImageLoader manager, final ImageTarget target,
              final boolean cached, final boolean blurred, final boolean circular) {
        this.manager = manager;
        this.location = target.getLocation();
        this.target = new WeakReference(target);
        this.cached = cached;
        this.blurred = blurred;
        this.circular = circular;
    }

    /**
     * Location, flags, tasks and thread are kept; only init replaces them.
     */
    void recycle() {
        if (target != null) {
            target.clear();
            target = null;
        }

        data = null;
        bitmap = null;
    }

    boolean isCached() {
        return cached;
    }

    boolean isBlurred() {
        return blurred;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    Runnable getFetchTask() {
        return fetchTask;
    }

    Runnable getDecodeTask() {
        return decodeTask;
    }

    void notifyState(final int newState) {
        manager.handleState(this, newState);
    }

    public ImageTarget getTarget() {
        return (target != null) ? (ImageTarget) target.get() : null;
    }

    /**
     * Locks on the shared loader, so thread reads and writes from every request serialize on one
     * monitor.
     */
    public Thread getThread() {
        synchronized (manager) {
            return thread;
        }
    }

    public void setThread(Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }

    /**
     * Static, so one loader is shared by every request, and each constructor or init call replaces
     * it for all of them.
     */
    private static ImageLoader manager;
}
