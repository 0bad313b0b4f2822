/*
 * Abstract base for a transformable item drawn on a canvas. Subclasses supply init, draw, save and
 * display bounds. This class keeps a Matrix, a separately tracked scale, and ten reference
 * coordinates that are mapped from orgPos into curPos through that matrix. The post* and rotate
 * methods change the matrix and then remap curPos, so hit testing, center lookup and angle
 * measurement read positions that follow the latest transform. saveState and restoreState copy the
 * transform and layout fields to and from one Bundle held by the item.
 */
package com.jalralin.instagramfit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;

import com.jalralin.utils.MathUtils;
import com.jalralin.utils.Utils;

import java.util.Arrays;

public abstract class BaseItem {
	protected Context context;
	protected boolean isSelected;
	protected Uri srcUri;
	protected Matrix matrix = new Matrix();
	/**
	 * Cumulative zoom factor, multiplied by each postScale factor and read directly by
	 * getCurrentWidth and getCurrentHeight.
	 */
	protected double scale = 1;
	protected float degree = 0;
	protected int layoutWidth;
	protected int layoutHeight;
	protected int height;
	protected int width;
	protected float offsetX;
	protected float offsetY;
	protected boolean isChanged = true;
	protected int bgColor = Color.WHITE;
	public float offsetDegree, criticalAngle;
	/**
	 * Holds one snapshot: each saveState overwrites the same keys.
	 */
	protected Bundle mItemStateBundle = new Bundle();
	
	/**
	 * Pairs at indices 0–7 are read as four corners in order, and 8–9 as the center; curPos is
	 * always recomputed from these through matrix rather than transformed in place.
	 */
	protected float[] orgPos = new float[10];
	protected float[] curPos = new float[10];

