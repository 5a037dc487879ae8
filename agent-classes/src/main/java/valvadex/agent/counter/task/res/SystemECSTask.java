/*
 * Fills a counter pack's CPU, memory and metering fields from a single ECS client instance that
 * holds the latest container readings. The CPU total is scaled by the configured correction
 * factor. A positive millicore value overrides the core count and the metering value.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.lang.pack.CounterPack1;

public class SystemECSTask implements ICounterTask {

    public void process(CounterPack1 pack) {
        AwsEcsClientThread ecs = AwsEcsClientThread.getInstance();

        pack.cpu = normal(ecs.cpu * ConfSysMon.correction_factor_cpu);
        pack.cpu_sys = normal(ecs.cpu_sys);
        pack.cpu_usr = normal(ecs.cpu_user);

        pack.mem = normal(ecs.mem_pct);

        // Millicores are turned into cores by dividing by 1024 and rounding up from fractions of
        // at least 0.01. For example, 1536 gives metering 1.5 and cpu_cores 2. With no millicore
        // figure, metering copies whatever cpu_cores the pack already holds.
        if( ecs.millicore > 0f) {
            pack.metering = ecs.millicore/1024f;
            pack.cpu_cores =  (int) (pack.metering + 0.99f);
        } else {
            pack.metering = pack.cpu_cores;
        }
    }

    private float normal(float value) {
        return value;
    }
}
