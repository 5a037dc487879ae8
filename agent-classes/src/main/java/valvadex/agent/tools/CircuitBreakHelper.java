/*
 * Reports high load when, since the previous call, garbage collection took at least
 * threshold_gc_cpu percent of elapsed time and free heap is at most threshold_heap_free percent of
 * the maximum. Both baselines are taken at construction and advanced on each call, so each result
 * covers only the latest interval.
 */
package valvadex.agent.tools;

import java.util.concurrent.TimeUnit;

import valvadex.agent.util.OldGcBeanFinder;

public class CircuitBreakHelper {

    public int threshold_heap_free = 20;
    public int threshold_gc_cpu = 10;

    private long lastGcCpuNanoTime = getGcCpuNanoTime();
    private long lastNanoTime = System.nanoTime();

    public boolean isHighLoaded() {
        //GC CPU time in nanoseconds
        long nowNano = System.nanoTime();
        long elapsedTime = nowNano - lastNanoTime;
        long nowGcNanoTime = getGcCpuNanoTime();

        // A non-positive interval returns false and leaves both baselines unchanged.
        if (elapsedTime <= 0)
            return false;

        //share of the elapsed time spent in GC
        double gcCpuTimePct = (double) (nowGcNanoTime - lastGcCpuNanoTime ) / (double) elapsedTime * 100;

        lastNanoTime = nowNano;
        lastGcCpuNanoTime = nowGcNanoTime;


        Runtime rt = Runtime.getRuntime();
        //jvm OOM - 전체 메모리 중 free 공간을 가리킴
        double memFreePct = (double) 100 * ((double) (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / (double) rt.maxMemory());

        // Example: 150 ms of GC over 1 s gives 15, which meets 10; with max 1000 MB, total 800 MB
        // and free 100 MB, free heap is 30, above 20, so the result is false.
        if (gcCpuTimePct >= threshold_gc_cpu && memFreePct <= threshold_heap_free)
            return true;
        else
            return false;
    }

    private long getGcCpuNanoTime() {
        // Collection time comes in milliseconds and is converted so it matches the System.nanoTime
        // interval.
        long gcTime = OldGcBeanFinder.getMXBean().getCollectionTime();
        return java.util.concurrent.TimeUnit.NANOSECONDS.convert(gcTime, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
