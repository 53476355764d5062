/*
 * Converts geographic latitude/longitude in degrees to plane easting/northing in metres and back,
 * using ellipsoid series formulas about a central meridian of 24° east. The public forward methods
 * convert degrees to radians, call the private series projection, then apply the 0.9996 scale and
 * the false offsets. The inverse methods remove the offsets and the scale first, run the inverse
 * series, and convert radians back to degrees. The forward series relies on getArcLengthOfMeridian
 * and the inverse series on getFootpointLatitude. The XY6 variants differ only in leaving out the
 * -6000000 northing offset.
 */
package eu.midetec.engine.utils;

public class LKS92WGS84 {

    // LKS Latvian projection
    private static double A_AXIS = 6378137.0;
    /**
     * Together with A_AXIS these semi-axes give n = (a - b) / (a + b) and the squared second
     * eccentricity used by every series below.
     */
    private static double B_AXIS = 6356752.31414;
    /**
     * Added to every easting, so a point on the central meridian lands at exactly 500000.
     */
    private static double OFFSET_X = 500000.0;
    /**
     * Added to the scaled northing in convertLatLonToXY and removed in convertXYToLatLon; the XY6
     * methods skip it.
     */
    private static double OFFSET_Y = -6000000;
    private static double PI = Math.PI;
    private static double SCALE = 0.9996;
    /**
     * This is 24° in radians, about 0.4189. Every easting term is a power of the longitude minus
     * this value.
     */
    private static double CENTRAL_MERIDIAN = PI * 24 / 180.0;

    /**
     * Returns the meridian arc length in metres from the equator to latitude phi, given in
     * radians. It is a series in n and in sines of even multiples of phi. convertMapLatLngToXY
     * uses it as the northing on the central meridian.
     */
    private static double getArcLengthOfMeridian(double phi) {
        double a = A_AXIS;
        double b = B_AXIS;
        double n = (a - b) / (a + b);
        double alpha = ((a + b) / 2.0) * (1.0 + (Math.pow(n, 2.0) / 4.0) + (Math.pow(n, 4.0) / 64.0));
        double beta = (-3.0 * n / 2.0) + (9.0 * Math.pow(n, 3.0) / 16.0) + (-3.0 * Math.pow(n, 5.0) / 32.0);
        double gamma = (15.0 * Math.pow(n, 2.0) / 16.0) + (-15.0 * Math.pow(n, 4.0) / 32.0);
        double delta = (-35.0 * Math.pow(n, 3.0) / 48.0) + (105.0 * Math.pow(n, 5.0) / 256.0);
        double epsilon = 315.0 * Math.pow(n, 4.0) / 512.0;
        double s = alpha * (phi + (beta * Math.sin(2 * phi)) + (gamma * Math.sin(4 * phi))
                + (delta * Math.sin(6 * phi)) + (epsilon * Math.sin(8 * phi)));
        return s;
    }

    /**
     * Inverts getArcLengthOfMeridian: it divides the arc length y by the same alpha and adds sine
     * corrections. The result is the latitude in radians whose arc equals y, which is the starting
     * point of the inverse projection.
     */
    private static double getFootpointLatitude(double y) {
        double a = A_AXIS;
        double b = B_AXIS;
        double n = (a - b) / (a + b);
        double alpha_ = ((a + b) / 2.0) * (1 + (Math.pow(n, 2.0) / 4.0) + (Math.pow(n, 4.0) / 64.0));
        double y_ = y / alpha_;
        double beta_ = (3.0 * n / 2.0) + (-27.0 * Math.pow(n, 3.0) / 32.0) + (269.0 * Math.pow(n, 5.0) / 512.0);
        double gamma_ = (21.0 * Math.pow(n, 2.0) / 16.0) + (-55.0 * Math.pow(n, 4.0) / 32.0);
        double delta_ = (151.0 * Math.pow(n, 3.0) / 96.0) + (-417.0 * Math.pow(n, 5.0) / 128.0);
        double epsilon_ = 1097.0 * Math.pow(n, 4.0) / 512.0;

        return y_ + (beta_ * Math.sin(2.0 * y_)) +
                (gamma_ * Math.sin(4.0 * y_)) +
                (delta_ * Math.sin(6.0 * y_)) +
                (epsilon_ * Math.sin(8.0 * y_));
    }

