package com.zenvotor.app.core

/** 检测结果：归一化坐标、到达轴与可选掩膜。 */
class LabDetect(
    val areaFrac: Double,
    val tipNorm: DoubleArray?,
    val centroidNorm: DoubleArray?,
    val boxNorm: DoubleArray?,
    val axis: LabArrivalAxis?,
    /** 原始掩膜（可缺）。 */
    val maskRaw: LabGray? = null,
    /** 形态学处理后的掩膜（可缺）。 */
    val maskMorph: LabGray? = null,
)
