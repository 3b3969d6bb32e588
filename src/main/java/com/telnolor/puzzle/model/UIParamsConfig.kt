/*
 * Bundles tunable UI settings: picture categories, starting paint and location region counts,
 * daily share rewards, video reward amounts and the hint interval.
 */
package com.telnolor.puzzle.model

import java.io.Serializable

data class UIParamsConfig(
    var pictureCategory: List<String> = ArrayList(),
    var defaultPaintRegionCount: Int = 0, // 初始涂色区域的数量
    var defaultLocationRegionCount: Int = 0, // 初始可选区域的数量
    var socialSharedRewardPerDay: Int = 3, // 每天社交分享的奖励次数
    var watchVideoAddLocationChance: Int = 5, // 看视频增加的可选区域的数量
    var watchVideoAddPaintRegionChance: Int = 5, // 看视频增加的涂色区域的数量
    var showHintPeriod: Int = 5 // 显示提示的间隔
) : Serializable
