/*
 * Computes today's sunrise and sunset locally from the newest last-known device position, without
 * any network call. today picks the position through lastLocation, anchors the calculation at
 * local noon, and turns fractional clock hours into epoch milliseconds with atHour. Without a
 * position it returns 06:00 and 18:00 of today; when the sun does not cross the horizon at that
 * latitude it returns null.
 */
package com.pelnoren.ruletree;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Calendar;

/**
 * 拿本机最近一次已知位置，本地算出今天的日出、日落。
 * 拿不到位置就按 6:00 / 18:00 估一个。
 */
public class Sun {

    /** 返回 {日出毫秒, 日落毫秒}；极昼极夜返回 null */
    public static long[] today(Context ctx) {
        double[] loc = lastLocation(ctx);            // {lat, lon} 或 null
        double lat, lon;
        if (loc == null) {
            Logx.i(ctx, "拿不到位置，日出日落按 06:00 / 18:00 估");
            // NaN latitude marks the no-position case for the check below.
            lat = Double.NaN; lon = 0;
        } else {
            lat = loc[0]; lon = loc[1];
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long noon = cal.getTimeInMillis();

        if (Double.isNaN(lat)) {
            // Only hour and minute are set here, so seconds and milliseconds keep the current
            // values.
            Calendar r = Calendar.getInstance(); r.set(Calendar.HOUR_OF_DAY, 6); r.set(Calendar.MINUTE, 0);
            Calendar s = Calendar.getInstance(); s.set(Calendar.HOUR_OF_DAY, 18); s.set(Calendar.MINUTE, 0);
            return new long[]{ r.getTimeInMillis(), s.getTimeInMillis() };
        }

        int doy = cal.get(Calendar.DAY_OF_YEAR);
        double rad = Math.PI / 180.0;
        double decl = 23.45 * Math.sin(2 * Math.PI * (284 + doy) / 365.0) * rad;   // 太阳赤纬
        double cosH = -Math.tan(lat * rad) * Math.tan(decl);
        if (cosH > 1 || cosH < -1) {
            Logx.i(ctx, "这个纬度今天没有日出或日落（极昼极夜），跳过");
            return null;
        }
        // Worked case: at latitude 0 cosH is 0, so h is 90 degrees, which is 6 hours either side
        // of solar noon after dividing by 15.
        double h = Math.acos(cosH) / rad;                  // 半日弧，度
        double b = 2 * Math.PI * (doy - 81) / 364.0;
        // E.g. day 81 gives b = 0 and eot = -7.53 minutes.
        double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);  // 均时差，分钟
        double tzHours = Calendar.getInstance().getTimeZone().getOffset(noon) / 3.6E06;
        // Longitude shifts noon by one hour per 15 degrees and the zone offset at today's noon,
        // daylight time included, turns it into clock hours; e.g. lon 120, offset +8 h and eot 0
        // give 12 - 8 + 8 = 12.0.
        double solarNoon = 12.0 - lon / 15.0 - eot / 60.0 + tzHours;                   // 当地时
        long sunrise = atHour(noon, solarNoon - h / 15.0);
        long sunset  = atHour(noon, solarNoon + h / 15.0);
        return new long[]{ sunrise, sunset };
    }

    private static long atHour(long anyDayNoon, double hour) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(anyDayNoon);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long t0 = c.getTimeInMillis();
        // The hours are added to local midnight of the noon's day, so a value below 0 or above 24
        // lands on the neighbouring day.
        return t0 + Math.round(hour * 3.6E06);
    }

    /** {纬度, 经度} 或 null——从各家最近位置里挑最新的 */
    private static double[] lastLocation(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            // Only enabled providers are asked; a provider that throws SecurityException is
            // skipped, and the fix with the latest time wins whatever its accuracy.
            for (String p : lm.getProviders(true)) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException ignored) {}
            }
            if (best == null) return null;
            return new double[]{ best.getLatitude(), best.getLongitude() };
        } catch (Exception e) { return null; }
    }
}
