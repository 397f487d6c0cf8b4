/*
 * Draws a square tooth chart: a ring of small labelled circles near the edge, one per tooth, over
 * a cross of lines broken around five larger labelled discs at the centre and a quarter of the
 * side above, below, right and left of it. calculateLength derives every size and position from a
 * 250 dp side and from the tooth type. It must run before drawing and again whenever the type
 * changes, which the constructors and setIntToothBitmapType do. Type 0 gives 32 circles named from
 * listToothAdult and type 1 gives 20 named from listToothChild, both filled by initToothNameArray.
 * Positions stored through addPos are 1-based, and their circles are drawn green with white text.
 */
package com.wellelia.yyc_patient.weight.myView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.wellelia.yyc_patient.util.ScreenManager;

import java.util.ArrayList;

/**
 * 牙齿位置view
 */
public class ToothPositionPic extends View {

    /**
     * 画布的边长
     */
    private int intCanvasSideLength = 0;

    /**
     * 内小圆半径
     */
    private float fltSmallCircleRadius = 0.0f;

    /**
     * 中心点圆半径
     */
    private float fltCenterCircleRadius = 0.0f;

    /**
     * Centres of the four side discs, each a quarter of the canvas side from the centre: north
     * above, south below, east to the right, west to the left; all set in calculateLength.
     */
    private float northX = 0.0f;
    private float northY = 0.0f;
    private float southX = 0.0f;
    private float southY = 0.0f;
    private float eastX = 0.0f;
    private float eastY = 0.0f;
    private float westX = 0.0f;
    private float westY = 0.0f;

    /**
     * 灰图颜色
     */
    private int grayColor = Color.rgb(246, 246, 246);

    /**
     * 文字颜色
     */
    private int textColor = Color.rgb(106, 106, 106);

    /**
     * 选中颜色
     */
    private int greenColor = Color.rgb(0, 157, 145);

    /**
     * 选中得位置
     */
    private ArrayList<Integer> posList = new ArrayList<>();

    /**
     * 存储成人牙齿名的数组
     */
    private ArrayList<String> listToothAdult = new ArrayList<>();

    /**
     * 初始儿童牙齿的名字
     */
    private ArrayList<String> listToothChild = new ArrayList<>();

    public ToothPositionPic(Context context) {
        super(context);
        // Field initializers, including the default tooth type 1, run before this body even though
        // some of those fields are declared further down, so calculateLength sees 20 circles here.
        calculateLength();
        initToothNameArray();
    }

    public ToothPositionPic(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same set-up as the one-argument constructor; the attributes are only passed on to View.
        calculateLength();
        initToothNameArray();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines go down first so the circles and discs painted afterwards cover the cross where
        // they meet.
        canvas.drawColor(Color.WHITE);

        // One Paint is shared by every helper, and each sets the colour and style it needs;
        // drawLine runs first, so it uses this fresh Paint's default black.
        Paint paint = new Paint();

        // 画线
        drawLine(canvas, paint);

        // 画圆
        drawSmallCircle(canvas, paint);

        // 画中心点
        drawInsideCircle(canvas, paint, centerPointX, centerPointY, "全口");
        // The side discs reuse the centre disc's helper; the east disc on the right carries 左 and
        // the west disc on the left carries 右.
        drawInsideCircle(canvas, paint, northX, northY, "上颌");
        drawInsideCircle(canvas, paint, southX, southY, "下颌");
        drawInsideCircle(canvas, paint, eastX, eastY, "左");
        drawInsideCircle(canvas, paint, westX, westY, "右");
    }

    /**
     * 画中心点
     *
     * @param canvas
     * @param paint
     */
    private void drawInsideCircle(Canvas canvas, Paint paint, float x, float y, String strName) {

        // 绘制文字的字号大小
        float fltFontSize = fltSmallCircleRadius * 1.5f;

        // 绘制外圆
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);// 边框的粗细
        canvas.drawCircle(x, y, fltCenterCircleRadius, paint);

        // 绘制内部灰图
        paint.setColor(grayColor);
        paint.setStyle(Paint.Style.FILL);
        // The fill is 1 px smaller than the grey outline drawn just before, so a 1 px ring of the
        // outline stays visible around it.
        canvas.drawCircle(x, y, fltCenterCircleRadius - 1, paint);

