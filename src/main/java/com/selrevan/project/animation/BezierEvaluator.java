/*
 * Computes a point on a cubic Bezier curve for an animator, with the two control points fixed at
 * construction and the start point, end point and fraction supplied on each evaluate call.
 */
package com.selrevan.project.animation;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

/**
 * 设计动画类：用于组联系在一起的属性设置动画。
 *
 */
public class BezierEvaluator implements TypeEvaluator<PointF> {

    private PointF pointF1;
    private PointF pointF2;

    public BezierEvaluator(PointF pointF1, PointF pointF2) {
        this.pointF1 = pointF1;
        this.pointF2 = pointF2;
    }

    @Override
    public PointF evaluate(float time, PointF startValue, PointF endValue) {
        // 计算坐标，这里为三阶贝塞尔曲线设置动画
        float timeLeft = 1.0f - time;
        // A new PointF is returned on each call; at time 0 only the first term remains and gives
        // startValue, and at time 1 only the last term remains and gives endValue.
        PointF point = new PointF();
        // x坐标
        point.x = timeLeft * timeLeft * timeLeft * (startValue.x)
                + 3 * timeLeft * timeLeft * time * (pointF1.x)
                + 3 * timeLeft * time * time * (pointF2.x)
                + time * time * time * (endValue.x);

        // y坐标
        point.y = timeLeft * timeLeft * timeLeft * (startValue.y)
                + 3 * timeLeft * timeLeft * time * (pointF1.y)
                + 3 * timeLeft * time * time * (pointF2.y)
                + time * time * time * (endValue.y);

        return point;
    }

}
