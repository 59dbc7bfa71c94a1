/*
 * Holds the app's network constants: the timeouts, retry count and charset, the keys and values
 * used to read server results, and the base URL that every endpoint in IF is built from. setDebug
 * chooses the base URL, and a system property can override that choice. getResult turns a server
 * result string into a RESULT value.
 */
package com.galreria.allsafeF.network;

import org.apache.http.HttpStatus;

public class Network {

    public static final String DEVICE = "A";

    public static final int CONNECTION_TIMEOUT = 30 * 1000;
    public static final int SOCKET_TIMEOUT = 30 * 1000;
    public static final int RETRY_COUNT = 1;
    /**
     * HttpUtil uses this charset to encode query values and form and JSON bodies, to describe file
     * parts and to decode responses.
     */
    public static final String DEFAULT_CHAR_SET = "UTF-8";

    public static final String RESULT_CODE = "code";
    public static final String RESULT_MESSSAGE = "mesg";

    public static final String NOT_LOGON = "Not logon";

    /**
     * server
     */
    public static String URL = "http://203.0.113.10:80/";
    private static final String REAL_SERVER = "http://203.0.113.10:80/";
    private static final String TEST_SERVER = "http://203.0.113.10:80/";

    /**
     * setDebug(true) picks TEST_SERVER and false picks REAL_SERVER, but a set allsafe.url property
     * wins in both cases. It must run before IF is first used, because IF's constants are computed
     * only once, when IF is initialized.
     */
    public static final void setDebug(boolean DEBUG) {
        // The system property "allsafe.url" points the app at another server, e.g. one on this machine.
        URL = System.getProperty("allsafe.url", DEBUG ? TEST_SERVER : REAL_SERVER);
    }

    /**
     * The comparison ignores case, so "TRUE" and "True" give SUCCESS, while "false" and every
     * other string give FAIL_REQUEST. A null code throws NullPointerException.
     */
    public static int getResult(String code) {
        if (code.equalsIgnoreCase(Code.TRUE))
            return RESULT.SUCCESS;

        return RESULT.FAIL_REQUEST;
    }

    public static final class Code {
        public static final String FALSE = "false";
        public static final String TRUE = "true";
    }

    /**
     * Implementing HttpStatus makes its SC_ constants reachable through STATUS, for example
     * STATUS.SC_OK.
     */
    public static final class STATUS implements HttpStatus {
        public static final int INITIALIZATION = -1;
    }

    /**
     * SUCCESS is the only positive value; every failure code is zero or negative.
     */
    public static final class RESULT {
        public static final int FAIL_NETWORK = -2;
        public static final int FAIL_JSON = -1;
        public static final int FAIL_REQUEST = 0;
        public static final int SUCCESS = 1;
        public static final int FAIL_THREADPOOL_CLOSED = Integer.MIN_VALUE;
        public static final int FAIL_UNKNOWN = -3;
    }

    /**
     * Each endpoint is URL plus a fixed path, joined when IF is first loaded; a later change to
     * URL does not reach these constants.
     */
    public static final class IF {
        public static final String VERSION = URL + "mobile/version.php";// 버전체크
        public static final String LOGIN = URL + "mobile/login.php"; // 로그인
        public static final String REGIST = URL + "mobile/regist.php"; // 회원가입
        public static final String LOSTPASSWORD = URL + "mobile/lostpassword.php"; // 비밀번호 분실

        public static final String MEMBER_INFO = URL + "mobile/on/member_info.php"; // 사용자정보
        public static final String CHANGEPASSWORD = URL + "mobile/on/changepassword.php"; // 비밀번호 변경
        public static final String PAIRING = URL + "mobile/on/pairing.php"; // 커플등록
        public static final String UNPAIRING = URL + "mobile/on/unpairing.php"; // 커플삭제
        public static final String SETPICTURE = URL + "mobile/on/setpicture.php"; // 개인picture등록
        public static final String COUPLEPICTURE = URL + "mobile/on/couplepicture.php"; // 커플picture등록
        public static final String NOTIFY = URL + "mobile/on/notify.php"; // 환경설정
        public static final String WITHDRAW = URL + "mobile/on/withdraw.php"; // 탈퇴
        public static final String POSITION_SET = URL + "mobile/on/position_set.php"; // 위치기록
        public static final String POSITION_COUPLE = URL + "mobile/on/position_couple.php"; // 커플위치
        public static final String HISTORY_SOS = URL + "mobile/on/history_sos.php"; // SOS위치기록
        public static final String HISTORY_REQUEST = URL + "mobile/on/history_request.php"; // 요청위치기록

        public static final String BOARD_LIST = URL + "mobile/on/boardlist.php"; // 게시판 목록
        public static final String BOARDREAD = URL + "mobile/on/boardread.php"; // 게시판 글보기

        public static final String USE = URL + "mobile/use.php"; // 사용법
        public static final String PERSONAL = URL + "mobile/personal.php"; // 개인정보 보호
    }
}