    /**
     * Returns unscaled, un-offset easting in xy[0] and northing in xy[1] for phi and lambda in
     * radians. Easting is built from odd powers of l, the longitude offset from lambda0. Northing
     * is built from even powers of l added to the arc length M. At l = 0 the easting is 0 and the
     * northing equals M.
     */
    private static double[] convertMapLatLngToXY(double phi, double lambda, double lambda0) {
        double[] xy = new double[2];
        double eSquared = (Math.pow(A_AXIS, 2.0) - Math.pow(B_AXIS, 2.0)) / Math.pow(B_AXIS, 2.0);
        double etaSq = eSquared * Math.pow(Math.cos(phi), 2.0);
        double N = Math.pow(A_AXIS, 2.0) / (B_AXIS * Math.sqrt(1 + etaSq));
        double t = Math.tan(phi);
        double tsq = t * t;
        double tquad = tsq * tsq;
        double l = lambda - lambda0;
        double M = getArcLengthOfMeridian(phi);

        double I = M;
        double II = N * Math.sin(phi) * Math.cos(phi) / 2.0;
        double III = (N * Math.sin(phi) * Math.pow(Math.cos(phi), 3.0) / 24) * (5 - tsq + 9 * etaSq + 4 * (etaSq * etaSq));
        double IIIA = (N * Math.sin(phi) * Math.pow(Math.cos(phi), 5.0) / 720) * (61 - 58 * tsq + tquad + 270 * etaSq - 330 * tsq * etaSq);
        double IV = N * Math.cos(phi);
        double V = (N / 6) * Math.pow(Math.cos(phi), 3.0) * (1 - tsq + etaSq);
        double VI = (N / 120) * Math.pow(Math.cos(phi), 5.0) * (5 - 18 * tsq + tquad + 14 * etaSq - 58 * (tsq * etaSq));
        double VII = (N / 5040) * Math.pow(Math.cos(phi), 7.0) * (61 - 479 * tsq + 179 * tquad + -(tsq * tquad));
        double VIII = (t / 40320) * N * Math.pow(Math.cos(phi), 8.0) * (1385 - 3111 * tsq + 543 * tquad + -(tsq * tsq * tsq));

        double easting = IV * l + V * Math.pow(l, 3.0) + VI * Math.pow(l, 5.0) + VII * Math.pow(l, 7.0);
        xy[0] = easting;

        double northing = I + II * Math.pow(l, 2.0) + III * Math.pow(l, 4.0) + IIIA * Math.pow(l, 6.0) + VIII * Math.pow(l, 8.0);
        xy[1] = northing;

        return xy;
    }

