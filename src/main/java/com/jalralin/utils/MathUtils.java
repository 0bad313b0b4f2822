/*
 * Converts points into angles in degrees, measures the distance between two points and draws
 * random integers. Every method is static and works only from its arguments. The angle methods use
 * different zero directions and ranges, so their results are not interchangeable.
 */
package com.jalralin.utils;

import android.graphics.PointF;

import java.util.Random;

/**
 * 数学运算工具类.
 *
 */
public class MathUtils {

    /**
     * Degrees of the vector from the moving point to the center, in the range -180..180. A center
     * at (0,0) and a move point at (1,0) gives atan2(0,-1), which is 180.
     */
    public static float calcDegrees(PointF ptCenter, PointF ptMove){
        double dPi = 180 / Math.PI;
        return (float) (Math.atan2(ptCenter.y - ptMove.y, ptCenter.x - ptMove.x) * dPi);
    }

    /**
     * 计算角度
     */
    public static float computeDegree(PointF p1, PointF p2) {
        float tran_x = p1.x - p2.x;
        float tran_y = p1.y - p2.y;
        float degree = 0;
        double angle = 0.0;
        // Clamping guards asin against float rounding just past ±1. If the two points coincide the
        // ratio is NaN, and NaN passes through to the result.
        angle = tran_x / Math.sqrt(tran_x * tran_x + tran_y * tran_y);
        if ( angle>1 ) {
            angle=1;
        }
        else if ( angle<-1) {
            angle=-1;
        }

        angle = Math.asin(angle);
        float hudu = (float)(angle * 180 / Math.PI);

        // The first matching branch wins on the axes. A difference of (1,0) gives hudu 90 and
        // returns 270, while (0,-1) gives 0 and returns 360.
        if (tran_x >= 0 && tran_y <= 0) { //第一象限
            degree = 360- hudu;
        }
        else if (tran_x <= 0 && tran_y <= 0) { //第二象限
            degree = -hudu ;
        }
        else if (tran_x<=0 &&tran_y>=0) { //第三象限
            degree = 180 + hudu;
        }
        else if (tran_x>=0 &&tran_y>=0) { //第四象限
            degree = 180 + hudu;
        }
        return degree;
    }

    /***
     * 计算锁定的角度
     */
    public static float getAngle(PointF p) {
        PointF p0 = new PointF(0,0);
        float angle = 0;
        double OA2 = Math.pow((p0.y-p.y), 2);
        double OB2 = Math.pow((p.x-p0.x), 2);
        double OC2 = Math.pow((p.x-p0.x), 2) + Math.pow((p0.y-p.y), 2);

        // Here cosO reduces to |x|/r, so dAngle is 0..90. The sign branches then place it: (1,-1)
        // gives 45, (-1,-1) gives 135, (-1,1) gives 225 and (1,1) gives 315. The origin matches no
        // branch and stays 0.
        if (p.x != 0 && p.y != 0) {
            double cosO = (OC2 + OB2 - OA2) / (2 * Math.sqrt(OC2) * Math.sqrt(OB2));
            double dAngle = Math.acos(cosO) * 180 / Math.PI;
            if (p.x > 0 && p.y > 0) {
                angle = 360 - (float) dAngle;
            }else if (p.x < 0 && p.y > 0) {
                angle = (float) (180.0 + dAngle);
            }else if (p.x < 0 && p.y < 0) {
                angle = (float) (180.0 - dAngle);
            }else if (p.x > 0 && p.y < 0){
                angle = (float) (dAngle);
            }
        } else {
            if (p.x > 0 && p.y == 0) {
                angle = 0;
            } else if (p.x < 0 && p.y == 0) {
                angle = 180;
            } else if (p.y > 0 && p.x == 0) {
                angle = 270;
            } else if (p.y < 0 && p.x == 0) {
                angle = 90;
            }
        }
        // 360 minus a tiny dAngle can round to 360.0f. Folding that to 0 keeps results below 360.
        if ((int) angle >= 360) {
            angle = 0;
        }
        return angle;
    }

    /***
     * 根据角度获取所在象限
     * @return 0<=mathAngle<90 0
     *         90<=mathAngle<180 1
     *         180<=mathAngle<270 2
     *         270<=mathAngle<360 3
     */
    public static int getQuadrant(float angle) {
        int quadrantIndex = -1;
        float mathAngle = angle;
        // Java's % keeps the sign of the dividend, so -30 becomes 330 (index 3) and 450 becomes 90
        // (index 1). NaN fails every range test and also gives 3.
        mathAngle = mathAngle % 360;
        if (mathAngle < 0)
            mathAngle += 360;

        // 角度计算象限
        if (mathAngle >= 0 && mathAngle < 90) {
            quadrantIndex = 0;
        } else if (mathAngle >= 90 && mathAngle < 180) {
            quadrantIndex = 1;
        } else if (mathAngle >= 180 && mathAngle < 270) {
            quadrantIndex = 2;
        } else {
            quadrantIndex = 3;
        }
        return quadrantIndex;
    }

    /***
     * 计算两个点的距离
     */
    public static float getDistanceTwoPoints(float X1, float Y1, float X2, float Y2) {
        return (float) Math.sqrt((X1 - X2) * (X1 - X2) + (Y1 - Y2) * (Y1 - Y2));
    }

    /***
     * 随机生成num1-num2之前的数
     */
    public static int getRandomValue(int num1, int num2) {
        Random random = new Random();
        // The result lies in [num1, num2), so num2 itself is never returned. nextInt throws
        // IllegalArgumentException unless num2 > num1.
        return random.nextInt(num2 - num1 ) + num1;
    }

}
