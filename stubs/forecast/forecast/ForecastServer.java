package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Dark Sky forecast server (api.darksky.net), which can't be reached here. It
 * serves HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/darksky.p12 and answers
 * GET /forecast/KEY/LAT,LON?exclude=minutely&lang=L[&units=si]. The key is accepted as it comes and
 * never read. Coordinates that are not numbers or out of range get an HTTP 400.
 *
 * Each answer is computed from the request and the clock, the same for a place and a day:
 * - a day's weather comes from a random generator seeded with the place (to 0.01 degree) and the
 *   local date: cloud cover c, precipitation probability 2.5 (c - 0.6) above c = 0.6, wind 0 to 18 m/s;
 *   precipitation above 0.5 is snow below 0 C, sleet below 2 C, a thunderstorm (summary
 *   "Thunderstorm", icon "rain") one time in five and rain otherwise; else cloudy above c = 0.75,
 *   partly cloudy above 0.4, wind from 12 m/s, fog above 0.97 humidity, clear otherwise;
 * - the mean temperature falls 0.4 C a degree of latitude from 27 C, with a seasonal swing of
 *   0.25 C a degree of latitude (warmest in July in the north, in January in the south) and 3 C of
 *   noise; the day's range is 8 C less 5 C times the cloud cover, lowest at 03:00, highest at 15:00;
 * - sunrise and sunset follow the sun's declination on that date at that latitude, around a solar
 *   noon at 12:00 less 4 minutes a degree of longitude east; the local time zone is the longitude
 *   over 15, rounded, in hours; days start at local midnight;
 * - alerts: today's thunderstorm gives a "Severe Thunderstorm Warning", today's wind of 15 m/s or
 *   more a "Wind Advisory", each from now until the end of the local day.
 * Without units=si temperatures are in Fahrenheit and wind in mph.
 */
public class ForecastServer {