    /**
     * x and y must already have the offsets and scale removed. lat starts at the footpoint
     * latitude and is corrected by even powers of x. lon starts at lambda0 and adds odd powers of
     * x. Both are returned in radians.
     */
    private static double[] convertMapXYToLatLon(double x, double y, double lambda0) {
        double[] philambda = new double[2];
        double phif = getFootpointLatitude(y);
        double ef = (Math.pow(A_AXIS, 2.0) - Math.pow(B_AXIS, 2.0)) / Math.pow(B_AXIS, 2.0);
        double etaF = ef * Math.pow(Math.cos(phif), 2.0);
        double Nf = Math.pow(A_AXIS, 2.0) / (B_AXIS * Math.sqrt(1 + etaF));
        double tf = Math.tan(phif);
        double tfSq = tf * tf;
        double tfQuad = tfSq * tfSq;
        double tfSix = tfQuad * tfSq;

        double VII = tf / (2 * (Nf * Nf)) * (1 + etaF);
        double VIII = tf / (24 * Math.pow(Nf, 4)) * (5 + 3 * tfSq + (etaF * 6.0) - (6.0 * tfSq * etaF) - (3.0 * (etaF * etaF)) - (9 * tfSq * (etaF * etaF)));
        double IX = tf / (720 * Math.pow(Nf, 6)) * (61 + 90 * tfSq + 45 * tfQuad + 107 * etaF - 162 * tfSq * etaF);
        double XIII = tf / (40320 * Math.pow(Nf, 8)) * (1385 + 3633 * tfSq + 4095 * tfQuad + 1575 * tfSix);
        double X = 1 / (Nf * Math.cos(phif));
        double XI = 1 / (6 * Math.pow(Nf, 3) * Math.cos(phif)) * (1 + 2 * tfSq + etaF);
        double XII = 1 / (120 * Math.pow(Nf, 5) * Math.cos(phif)) * (5 + 28 * tfSq + 24 * tfQuad + 6 * etaF + 8 * tfSq * etaF);
        double XIIA = 1 / (5040 * Math.pow(Nf, 7) * Math.cos(phif)) * (61 + 662 * tfSq + 1320 * tfQuad + 720 * tfSix);

        double lat = phif - (VII * Math.pow(x, 2.0)) + (VIII * Math.pow(x, 4.0)) - (IX * Math.pow(x, 6.0)) + (XIII * Math.pow(x, 8.0));
        double lon = lambda0 + (X * x) - (XI * Math.pow(x, 3.0)) + (XII * Math.pow(x, 5.0) - (XIIA * Math.pow(x, 7.0)));

        philambda[0] = lat;
        philambda[1] = lon;
        return philambda;
    }

    public static double[] convertLatLonToXY(double[] philambda) {
        double phi = philambda[0] * PI / 180.0;
        double lambda = philambda[1] * PI / 180.0;
        // Example: a longitude of 24° makes l = 0, so the easting becomes 0 * 0.9996 + 500000 =
        // 500000.
        double[] xy = convertMapLatLngToXY(phi, lambda, CENTRAL_MERIDIAN);
        xy[0] = xy[0] * SCALE + OFFSET_X;
        xy[1] = xy[1] * SCALE + OFFSET_Y;
        // A northing that is still negative after the offset is shifted up by 10000000.
        if (xy[1] < 0)
            xy[1] = xy[1] + 10000000;
        return xy;
    }

    public static double[] convertXYToLatLon(double[] xy) {
        // Undoes the forward steps in reverse order, subtracting the offsets and then dividing by
        // SCALE, before running the inverse series.
        double x = (xy[0] - OFFSET_X) / SCALE;
        double y = (xy[1] - OFFSET_Y) / SCALE;
        double[] philambda = convertMapXYToLatLon(x, y, CENTRAL_MERIDIAN);
        // Index 0 is latitude and index 1 is longitude, in degrees, matching the input order of
        // convertLatLonToXY.
        philambda[0] = (philambda[0] / PI) * 180.0;
        philambda[1] = (philambda[1] / PI) * 180.0;
        return philambda;
    }

    public static double[] convertLatLonToXY6(double[] philambda) {
        double phi = philambda[0] * PI / 180.0;
        double lambda = philambda[1] * PI / 180.0;
        double[] xy = convertMapLatLngToXY(phi, lambda, CENTRAL_MERIDIAN);
        xy[0] = xy[0] * SCALE + OFFSET_X;
        // Same as convertLatLonToXY, except the northing is only scaled, so it stays the scaled
        // projected northing with no -6000000 shift.
        xy[1] = xy[1] * SCALE;
        if (xy[1] < 0)
            xy[1] = xy[1] + 10000000;
        return xy;
    }

    public static double[] convertXY6ToLatLon(double[] xy) {
        double x = (xy[0] - OFFSET_X) / SCALE;
        // Only divides by SCALE, matching convertLatLonToXY6. The two XY6 methods therefore pair
        // with each other, not with the offset variants.
        double y = (xy[1]) / SCALE;
        double[] philambda = convertMapXYToLatLon(x, y, CENTRAL_MERIDIAN);
        philambda[0] = (philambda[0] / PI) * 180.0;
        philambda[1] = (philambda[1] / PI) * 180.0;
        return philambda;
    }
}
