package valvadex.agent.counter;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.StringKeyLinkedMap;

/**
 * 확장 Counter Task를 관리하는 레지스트리
 * 외부 확장으로부터 Counter Task를 동적으로 등록받아 관리
 */
public class CounterTaskExtendedRegistry implements ICounterTask {

    private static volatile CounterTaskExtendedRegistry instance;
    private static final StringKeyLinkedMap<ICounterTask> tasks = new StringKeyLinkedMap<ICounterTask>();
    private volatile boolean registeredToCollector = false;

    private CounterTaskExtendedRegistry() {
        // CountCollector 등록은 별도의 초기화 메서드로 분리
    }

    public static CounterTaskExtendedRegistry getInstance() {
        if (instance == null) {
            synchronized (CounterTaskExtendedRegistry.class) {
                if (instance == null) {
                    instance = new CounterTaskExtendedRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Counter Task 등록
     *
     * @param id Task의 고유 식별자 (패키지명 권장)
     * @param task ICounterTask 구현체
     */
    public void registerTask(String id, ICounterTask task) {
        if (id != null && task != null) {
            // 첫 Task 등록 시 CountCollector에 등록 (싱글톤이므로 한 번만)
            ensureRegisteredToCollector();
            // Registered with the collector first. The same id replaces the earlier task and logs
            // it.
            ICounterTask replaced = tasks.put(id, task);
            if (replaced != null) {
                Logger.println("CounterTaskExtendedRegistry", "Replaced existing task: " + id);
            }
        } else {
            Logger.println("CounterTaskExtendedRegistry", "Invalid registration: id=" + id + ", task=" + task);
        }
    }

    /**
     * Task ID 없이 등록 (클래스명을 ID로 사용)
     */
    public void registerTask(ICounterTask task) {
        if (task == null) {
            Logger.println("CounterTaskExtendedRegistry", "Cannot register null task");
            return;
        }
        // Two instances of the same class share an id, so the later one replaces the earlier.
        registerTask(task.getClass().getName(), task);
    }

    /**
     * CountCollector에 레지스트리를 한 번만 등록 (내부 메서드)
     */
    private void ensureRegisteredToCollector() {
        // The flag is set only on success, so a failed attempt is retried on the next
        // registration.
        if (!registeredToCollector) {
            synchronized (this) {
                if (!registeredToCollector) {
                    try {
                        CountCollector.getInstance().registerTask(this);
                        registeredToCollector = true;
                    } catch (Throwable t) {
                        Logger.println("CounterTaskExtendedRegistry", "Failed to register to CountCollector", t);
                    }
                }
            }
        }
    }

    /**
     * 외부에서 명시적으로 CountCollector에 등록할 때 사용
     */
    public void registerToCollector() {
        ensureRegisteredToCollector();
    }

    /**
     * 등록된 Task 확인
     *
     * @param id Task ID
     * @return 등록 여부
     */
    public boolean isRegistered(String id) {
        return tasks.containsKey(id);
    }

    /**
     * 전체 등록된 Task 수
     *
     * @return Task 개수
     */
    public int getTaskCount() {
        return tasks.size();
    }

    /**
     * Task 등록 해제
     *
     * @param id Task ID
     * @return 제거된 Task (없으면 null)
     */
    public ICounterTask unregisterTask(String id) {
        if (id == null) {
            return null;
        }

        ICounterTask removed = tasks.remove(id);
        if (removed != null) {
            Logger.println("CounterTaskExtendedRegistry", "Unregistered task: " + id);
        }
        return removed;
    }

    @Override
    public void process(CounterPack1 p) {
        if (tasks.isEmpty()) {
            return;
        }

        // Enumeration으로 순회
        Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<ICounterTask>> entries = tasks.entries();
        while (entries.hasMoreElements()) {
            String key = null;
            ICounterTask task = null;
            // Each entry has its own try, so a failing task is logged with its key and the others
            // still run.
            try {
                StringKeyLinkedMap.StringKeyLinkedEntry<ICounterTask> entry = entries.nextElement();
                if (entry != null) {
                    key = entry.getKey();
                    task = entry.getValue();
                    task.process(p);
                }
            } catch (Throwable t) {
                Logger.println("CounterTaskExtendedRegistry", 10,
                    "Error processing task: " + key + " - " + t.getMessage());
            }
        }
    }
}
