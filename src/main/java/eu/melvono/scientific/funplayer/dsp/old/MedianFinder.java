/*
 * Tracks a running median of ints in two heaps: maxHeap holds the lower half and minHeap the upper
 * half. After each add or remove, balance keeps maxHeap equal in size to minHeap or one larger.
 */
package eu.melvono.scientific.funplayer.dsp.old;

import java.util.Collections;
import java.util.PriorityQueue;

class MedianFinder {

    private PriorityQueue<Integer> maxHeap;
    private PriorityQueue<Integer> minHeap;

    MedianFinder() {
        maxHeap = new PriorityQueue<>(2, Collections.reverseOrder());
        minHeap = new PriorityQueue<>(2);
    }

    /**
     * Needs at least one value. Example: 1, 2, 3, 4 gives heaps {1,2} and {3,4}, so the median is
     * 2/2.0 + 3/2.0 = 2.5.
     */
    double getMedian() {
        if (maxHeap.size() == minHeap.size())
            return maxHeap.peek()/2.0+minHeap.peek()/2.0;
        else
            return maxHeap.peek();
    }

    void addNum(int num) {
        if (maxHeap.isEmpty()) {
            maxHeap.add(num);
            return;
        }
        if (num <= maxHeap.peek()) {
            maxHeap.offer(num);
        } else {
            minHeap.offer(num);
        }
        balance();
    }

    void removeNum(int num) {
        // With no values held both heaps are empty and stay so.
        if (!maxHeap.isEmpty() && num <= maxHeap.peek()) {
            maxHeap.remove(num);
        } else {
            minHeap.remove(num);
        }
        balance();
    }

    private void balance() {
        if (maxHeap.size()>minHeap.size()+1)
            minHeap.offer(maxHeap.poll());
        else if (maxHeap.size()<minHeap.size())
            maxHeap.offer(minHeap.poll());
    }
}
