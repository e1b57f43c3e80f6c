// Stand-in for the app's back end: the in-memory state behind StandInServer (parkings, cars, drivers, reservations,
// damage records, images, favourites, messages) and every server call of the app, each answered from that state.
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Backend {
    /** A failure answer: HTTP status and {"ErrorID":status,"Message":..}. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Parking { long id; String he, en; double lat, lng; int capacity; }
    static class Car { long id; String plate, nick, he, en; double fuel, lat, lng; Long parkingId; }
    static class Driver { JSONObject user; String loginId, passwordSha1; int wrongPins; }
    static class Trip { long id; int type; Date start, end; }
    static class Res {
        long id, driverId, carId;
        int status; // 0 pending, 3 active, 4 ended, 5 canceled, 7 closed (expired unused)
        Date start, end, created, used, ended;
        boolean extended, locked, approved;
        int experience;
        double extensionCost, startLat, startLng, endLat, endLng;
        String startHe, startEn, endHe, endEn;
        final List<Trip> trips = new ArrayList<>();
    }

    private static final int LIMIT_WRONG_PINS = 5;
    final String base;
    private final JSONObject seed;
    private final JSONObject prices, area, member;
    private final Map<Long, Parking> parkings = new LinkedHashMap<>();
    private final Map<Long, Car> cars = new LinkedHashMap<>();
    private final Map<Long, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, Res> reservations = new LinkedHashMap<>();
    private final Map<Long, JSONObject> damages = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** ContactUs messages and forgot-password requests, as received. */
    public final List<JSONObject> contactMessages = new ArrayList<>(), passwordResets = new ArrayList<>();
    private long nextId = 1000;

    /** The minimum app version GetSystemParameters answers (a run may raise it). */
    public synchronized void setMinAndroidVersion(String version) {
        try {
            seed.put("minAndroidVersion", version);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    Backend(String base) {
        this.base = base;
        try (InputStream in = Backend.class.getResourceAsStream("/standin/seed.json")) {
            seed = new JSONObject(new String(StandInServer.readAll(in), StandardCharsets.UTF_8));
            prices = seed.getJSONObject("prices");
            area = seed.getJSONObject("serviceArea");
            member = seed.getJSONObject("member");
            for (JSONObject o : list(seed.getJSONArray("parkings"))) {
                Parking p = new Parking();
                p.id = o.getLong("id");
                p.he = o.getString("he");
                p.en = o.getString("en");
                p.lat = o.getDouble("latitude");
                p.lng = o.getDouble("longitude");
                p.capacity = o.getInt("capacity");
                parkings.put(p.id, p);
            }
            for (JSONObject o : list(seed.getJSONArray("cars"))) {
                Car c = new Car();
                c.id = o.getLong("carId");
                c.plate = o.getString("licencePlate");
                c.nick = o.getString("nickname");
                c.fuel = o.getDouble("fuel");
                Parking p = o.has("parkingId") ? parkings.get(o.getLong("parkingId")) : null;
                c.parkingId = p == null ? null : p.id;
                c.lat = p == null ? o.getDouble("latitude") : p.lat;
                c.lng = p == null ? o.getDouble("longitude") : p.lng;
                c.he = p == null ? o.getString("he") : p.he;
                c.en = p == null ? o.getString("en") : p.en;
                cars.put(c.id, c);
            }
            for (JSONObject o : list(seed.getJSONArray("drivers"))) drivers.put(o.getLong("driverId"), driver(o));
            for (JSONObject o : list(seed.getJSONArray("damageRecords"))) {
                JSONArray urls = new JSONArray(), images = o.optJSONArray("images"); // paths this server serves
                for (int i = 0; images != null && i < images.length(); i++) urls.put(base + images.getString(i));
                damage(nextId++, o.getLong("carId"), 0, o.getLong("carSide"), o.getLong("carSideZone"),
                        o.getLong("damageType"), o.getString("description"), urls);
            }
            for (JSONObject o : list(seed.getJSONArray("reservations"))) pastReservation(o);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json: " + e, e);
        }
    }

    private Driver driver(JSONObject o) throws Exception {
        Driver d = new Driver();
        d.loginId = o.getString("loginId");
        d.passwordSha1 = sha1(o.getString("password"));
        JSONObject u = new JSONObject();
        for (String k : new String[]{"driverId", "pinCode", "firstName", "lastName", "email", "phoneNumber", "address",
                "birthDate", "identityNumber", "credentialTypeId", "mailNotificationAdvertisement",
                "mailNotificationReceipt", "mailNotificationInvoice", "lossDamageWaiver"}) {
            u.put(k, o.get(k));
        }
        u.put("id", o.getLong("driverId")).put("memberId", o.optLong("memberId", member.getLong("memberId")))
                .put("memberFirstName", o.optString("memberFirstName", member.getString("memberFirstName")))
                .put("memberLastName", o.optString("memberLastName", member.getString("memberLastName")))
                .put("mailNotificationSelfChange", false).put("mailNotificationCRMChange", false);
        u.put("registrationData", new JSONObject().put("id", o.getLong("driverId")).put("credentialId", o.getLong("driverId"))
                .put("credentialTypeId", o.getInt("credentialTypeId")).put("registrationStage", o.getInt("registrationStage"))
                .put("linkToRegistration", base + "/register/" + o.getLong("driverId")));
        JSONArray saved = new JSONArray();
        u.put("savedLocationList", saved);
        for (JSONObject s : list(o.getJSONArray("savedLocationList"))) {
            saved.put(savedLocation(s.getString("name"), s.getString("en"), s.getString("he"),
                    s.getDouble("latitude"), s.getDouble("longitude")));
        }
        JSONArray notes = new JSONArray();
        for (JSONObject n : list(o.getJSONArray("notifications"))) {
            notes.put(new JSONObject().put("id", nextId++).put("notificationContent", n.getString("text"))
                    .put("sentTime", fmt(new Date(System.currentTimeMillis() - n.getLong("daysAgo") * 86400000L))));
        }
        d.user = u.put("notifications", notes);
        return d;
    }

    /** A reservation of the seed, days ago: a cancellation (5), or a trip ended (4) at a parking. */
    private void pastReservation(JSONObject o) throws JSONException {
        Res r = new Res();
        r.id = o.getLong("id");
        r.driverId = o.getLong("driverId");
        r.carId = o.getLong("carId");
        r.status = o.getInt("status");
        Parking from = parkings.get(o.getLong("from"));
        r.startLat = from.lat;
        r.startLng = from.lng;
        r.startHe = from.he;
        r.startEn = from.en;
        long t = System.currentTimeMillis() - o.getLong("daysAgo") * 86400000L;
        r.created = r.start = new Date(t);
        r.end = new Date(t + 900000);
        r.ended = new Date(t + 300000);
        if (r.status == 4) {
            r.used = new Date(t += 180000);
            int drive = o.getInt("driveMinutes"), stop = o.getInt("stopOverMinutes");
            t = pastTrip(r, 2, t, drive / 2);
            if (stop > 0) t = pastTrip(r, 3, t, stop);
            r.ended = new Date(pastTrip(r, 2, t, drive - drive / 2));
            r.locked = true;
            r.extended = o.getBoolean("extended");
            r.extensionCost = r.extended ? prices.getDouble("extension") : 0;
            Parking to = parkings.get(o.getLong("to"));
            r.endLat = to.lat;
            r.endLng = to.lng;
            r.endHe = to.he;
            r.endEn = to.en;
        }
        reservations.put(r.id, r);
    }

    private long pastTrip(Res r, int type, long from, int minutes) {
        Trip t = new Trip();
        t.id = nextId++;
        t.type = type;
        t.start = new Date(from);
        t.end = new Date(from + minutes * 60000L);
        r.trips.add(t);
        return t.end.getTime();
    }

    private JSONObject savedLocation(String name, String en, String he, double lat, double lng) throws JSONException {
        return new JSONObject().put("index", nextId++).put("name", name).put("enAddress", en).put("heAddress", he)
                .put("latitude", lat).put("longitude", lng);
    }

    /** One app call: POST /API/<method> with its text (a JSON object for the ParamBuilder form). */
    synchronized String call(String method, String arg, String token) throws Exception {
        expire();
        switch (method) {
            case "GetSystemParameters":
                return new JSONObject().put("minAndroidVersion", seed.getString("minAndroidVersion"))
                        .put("environment", "DEV").toString();
            case "GetEnumeration":
                return enums().toString();
            case "ContactUs": {
                JSONObject p = params(arg);
                if (p.optString("Message").trim().isEmpty()) throw new Fail(400, "The message is empty");
                contactMessages.add(p.put("received", fmt(new Date())));
                return "";
            }
            case "GetFreeCars": {
                JSONArray a = new JSONArray();
                for (Car c : cars.values()) if (isFree(c)) a.put(carJson(c));
                return a.toString();
            }
            case "GetAllParkings": {
                JSONArray a = new JSONArray();
                for (Parking p : parkings.values()) a.put(parkingJson(p, Double.NaN, Double.NaN));
                return a.toString();
            }
            case "NavigateToParking": {
                String[] ll = arg.trim().split("/");
                double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
                List<Parking> free = new ArrayList<>();
                for (Parking p : parkings.values()) if (available(p) > 0) free.add(p);
                free.sort((a, b) -> Double.compare(km(lat, lng, a.lat, a.lng), km(lat, lng, b.lat, b.lng)));
                JSONArray a = new JSONArray();
                for (Parking p : free) a.put(parkingJson(p, lat, lng));
                return a.toString();
            }
            case "GetCar":
                return carJson(car(Long.parseLong(arg.trim()))).toString();
            case "Login":
                return login(params(arg));
            case "ForgotPassword": {
                String email = params(arg).optString("Email").trim();
                for (Driver d : drivers.values()) {
                    if (d.user.getString("email").equalsIgnoreCase(email)) {
                        passwordResets.add(new JSONObject().put("driverId", d.user.getLong("driverId")).put("sent", fmt(new Date())));
                        return "";
                    }
                }
                throw new Fail(404, "No driver has the e-mail " + email);
            }
            case "GetDamageReport":
                return damageReport(Long.parseLong(arg.trim())).toString();
        }
        // Everything below is done for a logged-in driver.
        Driver me = drivers.get(token == null ? null : tokens.get(token));
        if (me == null) throw new Fail(401, "Please log in again");
        long meId = me.user.getLong("driverId");
        switch (method) {
            case "GetDriver":
                return driverOf(Long.parseLong(arg.trim())).user.toString();
            case "GetDriverState":
                return driverState(meId).toString();
            case "UpdateDriver": {
                // Profile (Address, Email, PhoneNumber) or settings (MailNotification..., LossDamageWaiver).
                JSONObject p = params(arg);
                for (String k : new String[]{"Address", "Email", "PhoneNumber", "MailNotificationAdvertisement",
                        "MailNotificationReceipt", "MailNotificationInvoice", "LossDamageWaiver"}) {
                    if (p.has(k) && !p.isNull(k)) me.user.put(Character.toLowerCase(k.charAt(0)) + k.substring(1), p.get(k));
                }
                return "";
            }
            case "UpdatePassword": {
                String sha1 = params(arg).optString("Password").toLowerCase(Locale.ROOT);
                if (!sha1.matches("[0-9a-f]{40}")) throw new Fail(400, "The password is not a SHA1 hex");
                me.passwordSha1 = sha1;
                return "";
            }
            case "GetReferralCode":
                if (Long.parseLong(arg.trim()) != member.getLong("memberId")) throw new Fail(404, "No member " + arg);
                return new JSONObject().put("referralCode", member.getString("referralCode")).toString();
            case "CreateFavorite": {
                JSONObject p = params(arg);
                String address = p.optString("Address");
                if (address.isEmpty()) throw new Fail(400, "The address is missing");
                JSONObject saved = savedLocation(p.optString("Name", "place"), address, address, p.optDouble("Latitude", 0), p.optDouble("Longitude", 0));
                me.user.getJSONArray("savedLocationList").put(saved);
                return saved.toString();
            }
            case "PinCode": {
                String[] dp = arg.trim().split("/");
                Driver d = driverOf(Long.parseLong(dp[0]));
                if (d.wrongPins >= LIMIT_WRONG_PINS) throw new Fail(403, "The driver is blocked");
                if (dp.length < 2 || !dp[1].equals(d.user.getString("pinCode"))) {
                    d.wrongPins++;
                    throw new Fail(d.wrongPins >= LIMIT_WRONG_PINS ? 403 : 401, "Wrong PIN code");
                }
                d.wrongPins = 0;
                return "";
            }
            case "CreateReservation":
                return createReservation(me, params(arg));
            case "GetDriverReservations": {
                long driverId = driverOf(Long.parseLong(arg.trim())).user.getLong("driverId");
                JSONArray a = new JSONArray();
                for (Res r : reservations.values()) if (r.driverId == driverId) a.put(resJson(r));
                return a.toString();
            }
            case "GetReservation":
                return resJson(reservation(Long.parseLong(arg.trim()))).toString();
        }
        JSONObject p = method.startsWith("Delete") && !method.equals("DeleteDamageImage") ? null : params(arg);
        switch (method) {
            case "DeleteReservation": {
                Res r = reservation(Long.parseLong(arg.trim()));
                if (r.status != 0) throw new Fail(409, "Only a reservation not yet started can be canceled");
                r.status = 5;
                r.ended = new Date();
                return "";
            }
            case "ExtendReservation":
            case "UpdateReservation": {
                Res r = reservation(p.getLong(method.equals("UpdateReservation") ? "Id" : "ReservationId"));
                if (r.status != 0) throw new Fail(409, "The reservation can no longer be extended");
                if (r.extended) throw new Fail(409, "The reservation was already extended");
                r.end = p.has("EndDate") ? parse(p.getString("EndDate")) : new Date(r.end.getTime() + 900000);
                r.extended = true;
                r.extensionCost = prices.getDouble("extension");
                trip(r, 0).end = r.end;
                return "";
            }
            case "UnlockDoors": {
                Res r = reservation(p.getLong("reservationId"));
                Car c = cars.get(r.carId);
                if (r.status == 0) {
                    r.status = 3;
                    r.used = new Date();
                    c.parkingId = null; // the car leaves its parking place
                } else if (r.status != 3) {
                    throw new Fail(409, "The reservation is over");
                }
                r.locked = false;
                if (r.trips.isEmpty() || last(r).type == 0 || last(r).type == 3) trip(r, inArea(c) ? 2 : 1);
                return "";
            }
            case "LockDoors": {
                Res r = reservation(p.getLong("reservationId"));
                if (r.status != 0 && r.status != 3) throw new Fail(409, "The reservation is over");
                r.locked = true;
                return "";
            }
            case "StopOver": {
                Res r = reservation(p.getLong("ReservationId"));
                if (r.status != 3 || last(r).type == 3) throw new Fail(409, "Stop-over needs a driving car");
                trip(r, 3);
                return "";
            }
            case "EndTrip": {
                Res r = reservation(p.getLong("ReservationId"));
                if (r.status != 3) throw new Fail(409, "The trip has not started");
                Car c = cars.get(r.carId);
                Parking near = null;
                for (Parking k : parkings.values()) {
                    if (km(c.lat, c.lng, k.lat, k.lng) < 0.15 && available(k) > 0) near = k;
                }
                if (near != null) { // parked there, else left on the street where it is
                    c.parkingId = near.id;
                    c.he = near.he;
                    c.en = near.en;
                }
                r.status = 4;
                r.locked = true;
                r.ended = new Date();
                last(r).end = r.ended;
                r.endLat = c.lat;
                r.endLng = c.lng;
                r.endHe = c.he;
                r.endEn = c.en;
                return "";
            }
            case "UpdateUserExperience": {
                Res r = reservation(p.getLong("ReservationId"));
                int x = p.getInt("UserExperience");
                if (r.status != 4) throw new Fail(409, "Only an ended trip can be rated");
                if (x < 1 || x > 3) throw new Fail(400, "The rating is 1 to 3");
                r.experience = x;
                return "";
            }
            case "DamageReportApproval": {
                reservation(p.getLong("ReservationId")).approved = p.optBoolean("Approved");
                return "";
            }
            case "CreateDamageReportList": {
                Res r = reservation(p.getLong("ReservationId"));
                if (r.carId != p.getLong("CarId")) throw new Fail(400, "The car is not the reservation's car");
                JSONObject d = damage(nextId++, r.carId, r.id, p.optLong("CarSide"), p.optLong("CarSideZone"),
                        p.getLong("DamageType"), p.optString("Description"), new JSONArray(p.optString("ImagesUrl", "[]")));
                return new JSONArray().put(d).toString();
            }
            case "UpdateDamageReportList": {
                JSONObject old = damages.get(p.getLong("Id"));
                if (old == null) throw new Fail(404, "No such damage record");
                JSONObject d = damage(old.getLong("id"), old.getLong("carId"), old.getLong("reservationId"), p.getLong("CarSide"),
                        p.getLong("CarSideZone"), p.getLong("DamageType"), p.optString("Description"), new JSONArray(p.optString("ImagesUrl", "[]")));
                return new JSONArray().put(d).toString();
            }
            case "DeleteDamageReportList":
                if (damages.remove(Long.parseLong(arg.trim())) == null) throw new Fail(404, "No such damage record");
                return "";
            case "CreateDamageImage": {
                byte[] data = Base64.getMimeDecoder().decode(p.getString("imageData"));
                if (data.length == 0) throw new Fail(400, "The image is empty");
                String path = "/images/" + (nextId++) + (data[1] == 'P' ? ".png" : ".jpg");
                images.put(path, data);
                return new JSONObject().put("imageUrl", base + path).toString();
            }
            case "DeleteDamageImage": {
                String url = p.optString("url");
                if (!url.startsWith(base) || images.remove(url.substring(base.length())) == null) throw new Fail(404, "No such image");
                return "";
            }
        }
        throw new Fail(404, "Unknown method " + method);
    }

    private String login(JSONObject p) throws Exception {
        String id = p.optString("UserName").trim(), pw = p.optString("Password");
        for (Driver d : drivers.values()) {
            if (!d.loginId.equals(id)) continue;
            if (!pw.equalsIgnoreCase(d.passwordSha1)) throw new Fail(401, "Wrong login id or password");
            JSONObject reg = d.user.getJSONObject("registrationData");
            if (reg.getInt("registrationStage") < 5) throw new Fail(403, reg.getString("linkToRegistration"));
            // The member's drivers, the one logging in first, each with a fresh token.
            JSONArray a = new JSONArray().put(d.user);
            for (Driver o : drivers.values()) {
                if (o.user.getLong("memberId") != d.user.getLong("memberId")) continue;
                String token = UUID.randomUUID().toString();
                tokens.put(token, o.user.getLong("driverId"));
                o.user.put("token", token);
                if (o != d) a.put(o.user);
            }
            return a.toString();
        }
        throw new Fail(401, "Wrong login id or password");
    }

    private String createReservation(Driver me, JSONObject p) throws Exception {
        Driver d = driverOf(p.getLong("DriverId"));
        long driverId = d.user.getLong("driverId");
        if (open(driverId) != null) throw new Fail(409, "The driver already has an open reservation");
        Car c = car(p.getLong("CarId"));
        if (!isFree(c)) throw new Fail(409, "The car is taken");
        Res r = new Res();
        r.created = new Date();
        r.start = p.has("StartDate") ? parse(p.getString("StartDate")) : r.created;
        r.end = p.has("EndDate") ? parse(p.getString("EndDate")) : new Date(r.start.getTime() + 900000);
        if (!r.end.after(r.created) || !r.end.after(r.start)) throw new Fail(400, "The reservation ends before it starts");
        if (r.start.getTime() > r.created.getTime() + 900000) throw new Fail(400, "A reservation starts within 15 minutes");
        r.id = nextId++;
        r.driverId = driverId;
        r.carId = c.id;
        r.startLat = c.lat;
        r.startLng = c.lng;
        r.startHe = c.he;
        r.startEn = c.en;
        reservations.put(r.id, r);
        return resJson(r).toString();
    }

    /** Reservations not used before their end are closed, which frees their car. */
    private void expire() {
        long now = System.currentTimeMillis();
        for (Res r : reservations.values()) {
            if (r.status == 0 && r.end.getTime() < now) {
                r.status = 7;
                r.ended = r.end;
            }
        }
    }

    private JSONObject driverState(long driverId) throws JSONException {
        Res r = open(driverId);
        int state = 0;
        if (r != null && r.status == 0) state = r.extended ? 2 : 1;
        if (r != null && r.status == 3) state = last(r).type == 3 ? 5 : last(r).type == 1 ? 3 : 4;
        return new JSONObject().put("driverStateId", state).put("reservationId", r == null ? 0 : r.id)
                .put("carId", r == null ? 0 : r.carId).put("billable", r != null && (r.status == 3 || r.extended));
    }

    private JSONObject resJson(Res r) throws JSONException {
        long now = r.ended != null ? r.ended.getTime() : System.currentTimeMillis();
        long[] secs = new long[4];
        for (Trip t : r.trips) {
            if (t.type != 0) secs[t.type] += ((t.end != null ? t.end.getTime() : now) - t.start.getTime()) / 1000;
        }
        double outside = money(secs[1] / 60.0 * prices.getDouble("outsidePerMinute"));
        double inside = money(secs[2] / 60.0 * prices.getDouble("insidePerMinute"));
        double stop = money(secs[3] / 60.0 * prices.getDouble("stopOverPerMinute"));
        JSONObject o = new JSONObject().put("id", r.id).put("driverId", r.driverId).put("memberId", member.getLong("memberId"))
                .put("carId", r.carId).put("reservationStatusId", r.status).put("startDate", fmt(r.start)).put("endDate", fmt(r.end))
                .put("begin", fmt(r.created)).put("drivingOutsidePolygonTotalTime", secs[1]).put("drivingWithinPolygonTotalTime", secs[2])
                .put("stopOverTotalTime", secs[3]).put("drivingOutsidePolygonTotalCost", outside).put("drivingWithinPolygonTotalCost", inside)
                .put("stopOverTotalCost", stop).put("extensionTotalCost", r.extensionCost).put("cost", money(outside + inside + stop + r.extensionCost))
                .put("startAddress", lang(r.startHe, r.startEn)).put("startLatitude", r.startLat).put("startLongitude", r.startLng)
                .put("remainingTime", r.status == 0 ? Math.max(0, (r.end.getTime() - now) / 1000) : 0)
                .put("elapsedTime", r.used == null ? 0 : (now - r.used.getTime()) / 1000)
                .put("stopOverElapsedTime", r.status == 3 && last(r).type == 3 ? (now - last(r).start.getTime()) / 1000 : 0)
                .put("userExperience", r.experience).put("doorsLocked", r.locked).put("damageReportApproved", r.approved);
        if (r.used != null) o.put("actualStartDate", fmt(r.used)).put("startUsedDate", fmt(r.used));
        if (r.status == 4) {
            o.put("actualEndDate", fmt(r.ended)).put("endAddress", lang(r.endHe, r.endEn)).put("endLatitude", r.endLat)
                    .put("endLongitude", r.endLng).put("invoiceURL", base + "/invoices/" + r.id);
        }
        JSONArray trips = new JSONArray();
        for (Trip t : r.trips) {
            trips.put(new JSONObject().put("id", t.id).put("tripTypeId", t.type).put("startDate", fmt(t.start))
                    .put("endDate", t.end == null ? JSONObject.NULL : fmt(t.end)));
        }
        return o.put("tripsList", trips);
    }

    synchronized String invoice(long id) throws JSONException {
        Res r = reservations.get(id);
        if (r == null || r.status != 4) throw new Fail(404, "No invoice " + id);
        JSONObject j = resJson(r);
        return "Invoice " + id + "\nCar " + cars.get(r.carId).plate + "\n" + fmt(r.used) + " - " + fmt(r.ended)
                + "\nTotal EUR " + String.format(Locale.US, "%.2f", j.getDouble("cost")) + "\n";
    }

    private JSONObject enums() throws JSONException {
        JSONArray sides = new JSONArray(), types = new JSONArray();
        for (JSONObject s : list(seed.getJSONArray("carSides"))) {
            JSONArray zones = new JSONArray();
            for (JSONObject z : list(s.getJSONArray("zones"))) {
                zones.put(new JSONObject().put("id", z.getLong("id")).put("carSideZoneName", lang(z.getString("he"), z.getString("en"))));
            }
            sides.put(new JSONObject().put("id", s.getLong("id")).put("carSideName", lang(s.getString("he"), s.getString("en")))
                    .put("imageUrl", base + "/enum/b0b0b0.png").put("carSideZoneList", zones));
        }
        for (JSONObject t : list(seed.getJSONArray("damageTypes"))) {
            String color = t.getString("color");
            types.put(new JSONObject().put("id", t.getLong("id")).put("damageTypeName", lang(t.getString("he"), t.getString("en")))
                    .put("imageUrl1", base + "/enum/909090.png").put("imageUrl2", base + "/enum/" + color + ".png")
                    .put("imageUrl3", base + "/enum/" + color + ".png").put("imageUrl4", base + "/enum/ffffff.png"));
        }
        return new JSONObject().put("carSides", sides).put("damageTypes", types);
    }

    /** The car's records grouped by side and zone, with the enumerations. */
    private JSONObject damageReport(long carId) throws JSONException {
        car(carId);
        Map<Long, Map<Long, JSONArray>> bySide = new LinkedHashMap<>();
        for (JSONObject d : damages.values()) {
            if (d.getLong("carId") != carId || d.getLong("carSide") == 0 || d.getLong("carSideZone") == 0) continue;
            bySide.computeIfAbsent(d.getLong("carSide"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(d.getLong("carSideZone"), k -> new JSONArray()).put(d);
        }
        JSONArray sides = new JSONArray();
        for (Map.Entry<Long, Map<Long, JSONArray>> s : bySide.entrySet()) {
            JSONArray zones = new JSONArray();
            for (Map.Entry<Long, JSONArray> z : s.getValue().entrySet()) {
                zones.put(new JSONObject().put("carZoneId", z.getKey()).put("damageReportList", z.getValue()));
            }
            sides.put(new JSONObject().put("id", s.getKey()).put("carSideZoneList", zones));
        }
        return new JSONObject().put("enums", enums()).put("report", new JSONObject().put("id", carId).put("carSides", sides));
    }

    private JSONObject damage(long id, long carId, long reservationId, long side, long zone, long type, String text, JSONArray urls) throws JSONException {
        boolean known = false;
        for (JSONObject t : list(seed.getJSONArray("damageTypes"))) known |= t.getLong("id") == type;
        if (!known) throw new Fail(400, "Unknown damage type " + type);
        JSONObject d = new JSONObject().put("id", id).put("carId", carId).put("reservationId", reservationId).put("carSide", side)
                .put("carSideZone", zone).put("damageType", type).put("description", lang(text, text)).put("imageUrl", urls);
        damages.put(id, d);
        return d;
    }

    synchronized byte[] image(String path) {
        byte[] b = images.get(path);
        if (b == null) throw new Fail(404, "No such image");
        return b;
    }

    synchronized JSONObject autocomplete(String input, String language) throws JSONException {
        JSONArray a = new JSONArray();
        String[] words = input.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JSONObject pl : list(seed.getJSONArray("places"))) {
            String text = pl.getString(language.equals("iw") ? "he" : "en");
            boolean all = true;
            for (String w : words) all &= (pl.getString("en") + " " + pl.getString("he")).toLowerCase(Locale.ROOT).contains(w);
            // Each prediction carries only description and place_id, where Google's Place
            // Autocomplete also returns fields such as structured_formatting, terms,
            // matched_substrings and types. A place matches in this stub when every lower-cased
            // input word occurs anywhere in its English or Hebrew text.
            if (all) a.put(new JSONObject().put("description", text).put("place_id", pl.getString("placeId")));
        }
        return new JSONObject().put("predictions", a).put("status", a.length() == 0 ? "ZERO_RESULTS" : "OK");
    }

    synchronized JSONObject details(String placeId) throws JSONException {
        for (JSONObject pl : list(seed.getJSONArray("places"))) {
            if (!pl.getString("placeId").equals(placeId)) continue;
            JSONObject loc = new JSONObject().put("lat", pl.getDouble("lat")).put("lng", pl.getDouble("lng"));
            // The result holds only place_id, formatted_address and geometry.location, where
            // Google's Place Details can also return fields such as name and address_components.
            // Here formatted_address is always the place's English text, while Google can localize
            // it through a language parameter.
            return new JSONObject().put("status", "OK").put("result", new JSONObject().put("place_id", placeId)
                    .put("formatted_address", pl.getString("en")).put("geometry", new JSONObject().put("location", loc)));
        }
        return new JSONObject().put("status", "NOT_FOUND");
    }

    // ---- helpers

    private Res open(long driverId) {
        for (Res r : reservations.values()) if (r.driverId == driverId && (r.status == 0 || r.status == 3)) return r;
        return null;
    }

    private boolean isFree(Car c) {
        for (Res r : reservations.values()) if (r.carId == c.id && (r.status == 0 || r.status == 3)) return false;
        return true;
    }

    private int available(Parking p) {
        int n = p.capacity;
        for (Car c : cars.values()) if (p.id == (c.parkingId == null ? -1 : c.parkingId)) n--;
        return n;
    }

    private boolean inArea(Car c) throws JSONException {
        return c.lat >= area.getDouble("minLat") && c.lat <= area.getDouble("maxLat")
                && c.lng >= area.getDouble("minLng") && c.lng <= area.getDouble("maxLng");
    }

    private Trip trip(Res r, int type) {
        Date now = new Date();
        if (!r.trips.isEmpty() && last(r).end == null) last(r).end = now;
        Trip t = new Trip();
        t.id = nextId++;
        t.type = type;
        t.start = now;
        r.trips.add(t);
        return t;
    }

    private static Trip last(Res r) {
        return r.trips.isEmpty() ? new Trip() : r.trips.get(r.trips.size() - 1);
    }

    private Car car(long id) {
        Car c = cars.get(id);
        if (c == null) throw new Fail(404, "No car " + id);
        return c;
    }

    private Driver driverOf(long id) {
        Driver d = drivers.get(id);
        if (d == null) throw new Fail(404, "No driver " + id);
        return d;
    }

    private Res reservation(long id) {
        Res r = reservations.get(id);
        if (r == null) throw new Fail(404, "No reservation " + id);
        return r;
    }

    private JSONObject carJson(Car c) throws JSONException {
        JSONObject o = new JSONObject().put("carId", c.id).put("licencePlate", c.plate).put("nickname", c.nick)
                .put("latitude", c.lat).put("longitude", c.lng).put("lastFuelPercentage", c.fuel)
                .put("estimatedDistance", Math.round(c.fuel * 4.5)).put("address", lang(c.he, c.en));
        if (c.parkingId != null) o.put("parkingAddress", parkings.get(c.parkingId).en).put("parkingId", c.parkingId);
        return o;
    }

    private JSONObject parkingJson(Parking p, double lat, double lng) throws JSONException {
        JSONObject o = new JSONObject().put("id", p.id).put("address", lang(p.he, p.en)).put("latitude", p.lat)
                .put("longitude", p.lng).put("capacity", p.capacity).put("availableCapacity", available(p));
        if (!Double.isNaN(lat)) o.put("distance", Math.round(km(lat, lng, p.lat, p.lng) * 100) / 100.0);
        return o;
    }

    private static JSONArray lang(String he, String en) throws JSONException {
        return new JSONArray().put(new JSONObject().put("languageId", 0).put("text", he))
                .put(new JSONObject().put("languageId", 1).put("text", en));
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static JSONObject params(String text) throws JSONException {
        return text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static String fmt(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d);
    }

    private static Date parse(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(s);
    }

    private static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }
}
