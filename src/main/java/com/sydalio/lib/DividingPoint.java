/*
 * Computes the point that divides segment PQ internally or externally in the ratio m:n; when P
 * equals Q, the P object itself is returned.
 */
package com.sydalio.lib;

import android.graphics.PointF;

public class DividingPoint {
    public static PointF getInternal(PointF pointP, PointF pointQ, float m, float n) {
        PointF pointR;
        if (!isSame(pointP, pointQ)) {
            // R = (nP + mQ) / (m + n); for example, P (0,0), Q (10,0), m 1 and n 3 give (2.5, 0).
            pointR = new PointF(
                    (pointP.x * n + pointQ.x * m) / (m + n),
                    (pointP.y * n + pointQ.y * m) / (m + n)
            );
        } else {
            pointR = pointP;
        }
        return pointR;
    }

    public static PointF getExternal(PointF pointP, PointF pointQ, float m, float n) {
        PointF pointR;
        if (!isSame(pointP, pointQ)) {
            // R = (mQ - nP) / (m - n); for example, P (0,0), Q (10,0), m 2 and n 1 give (20, 0).
            pointR = new PointF(
                    (- n * pointP.x + pointQ.x * m) / (m - n),
                    (- n * pointP.y + pointQ.y * m) / (m - n)
            );
        } else {
            pointR = pointP;
        }
        return pointR;
    }

    private static boolean isSame(PointF pointP, PointF pointQ) {
        return ((pointP.x == pointQ.x) && (pointP.y == pointQ.y));
    }
}
