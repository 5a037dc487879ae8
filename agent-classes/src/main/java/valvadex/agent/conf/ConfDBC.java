package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * valvadex.conf dbc 설정 모음
 * <p>
 * 대상 키:
 *  - dbc_sid_enabled      : connect 당시 계정 정보 추출 여부
 *  - dbc_sid_stmt_enabled : statement 별 계정 정보 추출 여부 (dbc_sid_enabled 가 true 일 때만 유효)
 *  - debug_dbc_sid_enabled: 디버그용 DB 세션_id
 */
public class ConfDBC {

    public static boolean dbc_sid_enabled;
    static {
        dbc_sid_enabled = false;
    }

    public static boolean dbc_sid_stmt_enabled;
    static {
        // The default follows dbc_sid_enabled, because that field's static block runs earlier.
        dbc_sid_stmt_enabled = dbc_sid_enabled;
    }

    public static boolean debug_dbc_sid_enabled;
    static {
        debug_dbc_sid_enabled = false;
    }

    public static void apply(Configure conf) {
        dbc_sid_enabled = conf.getBoolean("dbc_sid_enabled", false);
        // Statement-level extraction can never be on while dbc_sid_enabled is off, whatever
        // dbc_sid_stmt_enabled says.
        dbc_sid_stmt_enabled = dbc_sid_enabled && conf.getBoolean("dbc_sid_stmt_enabled", dbc_sid_enabled);
        debug_dbc_sid_enabled = conf.getBoolean("debug_dbc_sid_enabled", false);
    }
}
