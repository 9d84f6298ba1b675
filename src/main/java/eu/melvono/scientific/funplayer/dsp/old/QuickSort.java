/*
 * Finds the k-th smallest value (k counted from 0) of an array by quickselect with a random pivot,
 * reordering the array in place. selectIterative and selectRecursive give the same result, looping
 * or recursing into whichever side of the pivot holds k. Needs 0 ≤ k < a.length.
 */
package eu.melvono.scientific.funplayer.dsp.old;

class QuickSort
{

    public double selectIterative(double[] a, int k) {
        return iterative(a, 0, a.length - 1, k);
    }

    private static double iterative(double[] a, int i, int j, int k) {
        if (i == j) {
            return a[i];
        }
        while (true) {
            int pivotIndex = randomPivot(i, j);
            pivotIndex = partition(a, i, j, pivotIndex);

            if (k == pivotIndex) {
                return a[k];
            } else if (k < pivotIndex) {
                j = pivotIndex - 1;
            } else {
                i = pivotIndex + 1;
            }
        }
    }

    public double selectRecursive(double[] a, int k) {
        return recursive(a, 0, a.length - 1, k);
    }

    private static double recursive(double[] a, int i, int j, int k) {
        if (i == j) {
            return a[i];
        }
        int pivotIndex = randomPivot(i, j);
        pivotIndex = partition(a, i, j, pivotIndex);

        if (k == pivotIndex) {
            return a[k];
        } else if (k < pivotIndex) {
            return recursive(a, i, pivotIndex - 1, k);
        } else {
            return recursive(a, pivotIndex + 1, j, k);
        }

    }

    /**
     * Parks the pivot at j, moves smaller values to the front, then puts the pivot at the first
     * slot not holding a smaller value. Everything left of the returned index is smaller than the
     * pivot and nothing to its right is. Example: {5,1,4} with pivot 4 becomes {1,4,5} and returns
     * 1.
     */
    private static int partition(double[] a, int i, int j, int pivotIndex) {
        double pivot = a[pivotIndex];
        swap(a, pivotIndex, j);
        pivotIndex = i;
        for (int k = i; k < j; k++) {
            if (a[k] < pivot) {
                swap(a, pivotIndex, k);
                pivotIndex++;
            }
        }
        swap(a, j, pivotIndex);
        return pivotIndex;
    }

    private static void swap(double[] a, int x, int y) {
        double tmp = a[x];
        a[x] = a[y];
        a[y] = tmp;
    }

    private static int randomPivot(int i, int j) {
        return i + (int) Math.floor(Math.random() * (j - i + 1));
    }
}