        // 绘制文字
        paint.setColor(textColor);
        paint.setTextSize(fltFontSize);
        drawCenterText(canvas, paint, x, y, fltFontSize, strName);
    }

    /**
     * 初始化牙齿名字的数组
     */
    private void initToothNameArray() {
        // Names run 1–8, 8–1, 1–8, 8–1 around the ring: for i = 8..15, 8 - i % 8 gives 8 at i = 8
        // and 1 at i = 15, and for i = 16..23, i - 15 gives 1..8, so each quadrant counts from 1
        // beside the vertical line to 8 beside the horizontal one.
        for (int i = 0; i < 32; i++) {
            if (i < 8) {
                listToothAdult.add((i + 1) + "");
            } else if (i >= 8 && i < 16) {
                listToothAdult.add((8 - (i % 8)) + "");
            } else if (i >= 16 && i < 24) {
                listToothAdult.add((i - 15) + "");
            } else if (i >= 24 && i < 32) {
                listToothAdult.add((8 - (i % 8)) + "");
            }
        }
        // Twenty primary-tooth names, Ⅰ to Ⅴ and back in each group of five, matching the five
        // circles per quadrant of the 20-circle ring.
        listToothChild.add("Ⅰ");
        listToothChild.add("Ⅱ");
        listToothChild.add("Ⅲ");
        listToothChild.add("Ⅳ");
        listToothChild.add("Ⅴ");
        listToothChild.add("Ⅴ");
        listToothChild.add("Ⅳ");
        listToothChild.add("Ⅲ");
        listToothChild.add("Ⅱ");
        listToothChild.add("Ⅰ");
        listToothChild.add("Ⅰ");
        listToothChild.add("Ⅱ");
        listToothChild.add("Ⅲ");
        listToothChild.add("Ⅳ");
        listToothChild.add("Ⅴ");
        listToothChild.add("Ⅴ");
        listToothChild.add("Ⅳ");
        listToothChild.add("Ⅲ");
        listToothChild.add("Ⅱ");
        listToothChild.add("Ⅰ");
    }

    /**
     * 画小园
     *
     * @param canvas
     * @param paint
     */
    private void drawSmallCircle(Canvas canvas, Paint paint) {
        for (int i = 0; i < intCircleCount; i++) {

            // 小圆心的角度
            double dblAngell = dblRadian / 2 + dblRadian * i;

            // 小圆心的坐标
            float x = (float) (centerPointX + fltBigCircleRadius * sin((float) dblAngell));
            // Subtracting the cosine moves up the screen, since y grows downward; at 9° with a big
            // radius of 232.78 the centre lies about 36.4 right of and 229.9 above the middle.
            float y = (float) (centerPointY - fltBigCircleRadius * cos((float) dblAngell));

            // 绘制外圆
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);// 边框的粗细
            canvas.drawCircle(x, y, fltSmallCircleRadius, paint);

            // 当前位置选中，需要设置背景颜色
            if (posList.contains(i + 1)) {
                paint.setColor(greenColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, fltSmallCircleRadius, paint);
            }
            // 当前位置选中,文字设置为白色
            if (posList.contains(i + 1)) {
                paint.setColor(Color.WHITE);
            } else {// 当前位置没有选中，设置文字为普通文字颜色
                paint.setColor(textColor);
            }

            // 绘制文字的字号大小
            float fltFontSize = fltSmallCircleRadius * 1.5f;

            // 绘制文字
            switch (intToothBitmapType) {
                case 0:
                    drawCenterText(canvas, paint, x, y, fltFontSize, listToothAdult.get(i));
                    break;
                case 1:
                    drawCenterText(canvas, paint, x, y, fltFontSize, listToothChild.get(i));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 绘制文字
     *
     * @param canvas
     * @param paint
     * @param x
     * @param y
     * @param fltFontSize
     * @param strText
     */
    private void drawCenterText(Canvas canvas, Paint paint, float x, float y, float fltFontSize, String strText) {
        paint.setTextSize(fltFontSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fltTop = fontMetrics.top;//为基线到字体上边框的距离
        float fltBottom = fontMetrics.bottom;//为基线到字体下边框的距离
        // top is negative (above the baseline) and bottom positive, so this moves the baseline
        // down enough to centre the glyph box on y; with top -20 and bottom 5 the baseline is y +
        // 7.5, truncated to int.
        int baseLineY = (int) (y - fltTop / 2 - fltBottom / 2);//基线中间点的y轴计算公式
        canvas.drawText(strText, x, baseLineY, paint);
    }

    /**
     * 画十字线
     *
     * @param canvas
     * @param paint
     */
    private void drawLine(Canvas canvas, Paint paint) {

        // 横线左区域
        canvas.drawLine(0, centerPointY, westX - fltCenterCircleRadius - 1, centerPointY, paint);

        // 横线中间区域
        canvas.drawLine(westX + fltCenterCircleRadius, centerPointY,
                centerPointX - fltCenterCircleRadius - 1, centerPointY, paint);

        // Each segment starts at one disc's edge and stops 1 px short of the next disc; this one
        // joins the centre disc to the east disc.
        canvas.drawLine(centerPointX + fltCenterCircleRadius, centerPointY, eastX - fltCenterCircleRadius - 1, centerPointY, paint);

        // 横线右区域
        canvas.drawLine(eastX + fltCenterCircleRadius, centerPointY, intCanvasSideLength, centerPointY, paint);

        // 竖线上区域
        canvas.drawLine(centerPointX, 0, centerPointX, northY - fltCenterCircleRadius - 1, paint);

        // Joins the north disc to the centre disc.
        canvas.drawLine(centerPointX, northY + fltCenterCircleRadius, centerPointX, centerPointY - fltCenterCircleRadius - 1, paint);

        // 竖线下区域
        canvas.drawLine(centerPointX, centerPointY + fltCenterCircleRadius, centerPointX, southY - fltCenterCircleRadius - 1, paint);

        // Runs from the south disc to the bottom edge at the canvas side length.
        canvas.drawLine(centerPointX, southY + fltCenterCircleRadius, centerPointX, intCanvasSideLength, paint);
    }

    /**
     * 计算图形的相关长度
     */
    private void calculateLength() {

        // 画布的边长
        intCanvasSideLength = ScreenManager.dp2Px(250);

        // 计算小球的个数
        switch (intToothBitmapType) {
            // Counts match the name lists, 32 for type 0 and 20 for type 1; any other type keeps
            // the count from the previous call.
            case 0:
                intCircleCount = 32;
                break;
            case 1:
                intCircleCount = 20;
                break;
            default:
                break;
        }

        // 中心点的坐标
        centerPointX = intCanvasSideLength / 2;
        // Worked numbers for the lines below with a 500 px side: integer division gives 500 / 8 =
        // 62 and 62 / 2 = 31, so the small radius is 31 / 1.8 ≈ 17.22, the big radius 250 − 17.22
        // ≈ 232.78 keeps the ring inside the canvas, the step is 360 / 20 = 18° and the five discs
        // get 17.22 × 2.7 ≈ 46.5.
        centerPointY = intCanvasSideLength / 2;

        // 获取小圆的半径
        fltSmallCircleRadius = (intCanvasSideLength / 8) / 2 / 1.8f;

        // 算出大圆的半径
        fltBigCircleRadius = (intCanvasSideLength / 2) - fltSmallCircleRadius;

        // 计算每个圆心之间的夹角
        dblRadian = 360.0 / intCircleCount;

        // 中心点单独绘制的圆圆的半径
        fltCenterCircleRadius = fltSmallCircleRadius * 2.7f;

        // 上下左右中绘制的圆的中心点位置
        northX = centerPointX;
        // Side discs sit on the cross lines a quarter side from the centre, 125 px for a 500 px
        // side, well inside the ring.
        northY = centerPointY - intCanvasSideLength / 4;
        southX = centerPointX;
        southY = centerPointY + intCanvasSideLength / 4;
        eastX = centerPointX + intCanvasSideLength / 4;
        eastY = centerPointY;
        westX = centerPointX - intCanvasSideLength / 4;
        westY = centerPointY;
    }


    /**
     * 圆球上的图片类型
     * 0：恒牙
     * 1：乳牙
     */
    private int intToothBitmapType = 1;

    /**
     * 设置图标类型
     *
     * @param intToothBitmapType
     */
    public void setIntToothBitmapType(int intToothBitmapType) {
        this.intToothBitmapType = intToothBitmapType;
        // Recomputes the count so it matches the name list drawSmallCircle picks for the new type.
        calculateLength();
    }

    /**
     * 大圆的半径
     */
    private float fltBigCircleRadius = 0.0f;

    /**
     * 相邻两个圆心之间的夹角
     */
    private double dblRadian = 0;

    /**
     * 中心点的坐标
     */
    private int centerPointX = 0;
    private int centerPointY = 0;

    /**
     * 小球的数量
     */
    private int intCircleCount = 0;

    /**
     * 正弦
     *
     * @param x
     * @return
     */
    private double sin(float x) {
        // Converts degrees to radians before calling Math.sin.
        return Math.sin(x * Math.PI / 180.0);
    }

    /**
     * 余弦
     *
     * @param x
     * @return
     */
    private double cos(float x) {
        return Math.cos(x * Math.PI / 180.0);
    }

    /**
     * 添加选择位置
     *
     * @param position
     */
    public void addPos(int position) {
        // Only 1..intCircleCount is accepted, so the valid range follows the current type, and a
        // position already present is not added twice.
        if (position > 0 && position <= intCircleCount) {
            if (!posList.contains(position)) {
                posList.add(position);
            }
        }
    }

    /**
     * 移除选择位置
     *
     * @param position
     */
    public void removePos(int position) {
        if (posList.contains(position)) {
            // indexOf returns an int, so this calls remove(int index) and drops the entry at that
            // index.
            posList.remove(posList.indexOf(position));
        }
    }
}
