package com.tencent.tmgp.melemoe.ClorisAnime.stub;

import static com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer.bytes;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the real-name part of the YSDK backend (part of BackendServer, see there): the
 * /realname/register route, which checks the form and keeps each registered openid's birth date in
 * memory, and onLogin, which the WX/QQ login routes call on each successful token answer. An openid
 * that has not registered is asked to register only when server.realNameMode is not OFF: LEGACY
 * turns the answer into ret 1 / flag 1200, VISITOR adds visitorLoginData {visitor_allowed (1 when
 * the login sent visitor switch 1 and visitorAllowed holds), title, content}. A registered openid
 * under 18 gets judgeLoginData {type, title, content} with the play-time rule on each login.
 */
public class RealNameBackend {
    public static final int FLAG_OK = 0;
    public static final int FLAG_REGISTERED_ALREADY = 1;
    public static final int FLAG_INVALID_ID = 3;
    public static final int FLAG_INVALID_BIRTH = 4;
    public static final int FLAG_INVALID_NAME = 5;
    public static final int FLAG_INVALID_PARA = 6;
    public static final int FLAG_NEED_REGISTER = 1200;
    public static final int ADULT_AGE = 18;
    /** Type of the judgeLoginData instruction: a tip shown before the login goes on. */
    public static final int INSTRUCTION_TYPE_TIP = 1;

    /** GB 11643 weights of the first 17 characters, and the check character for sum mod 11. */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    private static final DateTimeFormatter BIRTH_FORMAT =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    /** The backend's visitor policy: false refuses every visitor login. */
    public volatile boolean visitorAllowed = true;

    private final BackendServer mServer;
    private final Map<String, LocalDate> mBirthByOpenId = new ConcurrentHashMap<>();

    public RealNameBackend(BackendServer server) {
        mServer = server;
    }

    public void register(BackendServer server) {
        server.route("/realname/register", (form, body) -> {
            int flag = registerRealName(form);
            JSONObject reply = new JSONObject();
            reply.put("ret", flag == FLAG_OK ? 0 : 1);
            reply.put("flag", flag);
            reply.put("msg", flag == FLAG_OK ? "register real name succ" : "register real name failed");
            return bytes(reply);
        });
    }

    /**
     * Adds this backend's part to a successful login answer (see the class comment).
     */
    public void onLogin(String openid, int visitorSwitch, JSONObject reply) {
        try {
            LocalDate birth = mBirthByOpenId.get(openid);
            if (birth == null) {
                if (mServer.realNameMode == BackendServer.RealNameMode.LEGACY) {
                    reply.put("ret", 1);
                    reply.put("flag", FLAG_NEED_REGISTER);
                    reply.put("msg", "user need register real name");
                } else if (mServer.realNameMode == BackendServer.RealNameMode.VISITOR) {
                    JSONObject visitor = new JSONObject();
                    visitor.put("visitor_allowed", visitorSwitch == 1 && visitorAllowed ? 1 : 0);
                    visitor.put("title", "实名注册提示");
                    visitor.put("content", "您的帐号尚未实名注册。根据防沉迷规定，请先完成实名注册，或以游客身份体验游戏（游客体验时长受限）。");
                    reply.put("visitorLoginData", visitor);
                }
                return;
            }
            int age = Period.between(birth, LocalDate.now()).getYears();
            if (age < ADULT_AGE) {
                JSONObject judge = new JSONObject();
                judge.put("type", INSTRUCTION_TYPE_TIP);
                judge.put("title", "健康游戏提示");
                judge.put("content", "您的实名信息显示您未满" + ADULT_AGE + "周岁（" + age
                        + "岁）。根据防沉迷规定，未成年人仅可在周五、周六、周日和法定节假日的20:00至21:00进行游戏。");
                reply.put("judgeLoginData", judge);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the form in order (name, identity number, birth date, already registered) and
     * registers the openid when all pass. Returns the flag of the answer.
     */
    private int registerRealName(Map<String, String> form) {
        String name = form.getOrDefault("real_name", "").trim();
        String certId = form.getOrDefault("cert_id", "").trim().toUpperCase();
        String openid = form.getOrDefault("open_id", "");
        if (openid.isEmpty()) {
            return FLAG_INVALID_PARA;
        }
        if (name.isEmpty()) {
            return FLAG_INVALID_NAME;
        }
        if (!isValidIdNumber(certId)) {
            return FLAG_INVALID_ID;
        }
        LocalDate birth;
        try {
            birth = LocalDate.parse(certId.substring(6, 14), BIRTH_FORMAT);
        } catch (DateTimeParseException e) {
            return FLAG_INVALID_BIRTH;
        }
        if (birth.isAfter(LocalDate.now())) {
            return FLAG_INVALID_BIRTH;
        }
        if (mBirthByOpenId.putIfAbsent(openid, birth) != null) {
            return FLAG_REGISTERED_ALREADY;
        }
        return FLAG_OK;
    }

    /** 18 characters: 17 digits and the GB 11643 mod-11 check character. */
    static boolean isValidIdNumber(String id) {
        if (id.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            sum += (c - '0') * WEIGHTS[i];
        }
        return id.charAt(17) == CHECK_CHARS.charAt(sum % 11);
    }
}