    static final int PORT = 443;
    static final char[] PASSWORD = "stubpass".toCharArray();
    static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Forecast stand-in serving https://api.darksky.net on 127.0.0.1:" + PORT);
    }

    /** Starts the server once; a port already bound means it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream("stubs/darksky.p12")) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // builds the JDK's TLS tables now, before Robolectric's sandbox puts Conscrypt first
        ssl.createSSLEngine();
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/forecast/", ForecastServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            String[] ll = path[3].split(",");
            double lat = Double.parseDouble(ll[0]);
            double lon = Double.parseDouble(ll[1]);
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException();
            String query = String.valueOf(ex.getRequestURI().getQuery());
            body = forecast(lat, lon, query.contains("units=si"), System.currentTimeMillis() / 1000);
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"code\":400,\"error\":\"The given location is invalid.\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** One day's weather at a place, in Celsius and m/s. */
    static class Day {
        long midnight, sunrise, sunset;
        double cloud, precip, wind, bearing, humidity, pressure, mean, range;
        String icon, summary;

        Day(double lat, double lon, long midnight) {
            this.midnight = midnight;
            long offset = zone(lon);
            long date = (midnight + offset) / 86400;
            int doy = LocalDate.ofEpochDay(date).getDayOfYear();
            Random r = new Random(Objects.hash(Math.round(lat * 100), Math.round(lon * 100), date));
            cloud = r.nextDouble();
            precip = Math.max(0, (cloud - 0.6) * 2.5);
            wind = r.nextDouble() * 18;
            bearing = Math.floor(r.nextDouble() * 360);
            humidity = Math.min(1, 0.5 + 0.5 * cloud + r.nextDouble() * 0.1);
            pressure = 1013 + (r.nextDouble() - 0.5) * 30;
            mean = 27 - 0.4 * Math.abs(lat) + Math.signum(lat) * 0.25 * Math.abs(lat)
                    * Math.cos(2 * Math.PI * (doy - 196) / 365.25) + (r.nextDouble() - 0.5) * 6;
            range = 8 - 5 * cloud;
            boolean thunder = r.nextDouble() < 0.2;
            if (precip > 0.5) {
                if (mean < 0) { icon = "snow"; summary = "Snow"; }
                else if (mean < 2) { icon = "sleet"; summary = "Sleet"; }
                else if (thunder) { icon = "rain"; summary = "Thunderstorm"; }
                else { icon = "rain"; summary = "Rain"; }
            } else if (cloud > 0.75) { icon = "cloudy"; summary = "Overcast"; }
            else if (cloud > 0.4) { icon = "partly-cloudy-day"; summary = "Partly cloudy"; }
            else if (wind >= 12) { icon = "wind"; summary = "Windy"; }
            else if (humidity > 0.97) { icon = "fog"; summary = "Foggy"; }
            else { icon = "clear-day"; summary = "Clear"; }
            double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (doy - 80) / 365.25);
            double cosw = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
            double half = Math.acos(Math.max(-1, Math.min(1, cosw))) / Math.PI * 43200;
            long noon = midnight + offset + 43200 - Math.round(lon * 240);
            sunrise = noon - Math.round(half);
            sunset = noon + Math.round(half);
        }

        double temperature(long t) {
            return mean + range / 2 * Math.sin(2 * Math.PI * ((t - midnight) / 3600.0 - 9) / 24);
        }

        boolean night(long t) {
            return t < sunrise || t > sunset;
        }
    }

    static long zone(double lon) {
        return Math.round(lon / 15) * 3600;
    }

    static Day day(double lat, double lon, long t) {
        long offset = zone(lon);
        return new Day(lat, lon, Math.floorDiv(t + offset, 86400) * 86400 - offset);
    }

    /** The answer for a place at time now (seconds), in Celsius and m/s if si, else Fahrenheit and mph. */
    public static String forecast(double lat, double lon, boolean si, long now) {
        Day today = day(lat, lon, now);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "{\"latitude\":%s,\"longitude\":%s,\"offset\":%d,", lat, lon, zone(lon) / 3600));
        double t = today.temperature(now);
        sb.append(String.format(Locale.ROOT, "\"currently\":{\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\",\"temperature\":%.2f,"
                + "\"apparentTemperature\":%.2f,\"cloudCover\":%.2f,\"precipProbability\":%.2f,\"humidity\":%.2f,"
                + "\"windSpeed\":%.2f,\"windBearing\":%.0f,\"pressure\":%.1f},",
                now, today.summary, icon(today, now), temp(t, si), temp(t - 0.3 * today.wind, si), today.cloud,
                today.precip, today.humidity, speed(today.wind, si), today.bearing, today.pressure));
        sb.append(String.format(Locale.ROOT, "\"hourly\":{\"summary\":\"%s today.\",\"icon\":\"%s\",\"data\":[",
                today.summary, icon(today, now)));
        long hour = now - Math.floorMod(now, 3600);
        for (int i = 0; i < 49; i++) {
            long h = hour + i * 3600L;
            Day d = day(lat, lon, h);
            sb.append(String.format(Locale.ROOT, "%s{\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\",\"temperature\":%.2f}",
                    i > 0 ? "," : "", h, d.summary, icon(d, h), temp(d.temperature(h), si)));
        }
        sb.append("]},\"daily\":{\"data\":[");
        for (int i = 0; i < 8; i++) {
            Day d = day(lat, lon, today.midnight + i * 86400L + 43200);
            sb.append(String.format(Locale.ROOT, "%s{\"time\":%d,\"summary\":\"%s.\",\"icon\":\"%s\",\"precipProbability\":%.2f,"
                    + "\"temperatureMin\":%.2f,\"temperatureMax\":%.2f,\"cloudCover\":%.2f,\"sunriseTime\":%d,\"sunsetTime\":%d}",
                    i > 0 ? "," : "", d.midnight, d.summary, d.icon, d.precip, temp(d.mean - d.range / 2, si),
                    temp(d.mean + d.range / 2, si), d.cloud, d.sunrise, d.sunset));
        }
        sb.append("]},");
        String alerts = "";
        if (today.summary.equals("Thunderstorm")) alerts += alert("Severe Thunderstorm Warning", "Thunderstorms", now, today);
        if (today.wind >= 15) alerts += (alerts.isEmpty() ? "" : ",") + alert("Wind Advisory", "Strong winds", now, today);
        if (!alerts.isEmpty()) sb.append("\"alerts\":[").append(alerts).append("],");
        sb.append("\"flags\":{\"sources\":[\"stand-in\"],\"units\":\"").append(si ? "si" : "us").append("\"}}\n");
        return sb.toString();
    }

    static String alert(String title, String what, long now, Day d) {
        return String.format(Locale.ROOT, "{\"title\":\"%s\",\"time\":%d,\"expires\":%d,\"description\":\"%s are expected until the end of the day.\","
                + "\"uri\":\"https://api.darksky.net/alerts\"}", title, now, d.midnight + 86400, what);
    }

    static String icon(Day d, long t) {
        if (d.night(t) && d.icon.equals("clear-day")) return "clear-night";
        if (d.night(t) && d.icon.equals("partly-cloudy-day")) return "partly-cloudy-night";
        return d.icon;
    }

    static double temp(double c, boolean si) {
        return si ? c : c * 9 / 5 + 32;
    }

    static double speed(double ms, boolean si) {
        return si ? ms : ms * 2.23694;
    }
}
