// Stand-in for the app's own backend (the *.example:8080 hosts under /service/rest and /app/rest), which can't be had here:
// accounts, tokens ("at"), verification codes, earnings, cash-out and vouchers, referrals, campaigns and master data, in memory.
// Authorization carries the token "at"; the calls that send the stored password instead (getEarnings, verifySMS) are
// answered for the account with that password.
package server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps accounts, tokens, sent codes and mails, voucher stock and config in memory, and answers
 * the backend paths that handle receives. handle serves the calls that need no account first, then
 * resolves the caller through auth, stamps lastSeen and rolls the period counters before any
 * account call runs. Every entry point called from outside is synchronized on the instance, so the
 * private helpers run under that one lock; rewardPostback is a second entry for offer-wall
 * callbacks. Coins enter through credit, and limits, prices and versions come from the config map
 * through cfg.
 */
final class Backend {
    /**
     * One account. The String stamps month, day, hour and campaignDay hold the formatted period
     * their counters belong to, and roll zeroes a counter once its stamp no longer matches the
     * current time.
     */
    static final class User {
        final int id;
        String name = "Guest", email, password, phone, dob, gender, pinCode, marital, education, occupation, network;
        String hobbies = "", imei, androidId, referralCode, smsCode, emailCode, lastPayout;
        Integer referredBy;
        boolean emailVerified, smsVerified, imeiUpdated, referralPaid;
        int balance, total, monthCoins, dayCoins, daySponsor, hourSponsor;
        String month = "", day = "", hour = "", campaignDay = "";
        long lastSeen;
        final List<Map<String, Object>> vouchers = new ArrayList<Map<String, Object>>();

        User(int id) { this.id = id; }
    }

    private final StubServer server;
    /**
     * Draws every token, generated password, referral code, SMS and e-mail code and voucher code.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Kept in creation order, and nothing here removes an account, so ids (size plus one at
     * creation) run 1, 2, 3 and byId can scan the list.
     */
    private final List<User> users = new ArrayList<User>();
    /**
     * A token maps to its account; each login and access-token call adds a new one beside any
     * earlier ones.
     */
    private final Map<String, User> tokens = new HashMap<String, User>();
    /**
     * Latest SMS code per phone number, read back through smsCode; a new code for the same number
     * replaces the old one.
     */
    private final Map<String, String> smsOutbox = new HashMap<String, String>();
    /**
     * Latest mail per lowercased address, plus the key "support" for contact messages; each new
     * mail overwrites the previous one for that key.
     */
    private final Map<String, String> mailOutbox = new HashMap<String, String>();
    /**
     * Remaining stock per redeem option id; an id that is absent still has the stock given by the
     * option's "coupons" data.
     */
    private final Map<Integer, Integer> couponsLeft = new HashMap<Integer, Integer>();
    private Map<String, Object> config;
    /**
     * Voucher transaction ids count up from 5001, one per cash-out.
     */
    private int nextTransaction = 5001;

    Backend(StubServer server) { this.server = server; }

    /**
     * Built on the first call and reused afterwards, so setVersions and every cfg read work on the
     * same map.
     */
    private synchronized Map<String, Object> config() {
        if (config == null) config = StubServer.copy(server.dataMap("config"));
        return config;
    }

    /**
     * A missing key reads as 0, so for example an absent "ads" answers the ad flag as 0.
     */
    private int cfg(String key) { return Json.num(config(), key, 0); }

    /**
     * login refuses a versionCode below minimum, and getEarnings reports latest as its
     * versionCode.
     */
    synchronized void setVersions(int latest, int minimum) {
        config().put("latestVersionCode", latest);
        config().put("minVersionCode", minimum);
    }

    // ---- accessors ----

    synchronized String smsCode(String phone) { return smsOutbox.get(phone); }

    /**
     * The pending e-mail code, or null before verifyEmailNow and after the link has been
     * confirmed.
     */
    synchronized String emailCode(String email) {
        User u = byEmail(email);
        return u == null ? null : u.emailCode;
    }

