package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

/**
 * valvadex.conf 디스크 사용량 수집 모음.
 * <p>
 * 대상 키:
 *  - diskusage_enabled       : 디스크 사용량 수집 활성화 여부 (class major version 51 이상에서만 유효)
 *  - diskusage_interval      : 수집 주기 (ms, 기본 300000, 최소 2000 보정)
 *  - diskusage_debug_enabled : 디스크 사용량 수집 디버깅 로그
 *  - diskusage_default_enabled : {@code true}면 개별 설정 무시
 *  - diskusage_count         : individual 설정 개수
 *  - diskusage_{N}_id        : N번째 entry id (빈 문자열이면 skip)
 *  - diskusage_{N}_path      : N번째 entry path (id 빈 문자열이면 무시)
 */
public class ConfDiskUsage {

    /** 디스크 사용량 수집 활성화 여부. class major version 51 이상에서만 동작. */
    public static boolean diskusage_enabled;
    /** 디스크 사용량 수집 주기 ms (기본 300000, 5분). 최소 2000 보정. */
    public static long diskusage_interval;
    /** default 경로 사용 여부. {@code true}면 개별 설정({@link #diskusage_path}) 무시. */
    public static boolean diskusage_default_enabled;
    /** diskusage 수집 대상 경로 map. key=id, value=파일시스템 경로. */
    public static StringKeyLinkedMap<String> diskusage_path;
    /** diskusage 디버깅 로그. */
    public static boolean diskusage_debug_enabled;

    static {
        diskusage_enabled = false;
        diskusage_interval = 300000;
        diskusage_default_enabled = false;
        diskusage_path = new StringKeyLinkedMap<String>();
        diskusage_debug_enabled = false;
    }

    public static void apply(Configure conf) {
        diskusage_enabled = conf.getBoolean("diskusage_enabled", false);
        diskusage_interval = conf.getLong("diskusage_interval", 300000);
        // The interval is clamped to at least 2000 ms, before the version check.
        if (diskusage_interval < 2000) {
            diskusage_interval = 2000;
        }

        // class major version 51 이상에서만 동작
        if (SystemUtil.majorVersion < 51) {
            diskusage_enabled = false;
            return;
        }

        diskusage_debug_enabled = conf.getBoolean("diskusage_debug_enabled", false);
        diskusage_default_enabled = conf.getBoolean("diskusage_default_enabled", false);

        if (diskusage_default_enabled) {
            // In default mode the shared map is cleared in place rather than replaced.
            diskusage_path.clear();
            return;
        }

        // Index N runs from 0 to count-1. For example, count 2 reads diskusage_0_* and
        // diskusage_1_*. A missing path is stored as whatever getValue returns for an absent key.
        int c = conf.getInt("diskusage_count", 0);
        if (c > 0) {
            StringKeyLinkedMap<String> tmp = new StringKeyLinkedMap<String>();
            for (int i = 0; i < c; i++) {
                String id = conf.getValue("diskusage_" + i + "_id");
                if (StringUtil.isEmpty(id)) {
                    continue;
                }
                String path = conf.getValue("diskusage_" + i + "_path");
                tmp.put(id, path);
            }
            // A new map is swapped in, so readers never see a half-filled map.
            diskusage_path = tmp;
        } else {
            // default 설정도 아니고, 개별 설정 개수가 정해지지 않았다면, 기능 비활성화
            diskusage_enabled = false;
        }
    }
}