	public abstract boolean init();
	public abstract void save(Bitmap dstBitmap);
	public abstract void cleanUp();
	public abstract void draw(Canvas canvas);
	public abstract RectF getDisplayRect();
	
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	
	public Matrix getMatrix() {
		return matrix;
	}
	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}
	
	public float[] getMatrixValues() {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		return matrixValues;
	}
	/**
	 * curPos is not remapped here; it catches up on the next call that maps points.
	 */
	public void setMatrixValues(float[] values) {
		matrix.setValues(values);
	}
	
	public double getScale() {
		return scale;
	}
	public void setScale(double scale) {
		this.scale = scale;
	}
	
	public float getDegree() {
		return degree;
	}
	public void setDegree(float degree) {
		this.degree = degree;
	}
	
	public Uri getSrcUri() {
		return srcUri;
	}
	public void setSrcUri(Uri srcUri) {
		this.srcUri = srcUri;
	}
	
	public int getLayoutWidth() {
		return layoutWidth;
	}
	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
	}
	public int getLayoutHeight() {
		return layoutHeight;
	}
	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
	}
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	public float getOffsetX() {
		return offsetX;
	}
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}
	public float getOffsetY() {
		return offsetY;
	}
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
	
	public boolean showItemEnabled(int curTime) {
		return false;
	}

	// 编辑状态下绘制边框用的函数
	public void drawBorder(Canvas canvas) {
		
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public boolean isChanged() {
		return isChanged;
	}
	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}

	public int getBgColor() {
		return bgColor;
	}
	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}
	
	/** Add offsets
	 */
	public void addOffsetX(float dx) {
		this.offsetX += dx;
	}
	public void addOffsetY(float dy) {
		this.offsetY += dy;
	}
	
	/** 放大缩小，值为相对于上次的比例(如1.5)，以(px, py)为中心
	 */
	public void postScale(float scale, float px, float py) {
		// The relative factor compounds: factors 2 then 1.5 leave scale at 3.
		this.scale *= scale;
		matrix.postScale(scale, scale, px, py);
		matrix.mapPoints(curPos, orgPos);
	}
	
	/** 图片移动距离dx, dy
	 */
	public void postTranslate(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		matrix.mapPoints(curPos, orgPos);
	}
	
	/**
	 * 获取当前的中点
	 */
	public PointF getCenter() {
		return new PointF(curPos[8], curPos[9]);
	}
	
	/**
	 * 绕图片中心点旋转degree度
	 */
	public void rotateByCenter(float degree) {
		// Pivots on the center already stored in curPos; the degree field is not updated.
		matrix.postRotate(degree, curPos[8], curPos[9]);
		matrix.mapPoints(curPos, orgPos);
		if(Math.abs((int)offsetDegree) >= 360) {
			offsetDegree = 0;
		}
	}
	
	private boolean isHasNaN(float[] a) {
		for(int i = 0; i < a.length; i++) {
			if(Float.isNaN(a[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 向量AP与AB的点积是否为正(或为NaN)
	 */
	private boolean isDotProductPositive(PointF A, PointF B, PointF P) {
		// Positive when P lies on B's side of the line through A perpendicular to AB; a NaN
		// product also counts as positive.
		double dotProduct = (P.x-A.x)*(B.x-A.x) + (P.y-A.y)*(B.y-A.y); 
		if(dotProduct > 0 || Double.isNaN(dotProduct)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断像素点x,y是否在BaseItem内部，当对四条边的判断都成立时，认为是在其内部
	 */
	public boolean isOnBound(float x, float y) {
		// Maps into a copy so that a transform producing NaN leaves curPos untouched; in that case
		// the point is reported as inside.
		float[] tmpPos = orgPos.clone();
		matrix.mapPoints(tmpPos, orgPos);

		if(isHasNaN(tmpPos)) {
			return true;
		} else {
			curPos = tmpPos;
		}

		PointF pt1 = new PointF(curPos[0], curPos[1]);
		PointF pt2 = new PointF(curPos[2], curPos[3]);
		PointF pt3 = new PointF(curPos[4], curPos[5]);
		PointF pt4 = new PointF(curPos[6], curPos[7]);

		PointF curPt = new PointF(x, y);
		// For A(0,0) B(10,0) C(10,10) D(0,10), P(5,5) gives 50 on all four tests, while P(15,5)
		// gives CP·CD = (5,−5)·(−10,0) = −50 and fails; because the comparison is strict, points
		// exactly on an edge count as outside.
		boolean AB = isDotProductPositive(pt1, pt2, curPt);
		boolean BC = isDotProductPositive(pt2, pt3, curPt);
		boolean CD = isDotProductPositive(pt3, pt4, curPt);
		boolean DA = isDotProductPositive(pt4, pt1, curPt);
		
		if(AB && BC && CD && DA) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取两点参数的距离
	 */
	public float getDistance(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		return FloatMath.sqrt((dx * dx + dy * dy));
	}
	
	/**
	 * 获取现在图片的宽度
	 */
	public int getCurrentWidth() {
		// Uses the untransformed edge from corner 0 to corner 1 times scale, so rotation has no
		// effect: an edge of 200 at scale 1.5 gives 300.
		float disR2L = getDistance(orgPos[0], orgPos[1], orgPos[2], orgPos[3]);
		return (int)(disR2L * scale);
	}
	
	/**
	 * 获取现在图片的高度
	 */
	public int getCurrentHeight() {
		float disT2B = getDistance(orgPos[2], orgPos[3], orgPos[4], orgPos[5]);
		return (int)(disT2B * scale);
	}
	
	/**
	 * 返回此时中心点的坐标
	 */
	public float[] getCurCenter() {
		float[] pt = new float[2];
		pt[0] = curPos[8];
		pt[1] = curPos[9];
		return pt;
	}
	
	public float measureOffsetDegree() {
		// Vector from the center to the third corner, with the y difference reversed so that
		// upward on screen counts as positive.
		PointF pt = new PointF(curPos[4] - getCenter().x, getCenter().y - curPos[5]);
		offsetDegree = MathUtils.getAngle(pt);
		return offsetDegree;
	}
	
	public float measureCriticalAngle() {
		// Midpoint of the edge between the second and third corners, taken relative to the center
		// with y reversed in the same way.
		PointF middle = new PointF((curPos[2] + curPos[4]) / 2, (curPos[3] + curPos[5]) / 2);
		PointF pt = new PointF(middle.x - curPos[8], curPos[9] - middle.y);
		criticalAngle = MathUtils.getAngle(pt);
		Log.e("", "criticalAngle:" + criticalAngle);
		return criticalAngle;
	}
	
	public void saveState() {
		mItemStateBundle.putBoolean("IsChanged", isChanged);
		// The nine matrix values are stored as Arrays.toString text and parsed back by
		// restoreState.
		mItemStateBundle.putString("Matrix", Arrays.toString(getMatrixValues()));
		mItemStateBundle.putDouble("Scale", scale);
		mItemStateBundle.putFloat("Degree", this.degree);
		mItemStateBundle.putInt("BGColor", this.bgColor);
		mItemStateBundle.putInt("LayoutWidth", this.layoutWidth);
		mItemStateBundle.putInt("LayoutHeight", this.layoutHeight);
	}
	
	public void restoreState() {
		// Missing keys fall back to false for isChanged and 0 for the layout sizes, while scale,
		// degree and color fall back to their field defaults.
		this.isChanged = mItemStateBundle.getBoolean("IsChanged");
		this.setMatrixValues(Utils.stringConvertFloatArray(mItemStateBundle.getString("Matrix")));
		this.scale = mItemStateBundle.getDouble("Scale", 1);
		this.degree = mItemStateBundle.getFloat("Degree", 0);
		this.bgColor = mItemStateBundle.getInt("BGColor", Color.WHITE);
		this.layoutWidth = mItemStateBundle.getInt("LayoutWidth");
		this.layoutHeight = mItemStateBundle.getInt("LayoutHeight");
	}
}
