package valvadex.agent.proxy;

import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;

/**
 * Reports system and process metrics: CPU, memory, swap, per-directory disk, per-process CPU and
 * RSS, and network counts.
 */
public interface IOshi {
    int pid();
    Cpu getCpu();
    float mem();
    float swap();
    float disk(String dir);
    float procCpu(int pid);
    long procMemRss(int pid);

    TagCountPack network();

    void loadPlugin();
}
