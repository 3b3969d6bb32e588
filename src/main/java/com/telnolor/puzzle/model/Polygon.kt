/*
 * Holds one fillable region of a picture: its vertex list, fill color, center, bounding box
 * corners and size, plus a flag for whether it has been filled.
 */
package com.telnolor.puzzle.model

import android.graphics.PointF
import java.io.Serializable

data class Polygon(
    var id: String,
    var fillColor: String, // 填充颜色
    var points: List<PointF>, // 顶点
    var centerPosition: PointF, // 中心坐标
    var leftTopPoint: PointF, // 左上角坐标
    var rightBottomPoint: PointF, // 右下角坐标
    var width: Float, // 外切矩形宽
    var height: Float, // 外切矩形高
    var isFilled: Boolean = false
) : Serializable
