/*
 * Reads and writes the shared session's token and player fields through static calls.
 */
package game.launcher;

import fgm.launcher.Json;

public class Account {
    /**
     * Each call goes to whatever Json.session holds at that moment, so after Session.load replaces
     * it the new instance is the one changed.
     */
    public static class Tokens {
        public static String getAccessToken() { return Json.session.accessToken; }
        public static void setRefreshToken(String refreshToken) { Json.session.refreshToken = refreshToken; }
        public static void setJwt(String jwt) { Json.session.jwt = jwt; }
        public static void setNickname(String nickname) { Json.session.username = nickname; }
        public static void setAccessToken(String accessToken) { Json.session.accessToken = accessToken; }
        public static void setUuid(String uuid) { Json.session.uuid = uuid; }
    }
}