    /**
     * Lowercases the address to match the keys the mail senders store; a null address looks up the
     * null key.
     */
    synchronized String mail(String to) { return mailOutbox.get(to == null ? null : to.toLowerCase()); }

    /**
     * The key is tried as a token, then as an e-mail, then as an IMEI; the first match is shown.
     */
    synchronized Map<String, Object> userView(String key) {
        User u = tokens.get(key);
        if (u == null) u = byEmail(key);
        if (u == null) u = byImei(key);
        return u == null ? null : view(u);
    }

    // ---- lookups ----

    private User byEmail(String email) {
        // Case-insensitive. register refuses an address already used in any case, so at most one
        // account matches an address that came through register.
        for (User u : users) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User byImei(String imei) {
        User found = null;
        // Several accounts can share an IMEI, because register makes a new account when the
        // device's account already has an e-mail; the one seen most recently wins, and a null IMEI
        // finds nothing.
        for (User u : users) if (imei != null && imei.equals(u.imei) && (found == null || u.lastSeen > found.lastSeen)) found = u;
        return found;
    }

    private User byId(Integer id) {
        // The null check comes before u.id == id unboxes the Integer, so a null id finds nothing
        // instead of throwing.
        for (User u : users) if (id != null && u.id == id) return u;
        return null;
    }

    /** The account of the Authorization header: a token, else (for the calls that send it) the stored password. */
    private User auth(StubServer.Req r) {
        // An empty or missing header means no account, which handle answers with 401.
        String a = r.header("Authorization");
        if (a == null || a.length() == 0) return null;
        User u = tokens.get(a);
        if (u != null) return u;
        // When no token matches, the header is compared with stored passwords; if several accounts
        // share it, the most recently seen one is chosen.
        for (User v : users) if (a.equals(v.password) && (u == null || v.lastSeen > u.lastSeen)) u = v;
        return u;
    }

    private String newToken(User u) {
        // 32 hexadecimal characters, each drawn independently.
        String t = code(32, "0123456789abcdef");
        tokens.put(t, u);
        // Stamping lastSeen makes this account the one byImei and the password lookup prefer from
        // now on.
        u.lastSeen = System.currentTimeMillis();
        return t;
    }

    private String code(int n, String alphabet) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    private User newUser(String imei, String androidId) {
        // id is the list size plus one, e.g. 1 for the first account.
        User u = new User(users.size() + 1);
        u.imei = imei;
        u.androidId = androidId;
        u.password = code(12, "abcdefghijkmnpqrstuvwxyz23456789");
        u.referralCode = "SEL" + code(5, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        users.add(u);
        return u;
    }

    /** The account as the login answer and getUser show it; absent fields are left out. */
    private Map<String, Object> view(User u) {
        // The two verification flags go out as the strings "true" or "false", and updated as 1 or
        // 0.
        Map<String, Object> m = Json.map("userId", u.id, "userName", u.name, "emailId", u.email, "password", u.password,
                "phoneNumber", u.phone, "dateOfBirth", u.dob, "gender", u.gender, "pinCode", u.pinCode,
                "maritalStatus", u.marital, "education", u.education, "occupation", u.occupation,
                "networkProvider", u.network, "hobbies", u.hobbies, "imei", u.imei, "referralCode", u.referralCode,
                "verified", String.valueOf(u.emailVerified), "smsVerified", String.valueOf(u.smsVerified),
                "updated", u.imeiUpdated ? 1 : 0, "virtualPointsBalance", u.balance, "tottalUCoinEarnings", u.total);
        // Removing from the values view removes those entries from m itself.
        m.values().removeAll(java.util.Collections.singleton(null));
        return m;
    }

    /**
     * Uses the default locale and time zone, with a new formatter on each call.
     */
    private static String now(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }

    /** Starts new day, hour and month counters when the period has changed. */
    private static void roll(User u) {
        // The hour stamp carries the date, so the same hour on a different day still starts new
        // hourly counters.
        String d = now("yyyy-MM-dd"), h = now("yyyy-MM-dd HH"), m = now("yyyy-MM");
        if (!d.equals(u.day)) { u.day = d; u.dayCoins = 0; u.daySponsor = 0; }
        if (!h.equals(u.hour)) { u.hour = h; u.hourSponsor = 0; }
        if (!m.equals(u.month)) { u.month = m; u.monthCoins = 0; }
    }

    /**
     * roll runs first so a credit after a month change lands in a zeroed monthCoins; dayCoins and
     * the sponsor counters are left for the caller to add.
     */
    private void credit(User u, int coins) {
        roll(u);
        u.balance += coins;
        u.total += coins;
        u.monthCoins += coins;
    }

    /** A referred account that has verified its e-mail or phone earns its referrer the referral bonus, once. */
    private void payReferral(User u) {
        // A null referredBy finds no referrer; referralPaid is set before crediting, so verifying
        // the phone after the e-mail (or the reverse) pays only once.
        User referrer = byId(u.referredBy);
        if (referrer != null && !u.referralPaid) {
            u.referralPaid = true;
            credit(referrer, cfg("referralBonus"));
        }
    }

    synchronized boolean signedIn(StubServer.Req r) { return auth(r) != null; }

    // ---- routing ----

    synchronized StubServer.Res handle(StubServer.Req r, String p) {
        // Answers null for a path it does not know, leaving that case to the caller.
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        // calls without an account
        if (get && p.equals("masterData/showAdFlagStatus")) return StubServer.msg(200, String.valueOf(cfg("ads")));
        if (get && p.equals("masterData/showSponsorAdFlagStatus"))
            return StubServer.msg(200, String.valueOf(cfg("ads") == 1 && cfg("sponsorAds") == 1 ? 1 : 0));
        if (get && p.equals("masterData/contentCategory")) return StubServer.json(200, server.data("categories"));
        if (get && p.equals("masterData/subCategory")) return StubServer.json(200, server.data("channels"));
        if (get && p.equals("masterData/gCountries")) return StubServer.json(200, server.data("countries"));
        if (get && p.equals("user-management/at")) return accessToken(r);
        if (get && (p.equals("user-management/login"))) return login(r);
        if (post && p.equals("user-management/register")) return register(r);
        // 31 is the length of "user-management/forgotPassword/", so the rest of the path is the
        // e-mail address.
        if (get && p.startsWith("user-management/forgotPassword/")) return forgotPassword(p.substring(31));
        if (get && p.equals("user-management/verifyEmail")) return confirmEmail(r);
        // 8 is the length of "tracker/"; the rest of the path is echoed back.
        if (get && p.startsWith("tracker/")) return StubServer.msg(200, "Tracked " + p.substring(8));

        User u = auth(r);
        if (u == null) return StubServer.msg(401, "Unauthorized");
        // Stamping and rolling here means every account call below sees the current day's, hour's
        // and month's counters.
        u.lastSeen = System.currentTimeMillis();
        roll(u);
        if (get && p.equals("masterData/referal"))
            return StubServer.msg(200, cfg("referralOpen") == 1 && u.email == null && u.referredBy == null ? "1" : "0");
        if (get && p.equals("ad/adNetworksInfo")) return StubServer.json(200, server.data("adnetworks"));
        if (get && p.equals("ad/requestCampaigns")) return campaigns(r, u);
        if (get && p.equals("user-management/myReferalStatus")) return referralStatus(u);
        if (get && p.equals("user-management/getUser")) return StubServer.json(200, view(u));
        if (get && p.startsWith("user-management/updateId/")) {
            // 25 is the length of "user-management/updateId/", so the rest of the path becomes the
            // IMEI.
            u.imei = p.substring(25);
            u.imeiUpdated = true;
            return StubServer.json(200, view(u));
        }
        if (get && p.equals("user-management/verifyEmailNow")) return sendEmailCode(u);
        if (get && p.equals("user-management/register/verifySMS")) return verifySms(r, u);
        if (get && p.equals("user-management/changePassword")) return changePassword(r, u);
        if (post && p.equals("user-management/createProfile")) return updateProfile(r, u);
        if (post && p.equals("user-management/contactUs")) return contactUs(r, u);
        if (post && p.equals("earning")) return report(r, u);
        if (get && p.equals("earning/getEarnings"))
            return StubServer.json(200, Json.map("virtualPointsBalance", u.balance, "tottalUCoinEarnings", u.total,
                    "totalMonthlyEarning", u.monthCoins, "currentTime", now("yyyy-MM-dd HH:mm:ss"),
                    "versionCode", String.valueOf(cfg("latestVersionCode"))));
        if (get && p.equals("cashout/allPartnerOptions")) return partnerOptions(u);
        if (get && p.equals("cashout/allPartnerImages")) return partnerImages(r);
        if (post && p.equals("cashout")) return cashOut(r, u);
        if (get && p.equals("cashout/myVouchers")) return StubServer.json(200, u.vouchers);
        // 204 with no body until the account's first cash-out.
        if (get && p.equals("cashout/lastPayoutHistory"))
            return u.lastPayout == null ? new StubServer.Res(204, null, null) : StubServer.json(200, Json.map("status", u.lastPayout));
        return null;
    }

    // ---- accounts ----

    private StubServer.Res accessToken(StubServer.Req r) {
        // The most recently seen account of the device gets a fresh token; an unknown IMEI gets
        // 404.
        User u = byImei(r.q("imei"));
        if (u == null) return StubServer.msg(404, "No account for this device");
        return StubServer.msg(200, newToken(u));
    }

    private StubServer.Res login(StubServer.Req r) {
        // A missing versionCode counts as Integer.MAX_VALUE, so only a client that sends a lower
        // version than minVersionCode is refused.
        if (Json.num(new HashMap<String, Object>(r.query), "versionCode", Integer.MAX_VALUE) < cfg("minVersionCode"))
            return StubServer.msg(400, Json.str(config(), "updateMessage"));
        String email = r.q("emailId"), imei = r.q("imei");
        User u;
        // E-mail login needs the stored password and moves the account to the IMEI sent, if any.
        if (email != null && email.length() > 0) {
            u = byEmail(email);
            if (u == null) return StubServer.msg(404, "No account exists for " + email);
            if (!u.password.equals(r.q("password"))) return StubServer.msg(400, "The password is incorrect");
            if (imei != null) u.imei = imei;
        } else {
            // Device login refuses a device whose newest account has an e-mail, and makes a guest
            // account for an unknown device that sent an IMEI.
            u = byImei(imei);
            if (u != null && u.email != null) return StubServer.msg(400, "Login with " + u.email + " to use Keystone.");
            if (u == null) {
                if (imei == null || imei.length() == 0) return StubServer.msg(400, "The device id is missing");
                u = newUser(imei, r.q("androidId"));
            }
        }
        // Every successful login issues a new token.
        String token = newToken(u);
        return StubServer.json(200, Json.map("responseCode", "200", "responseMsg", "Welcome " + u.name,
                "user", view(u), "at", token));
    }

    private StubServer.Res register(StubServer.Req r) {
        Map<String, Object> b = r.json();
        String email = Json.str(b, "emailId"), password = Json.str(b, "password"), imei = Json.str(b, "imei");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.msg(400, "Please enter a valid email address");
        if (password == null || password.length() < 4) return StubServer.msg(400, "The password must have at least 4 characters");
        if (byEmail(email) != null) return StubServer.msg(400, "An account already exists for " + email);
        User u = byImei(imei);
        // A guest account of the device (no e-mail yet) is upgraded in place, keeping its coins;
        // otherwise a new account is made.
        if (u == null || u.email != null) u = newUser(imei, null);
        u.email = email;
        u.password = password;
        profile(u, b);
        String ref = Json.str(b, "referalCodeUsed");
        if (ref != null && cfg("referralOpen") == 1 && u.referredBy == null)
            for (User v : users) if (v != u && ref.equalsIgnoreCase(v.referralCode)) u.referredBy = v.id;
        return StubServer.msg(200, "Registration successful");
    }

    /** Copies the profile fields present in the body; a new or unverified phone number gets an SMS code. */
    private void profile(User u, Map<String, Object> b) {
        if (b.containsKey("userName")) u.name = Json.str(b, "userName");
        if (b.containsKey("dateOfBirth")) u.dob = Json.str(b, "dateOfBirth");
        if (b.containsKey("gender")) u.gender = Json.str(b, "gender");
        if (b.containsKey("pinCode")) u.pinCode = Json.str(b, "pinCode");
        if (b.containsKey("maritalStatus")) u.marital = Json.str(b, "maritalStatus");
        if (b.containsKey("education")) u.education = Json.str(b, "education");
        if (b.containsKey("occupation")) u.occupation = Json.str(b, "occupation");
        if (b.containsKey("networkProvider")) u.network = Json.str(b, "networkProvider");
        if (b.containsKey("hobbies")) u.hobbies = Json.str(b, "hobbies");
        String phone = Json.str(b, "phoneNumber");
        // A blank number is ignored; the same number already verified sends nothing, while a new
        // number clears the verification and both cases send a fresh code.
        if (phone != null && phone.trim().length() > 0 && (!phone.equals(u.phone) || !u.smsVerified)) {
            if (!phone.equals(u.phone)) u.smsVerified = false;
            u.phone = phone;
            // Four digits.
            u.smsCode = code(4, "0123456789");
            smsOutbox.put(phone, u.smsCode);
        }
    }

    private StubServer.Res updateProfile(StubServer.Req r, User u) {
        Map<String, Object> b = r.json();
        profile(u, b);
        // The reply depends only on whether the body carried hobbies.
        return StubServer.msg(200, b.containsKey("hobbies") ? "Channels updated" : "Profile updated");
    }

    private StubServer.Res verifySms(StubServer.Req r, User caller) {
        // The account is the one of emailId when that address exists, else the newest of the IMEI;
        // it must be the caller found by auth, so an unknown device also gets 401.
        User u = r.q("emailId") != null && byEmail(r.q("emailId")) != null ? byEmail(r.q("emailId")) : byImei(r.q("imei"));
        if (u != caller) return StubServer.msg(401, "Unauthorized");
        // The code works once: it is cleared on success.
        if (u.smsCode == null || !u.smsCode.equals(r.q("code"))) return StubServer.msg(400, "The verification code is not valid");
        u.smsVerified = true;
        u.smsCode = null;
        payReferral(u);
        return StubServer.msg(200, "Your mobile number is verified");
    }

    private StubServer.Res sendEmailCode(User u) {
        if (u.email == null) return StubServer.msg(404, "Please register an email address first");
        if (u.emailVerified) return StubServer.msg(400, "Your email is already verified");
        // Six digits; sending again replaces the code, so only the link of the latest mail is
        // accepted.
        u.emailCode = code(6, "0123456789");
        mailOutbox.put(u.email.toLowerCase(), "Confirm your email address: http://api.example:8080/app/rest/user-management/verifyEmail?emailId="
                + u.email + "&code=" + u.emailCode);
        return StubServer.msg(200, "A verification mail was sent to " + u.email);
    }

    /** The link of the verification mail. */
    private StubServer.Res confirmEmail(StubServer.Req r) {
        // Reached from the mailed link without any Authorization, so the e-mail and code in the
        // query are the only check.
        User u = byEmail(r.q("emailId"));
        if (u == null || u.emailCode == null || !u.emailCode.equals(r.q("code")))
            return StubServer.text(400, "text/html", "<html><body><p>This link is not valid.</p></body></html>");
        u.emailVerified = true;
        u.emailCode = null;
        payReferral(u);
        return StubServer.text(200, "text/html", "<html><body><p>Your email address " + u.email + " is verified.</p></body></html>");
    }

    private StubServer.Res forgotPassword(String email) {
        User u = byEmail(email);
        if (u == null) return StubServer.msg(404, "No account exists for " + email);
        // The password is replaced right away with 8 generated characters, so the old one stops
        // working before the mail is read.
        u.password = code(8, "abcdefghijkmnpqrstuvwxyz23456789");
        mailOutbox.put(u.email.toLowerCase(), "Your new password is " + u.password);
        return StubServer.msg(200, "A new password was sent to " + u.email);
    }

    private StubServer.Res changePassword(StubServer.Req r, User u) {
        // The current password must match exactly before the new one, of at least 4 characters, is
        // stored.
        if (!u.password.equals(r.q("currentPassword"))) return StubServer.msg(400, "The current password is incorrect");
        String np = r.q("newPassword");
        if (np == null || np.length() < 4) return StubServer.msg(400, "The new password must have at least 4 characters");
        u.password = np;
        return StubServer.msg(200, "Password changed");
    }

    private StubServer.Res contactUs(StubServer.Req r, User u) {
        Map<String, Object> b = r.json();
        String message = Json.str(b, "message");
        if (message == null || message.trim().length() == 0) return StubServer.msg(400, "The message is empty");
        // Stored under "support", replacing any earlier message.
        mailOutbox.put("support", "From " + Json.str(b, "emailId") + " (user " + u.id + ", type " + Json.str(b, "g") + "): " + message
                + (b.containsKey("attachment") ? " [attachment]" : ""));
        return StubServer.msg(200, "Thank you, we received your message");
    }

    private StubServer.Res referralStatus(User u) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        int verified = 0;
        for (User v : users) {
            // The Integer referredBy is unboxed against the int id, which the null check before it
            // makes possible.
            if (v.referredBy == null || v.referredBy != u.id) continue;
            list.add(Json.map("userName", v.name, "referalVerified", v.referralPaid ? "1" : "0"));
            if (v.referralPaid) verified++;
        }
        // "referral" is the string "null" for an account nobody referred. Example: 3 invitees, 2
        // of them verified, bonus 50 gives installCount "3", inviteesCount "2", amountReferals
        // "100".
        return StubServer.json(200, Json.map("referral", u.referredBy == null ? "null" : (u.referralPaid ? "1" : "0"),
                "inviteesCount", String.valueOf(verified), "installCount", String.valueOf(list.size()),
                "amountReferals", String.valueOf(verified * cfg("referralBonus")), "referrals", list));
    }

    // ---- earnings ----

    private Map<String, Object> campaign(int id) {
        // Returns null for an id not in the data, which report treats as a type 1 campaign.
        for (Map<String, Object> c : server.dataList("campaigns")) if (Json.num(c, "campaignId", -1) == id) return c;
        return null;
    }

    /**
     * Reported swipes. Type 1 campaigns earn coinsPerSwipe per click up to dailyCoinLimit (answer "1" once reached);
     * type 2 (sponsor) campaigns earn sponsorCoins per left swipe up to the hourly and daily caps (answer "3"/"2").
     */
    private StubServer.Res report(StubServer.Req r, User u) {
        // Each entry overwrites limit, so the answer reflects the last entry reported.
        String limit = "0";
        for (Map<String, Object> e : Json.list(r.json().get("lstUserReporting"))) {
            Map<String, Object> c = campaign(Json.num(e, "campaignId", -1));
            int type = c == null ? 1 : Json.num(c, "campaignType", 1);
            int left = Json.num(e, "leftSwipeClicks", 0), right = Json.num(e, "rightSwipeClicks", 0), up = Json.num(e, "upwardSwipeClicks", 0);
            // Example: totalClicks 3 with 2 left, 2 right and 0 upward swipes counts 4 clicks.
            int clicks = Math.max(Json.num(e, "totalClicks", 0), left + right + up);
            if (type == 2) {
                // Example: sponsorCoins 5 and 4 left swipes ask 20; with hourly limit 50 and
                // hourSponsor 40, daily 200 and daySponsor 100, room is 10, so 10 coins are paid
                // and the answer is "3". A negative room pays 0.
                int room = Math.min(cfg("sponsorHourlyLimit") - u.hourSponsor, cfg("sponsorDailyLimit") - u.daySponsor);
                int coins = Math.max(0, Math.min(left * cfg("sponsorCoins"), room));
                credit(u, coins);
                u.hourSponsor += coins;
                u.daySponsor += coins;
                // The daily cap is checked first, so "2" wins when both caps are reached.
                limit = u.daySponsor >= cfg("sponsorDailyLimit") ? "2" : u.hourSponsor >= cfg("sponsorHourlyLimit") ? "3" : "0";
            } else {
                // Example: coinsPerSwipe 2 and 4 clicks ask 8; with dailyCoinLimit 100 and
                // dayCoins 95 only 5 are paid and the answer is "1".
                int coins = Math.max(0, Math.min(clicks * cfg("coinsPerSwipe"), cfg("dailyCoinLimit") - u.dayCoins));
                credit(u, coins);
                u.dayCoins += coins;
                limit = u.dayCoins >= cfg("dailyCoinLimit") ? "1" : "0";
            }
        }
        return StubServer.msg(200, limit);
    }

    /** A reward postback of an offer wall: credits "amount" to the account of "imei" (or "userId"). */
    synchronized StubServer.Res rewardPostback(StubServer.Req r) {
        // The IMEI is tried first; a userId that is not a number is ignored. A missing or
        // non-positive amount gives 400 and "0", a credit gives "1".
        User u = byImei(r.q("imei"));
        if (u == null && r.q("userId") != null) try { u = byId(Integer.valueOf(r.q("userId"))); } catch (NumberFormatException ignored) { }
        int amount = Json.num(new HashMap<String, Object>(r.query), "amount", 0);
        if (u == null || amount <= 0) return StubServer.text(400, "text/plain", "0");
        credit(u, amount);
        return StubServer.text(200, "text/plain", "1");
    }

    // ---- cash-out ----

    private int coupons(Map<String, Object> option) {
        // Stock not yet touched by a cash-out is the option's "coupons" value.
        int id = Json.num(option, "id", 0);
        Integer left = couponsLeft.get(id);
        return left == null ? Json.num(option, "coupons", 0) : left;
    }

    /**
     * Flattens every partner's options into one list; partnerOptions reads "partnerId_type", and
     * firstTime stays 1 until the account has a voucher.
     */
    private StubServer.Res partnerOptions(User u) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : server.dataList("partners")) {
            int pid = Json.num(p, "id", 0);
            for (Map<String, Object> o : Json.list(p.get("options")))
                out.add(Json.map("id", Json.num(o, "id", 0), "partnerOptions", pid + "_" + Json.num(p, "type", 1), "amount", Json.num(o, "amount", 0),
                        "uPrice", Json.num(o, "uPrice", 0), "firstTime", u.vouchers.isEmpty() ? 1 : 0, "coupons", coupons(o)));
        }
        return StubServer.json(200, out);
    }

    /** Partner logos changed since lastUpdated (the data's "updated" stamp); 204 when the client has them all. */
    private StubServer.Res partnerImages(StubServer.Req r) {
        // Example: partners stamped 10 and 20 with lastUpdated 15 return only the second and
        // lastUpdated "20", which the client can send next time; a missing or unreadable
        // lastUpdated counts as 0 and returns all.
        long newest = 0;
        for (Map<String, Object> p : server.dataList("partners")) newest = Math.max(newest, (long) Json.num(p, "updated", 0));
        long since = 0;
        try { since = Long.parseLong(r.q("lastUpdated")); } catch (Exception ignored) { }
        StringBuilder images = new StringBuilder(), names = new StringBuilder();
        for (Map<String, Object> p : server.dataList("partners")) {
            if (Json.num(p, "updated", 0) <= since) continue;
            if (images.length() > 0) { images.append(','); names.append(','); }
            images.append(Json.num(p, "id", 0)).append(".png");
            names.append(Json.str(p, "name"));
        }
        if (images.length() == 0) return new StubServer.Res(204, null, null);
        return StubServer.json(200, Json.map("baseUrl", "https://www.service.example/images/partners/", "images", images.toString(),
                "names", names.toString(), "lastUpdated", String.valueOf(newest)));
    }

    private StubServer.Res cashOut(StubServer.Req r, User u) {
        Map<String, Object> b = r.json();
        // The option is the partner's one whose uPrice equals amountToWithdraw; if several match,
        // the last one is used.
        int partnerId = Json.num(b, "partnerId", -1), amount = Json.num(b, "amountToWithdraw", -1);
        Map<String, Object> partner = null, option = null;
        for (Map<String, Object> p : server.dataList("partners"))
            if (Json.num(p, "id", 0) == partnerId) partner = p;
        if (partner != null)
            for (Map<String, Object> o : Json.list(partner.get("options"))) if (Json.num(o, "uPrice", 0) == amount) option = o;
        if (option == null) return StubServer.msg(400, "This redeem option is not available");
        // Balance and stock are both checked before anything changes, so a refused cash-out leaves
        // stock and balance as they were.
        if (u.balance < amount) return StubServer.msg(400, "You need " + amount + " uCoins to redeem this, you have " + u.balance);
        if (coupons(option) <= 0) return StubServer.msg(400, "This voucher is out of stock");
        couponsLeft.put(Json.num(option, "id", 0), coupons(option) - 1);
        u.balance -= amount;
        u.lastPayout = "APPROVEDCOMPLETED";
        Calendar valid = Calendar.getInstance();
        // Validity is one year from now, sent as epoch milliseconds in a string.
        valid.add(Calendar.YEAR, 1);
        int denomination = Json.num(option, "amount", 0);
        u.vouchers.add(Json.map("transactionId", nextTransaction++, "partnerId", partnerId, "denomination", denomination,
                "couponCode", "Voucher Code=" + code(12, "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789") + " Voucher PIN=" + code(6, "0123456789"),
                "validity", String.valueOf(valid.getTimeInMillis())));
        return StubServer.msg(200, "Your " + Json.str(partner, "name") + " voucher of Rs " + denomination
                + ("Y".equals(Json.str(b, "isPostPaid")) ? " (postpaid)" : "") + " is ready in My Vouchers");
    }

    // ---- campaigns ----

    /**
     * The campaigns running today for the country asked (geoCountry) and the channels the account follows (all when it
     * follows none; the sponsor channel 10 always). firstRequest is "1" on the account's first request of the day.
     */
    private StubServer.Res campaigns(StubServer.Req r, User u) {
        String country = r.q("geoCountry");
        // Channel ids come from hobbies with spaces removed and split on commas; empty hobbies
        // means every channel.
        List<String> followed = Arrays.asList(u.hobbies == null ? new String[0] : u.hobbies.replace(" ", "").split(","));
        boolean all = u.hobbies == null || u.hobbies.trim().length() == 0;
        String today = now("yyyy-MM-dd");
        // "1" on the account's first campaign request of the day; the stamp is updated at once, so
        // later calls that day get "0".
        String first = today.equals(u.campaignDay) ? "0" : "1";
        u.campaignDay = today;
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : server.dataList("campaigns")) {
            String channel = Json.str(c, "channel");
            List<?> countries = (List<?>) c.get("countries");
            // A campaign is dropped only when a country was asked, the campaign lists countries,
            // and the list has neither that country nor "*".
            if (country != null && countries != null && !countries.contains(country) && !countries.contains("*")) continue;
            // Channel "10" passes this filter whatever the account follows.
            if (!all && !"10".equals(channel) && !followed.contains(channel)) continue;
            Calendar end = Calendar.getInstance();
            // The end date is today plus daysLeft, 7 when the data gives none.
            end.add(Calendar.DAY_OF_MONTH, Json.num(c, "daysLeft", 7));
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("adId", Json.num(c, "adId", 0));
            m.put("campaignId", Json.num(c, "campaignId", 0));
            m.put("campaignType", Json.num(c, "campaignType", 1));
            m.put("channel", Json.num(c, "channel", 0));
            m.put("imageUrl", "https://cdn.example/images/campaigns/" + Json.str(c, "campaignId") + ".jpg");
            m.put("advClickUrl", Json.str(c, "clickUrl"));
            m.put("campaignName", Json.str(c, "name"));
            m.put("endTime", new SimpleDateFormat("yyyy-MM-dd").format(end.getTime()));
            m.put("firstRequest", first);
            out.add(m);
        }
        return StubServer.json(200, out);
    }
}
