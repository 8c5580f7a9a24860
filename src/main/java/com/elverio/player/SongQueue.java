/*
 * Keeps a single ordered queue of song ids and mirrors each change into SongManager's in-queue
 * flag and in-queue number for that song. The head at index 0 is treated as fixed: swapItems,
 * removeAt and moveToSecond never touch it. Songs are added at the tail, at the front or at index
 * 1, and are taken out from the head by pollNext. Ids are stored as Integer in a raw LinkedList,
 * so the index-based methods cast it.
 */
package com.elverio.player;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Single shared queue of song ids. Each change also updates the in-queue flags kept by
 * SongManager.getInstance().
 */
public class SongQueue {

    private static SongQueue instance = null;

    private Queue queue = null;

    /**
     * Counter handed to each added song as its in-queue number; it only grows and clear leaves it
     * as it is.
     */
    private int sequence;
    
    private SongQueue() {
        queue = new LinkedList();
        sequence = 0;
    }

    public static SongQueue getInstance() {
        if (instance == null) {
            instance = new SongQueue();
        }
        return instance;
    }

    /**
     * Adds at the tail and stamps the song with the next sequence number.
     */
    public void enqueue(int id) {
        SongManager.getInstance().setInQueueId(id, sequence++);
        SongManager.getInstance().setIsInQueue(id, true);
        queue.offer(id);
    }

    public void swapItems(int index1, int index2) {

        // Both indexes must lie in 1 to size-1; any other pair, including one that involves the
        // head, is ignored.
        if (index1 > 0 && index2 > 0)
            if (index1 < queue.size() && index2 < queue.size())
                Collections.swap((LinkedList) queue, index1, index2);
    }

    /**
     * For queue [5,7,9], adding 3 with false gives [3,5,7,9]; with true it gives [5,3,7,9]. An
     * empty queue, or with true a queue of one, simply gets the id at its tail.
     */
    public void enqueueSong(int songID, boolean enqueueAsOneStChoice) {

        SongManager.getInstance().setIsInQueue(songID, true);
        SongManager.getInstance().setInQueueId(songID, sequence++);
        int size = this.size();
        if (!enqueueAsOneStChoice) {
            if (size == 0) {
                this.queue.offer(songID);
            } else {
                ((LinkedList) this.queue).add(0, songID);
            }
        } else {
            if (size == 0 || size == 1) {
                this.queue.offer(songID);
            } else {
                ((LinkedList) this.queue).add(1, songID);
            }
        }

    }

    /**
     * Returns the head without removing it, or -1 when the queue is empty.
     */
    public int peekNext() {
        Integer nextId = (Integer) queue.peek();
        if (nextId != null) {
            return nextId;
        }

        return -1;
    }

    public int getIdAt(int i) {
        // No bounds check here; an index outside the queue makes LinkedList.get throw
        // IndexOutOfBoundsException.
        return (Integer) ((LinkedList) queue).get(i);
    }

    /**
     * Removes the head and clears its in-queue flag, unless the song is queued again further on.
     * Returns -1 when the queue is empty.
     */
    public int pollNext() {
        Integer next = (Integer) queue.poll();

        if (next != null) {
            SongManager.getInstance().setIsInQueue(next, queue.contains(next));
            return next;
        }
        return -1;
    }

    public void removeAt(int songIndex) {

        // Index 0 is never removed here; only pollNext takes the head.
        if (songIndex > 0 && songIndex < queue.size()) {
            int songID = (Integer) ((LinkedList) queue).get(songIndex);
            ((LinkedList) queue).remove(songIndex);
            // The flag stays set while the song is still queued at another position.
            SongManager.getInstance().setIsInQueue(songID, queue.contains(songID));
        }
    }

    public void moveToSecond(int songIndex) {
        // For [a,b,c,d] and index 3 the result is [a,d,b,c]; indexes 0 and 1 are ignored.
        if ((songIndex > 1) && (songIndex < queue.size())) {
            Integer songID = (Integer) ((LinkedList) queue).get(songIndex);
            ((LinkedList) queue).remove(songIndex);
            ((LinkedList) queue).add(1, songID);
        }
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void clear() {
        // Flags are cleared for every queued id before the list is emptied.
        Iterator iter = queue.iterator();
        while (iter.hasNext()) {
            SongManager.getInstance().setIsInQueue((Integer) iter.next(), false);
        }

        queue.clear();
    }

    public int size() {
        return queue.size();
    }

    public int getLast() {
        if (queue.size() > 0) {
            return (Integer) ((LinkedList) queue).get(queue.size() - 1);
        }
        return -1;
    }

    public int getSecond() {
        if (queue.size() > 1) {
            return (Integer) ((LinkedList) queue).get(1);
        }
        return -1;
    }

    public int getFirst() {
        if (queue.size() > 0) {
            return (Integer) ((LinkedList) queue).get(0);
        }
        return -1;
    }

    /**
     * Joins every id after the head with single spaces: [4,8,15] gives "8 15", and a queue of zero
     * or one gives "".
     */
    public String joinIds() {
        int size = queue.size();
        String ids = "";
        for (int i = 1; i < size; i++) {
            ids += String.valueOf(getIdAt(i));
            if (i < size - 1)
                ids += " ";
        }
        return ids;
    }

}
